/*
 * Derives gas and airflow for a roaster from three voltage ratio inputs on a Phidget22 board. The
 * constructor creates fixed sensors on channels 0, 1 and 3 and stores them by channel index in the
 * inherited sensor map. getValues reads their latest values and scales each ratio to a 0 to 1000
 * integer with mapToRange. Channel 0 then passes through the injected converter to give gas, and
 * channels 1 and 3 are decoded as two on/off signals that give airflow 0, 50 or 100.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioSensorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

public class DiedrichGasAirflowPhidget22Source extends AbstractPhidget22Source {
    private static final Log _log = LogFactory.getLog(DiedrichGasAirflowPhidget22Source.class);

    private static final int GAS_CHANNEL = 0;
    private static final int AIR100_CHANNEL = 1;
    private static final int AIR0_CHANNEL = 3;
    /**
     * Passed to each sensor as its data interval.
     */
    private static final int DATA_INTERVAL = 1000; //Minimum data interval

    /**
     * Ratio that maps to the top of the 0 to 1000 scale.
     */
    private static final double MAX_VOLTAGE_RATIO = 1.0; //Maximum voltage ratio expected
    /**
     * Top of the integer scale that readings are mapped to before conversion and thresholding.
     */
    protected static final int MAX_PHIDGET21_SENSOR_VALUE = 1000;

    private final SensorValueConverter _gasValueConverter;

    public DiedrichGasAirflowPhidget22Source(MeasurementSourceFactory factory,
            SensorValueConverter gasValueConverter) {
        super(factory, false);
        _gasValueConverter = gasValueConverter;

        Channel gasChannel = new Channel("Gas");
        gasChannel.setIndex(GAS_CHANNEL);
        Channel air100Channel = new Channel("Air100");
        air100Channel.setIndex(AIR100_CHANNEL);
        Channel air0Channel = new Channel("Air0");
        air0Channel.setIndex(AIR0_CHANNEL);

        
        List<Channel> channels = new ArrayList<Channel>();
        channels.add(gasChannel);
        channels.add(air100Channel);
        channels.add(air0Channel);
        
        // A sensor that cannot be created aborts construction with IllegalArgumentException naming
        // its channel, so no source is returned with only some of its sensors.
        for (Channel channel : channels) {
            try {
                SensorPhidget22 sensor = createSensor(channel);
                _sensors.put(channel.getIndex(), sensor);
            } catch (PhidgetException e) {
                throw new IllegalArgumentException(String.format(
                        "Error creating VoltageRatioInput at channel %d: %s",
                        channel.getIndex(), e));
            }
        }
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // Each sensor reports back to this source as its listener.
        SensorPhidget22 sensor = new VoltageRatioInputSensorPhidget22(channel.getIndex(), false, DATA_INTERVAL, VoltageRatioSensorType.VOLTAGE_RATIO);
        sensor.setListener(this);
        return sensor;
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#configure(java.util.Collection)
     */
    @Override
    public synchronized void configure(Collection<Channel> channels) {
    }

    /**
     * Scales input/maxInput onto 0..maxRange and rounds with MathUtil.roundHalfToEven; for example
     * 0.7234 with max 1.0 and range 1000 gives 723.4 and so 723. A result above maxRange is logged
     * but still returned, so 1.2 gives 1200.
     */
    public static int mapToRange(double input, double maxInput, int maxRange) {
        int sensorValue = (int)MathUtil.roundHalfToEven((input / maxInput * maxRange));
        if (sensorValue > maxRange) {
            _log.error(String.format("Input higher than expected. Input: %.3f, max input: %.3f, sensor value: %d", input, maxInput, sensorValue));
        }
        return sensorValue;
    }


    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#getValues()
     */
    @Override
    public Map<String, Double> getValues() {
        // Returns an empty immutable map while the source is not ready.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            Map<String, Double> values = new HashMap<String, Double>();

            // A sensor with no reading yet yields null, and gas is then left out of the map.
            Double gasValue = _sensors.get(GAS_CHANNEL).getValue();
            if (gasValue != null) {
                int channel0 = mapToRange(gasValue, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE);
                double gas = _gasValueConverter.convertValue(channel0);
                values.put("gas", gas);
            }

            Double air100Value = _sensors.get(AIR100_CHANNEL).getValue();
            Double air0Value = _sensors.get(AIR0_CHANNEL).getValue();
            
            
            // Airflow is decoded only when both inputs have a reading.
            if (air100Value != null && air0Value != null) {
                int channel1 = mapToRange(air100Value, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE);
                int channel3 = mapToRange(air0Value, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE);
                
                // A scaled value strictly above 500 counts as on; for example channel 1 at 840 and
                // channel 3 at 120 give air100 on and air0 off, so airflow is 100.
                boolean air100 = channel1 > MAX_PHIDGET21_SENSOR_VALUE / 2;
                boolean air0 = channel3 > MAX_PHIDGET21_SENSOR_VALUE / 2;
                
                Integer air = null;
                
                if (air100 && !air0) {
                    air = 100;
                } else if (!air100 && !air0) {
                    air = 50;
                } else if (!air100 && air0) {
                    air = 0;
                } else {
                    // Both inputs on has no airflow meaning, so it is logged and airflow is left
                    // out.
                    _log.warn(String.format("Inconsistent sensor state: channel1=%d and channel3=%d", channel1, channel3));
                }

                if (air != null) {
                    values.put("airflow", air.doubleValue());
                }
            }

            return values;
        } catch (Exception ex) {
            // Any failure discards the readings gathered so far and returns an empty map.
            _log.error("Error reading values", ex);
            return Collections.emptyMap();
        }

    }
    
}
