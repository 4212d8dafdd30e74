/*
 * Fits the Phidget1048Source thermocouple reader to a Mill City roaster by mapping channel names
 * onto fixed inputs, and converts readings to Fahrenheit when asked. configure turns the
 * application's channels into indexed, K-type clones before handing them to the parent. getValues
 * reads through the parent and converts the results in place.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidget22.ThermocoupleType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class MillCityPhidget22Source extends Phidget1048Source {
    private final Unit _temperatureUnit;
    private final MillCitySourceFactory.MillCityVersion _millCityVersion;

    MillCityPhidget22Source(MeasurementSourceFactory factory, Unit unit, MillCitySourceFactory.MillCityVersion millCityVersion) throws IOException {
        super(factory);
        _temperatureUnit = unit;
        _millCityVersion = millCityVersion;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        Set<Channel> temperatureChannels = new LinkedHashSet<Channel>();
        for (Channel channel : channels) {
            if (channel.getName().equals("beanTemperature")) {
                Channel temperatureChannel = channel.clone();
                temperatureChannel.setIndex(0);
                temperatureChannel.setProbeType(ThermocoupleType.K.name());
                temperatureChannels.add(temperatureChannel);
            } else if (channel.getName().equals("exhaustTemperature") && _millCityVersion != MillCitySourceFactory.MillCityVersion.VERSION3) {
                Channel temperatureChannel = channel.clone();
                temperatureChannel.setIndex(1);
                temperatureChannel.setProbeType(ThermocoupleType.K.name());
                temperatureChannels.add(temperatureChannel);
            } else if (channel.getName().equals("inletTemperature") && _millCityVersion != MillCitySourceFactory.MillCityVersion.VERSION3) {
                Channel temperatureChannel = channel.clone();
                temperatureChannel.setIndex(2);
                temperatureChannel.setProbeType(ThermocoupleType.K.name());
                temperatureChannels.add(temperatureChannel);
            }
        }
        super.configure(temperatureChannels);
    }

    @Override
    public Map<String, Double> getValues() {
        // Any unit other than CELSIUS is treated as a request for Fahrenheit.
        if (_temperatureUnit.equals(Unit.CELSIUS)) {
            return super.getValues();
        }
        // Convert from Celsius to Fahrenheit in mutable map
        Map<String, Double> values = super.getValues();
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            // For example, 200.0 °C becomes 392.0 °F. Each result is written back with
            // entry.setValue, so the parent's map must allow setValue.
            entry.setValue(Unit.FAHRENHEIT.from(BigDecimal.valueOf(entry.getValue()), Unit.CELSIUS).doubleValue());
        }
        return values;
    }
}
