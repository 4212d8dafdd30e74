/*
 * Builds the Modbus serial source for up to three temperature controllers, addressed by slave IDs
 * 1 to 3 for bean, exhaust and inlet temperature. getParameters offers the current IDs as choices,
 * setup parses and validates the submitted IDs, and getMeasurementSources turns each assigned ID
 * into a ControllerUnit keyed by channel name and hands them all to one KapokSource. The bean ID
 * is required, while the exhaust and inlet IDs may be left empty. ControllerUnit holds each
 * controller's enabled flag and retry count, which the source updates while polling.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class KapokSourceFactory extends SerialSourceFactory {

    private static final String PARAM_SLAVE_BEAN = "beanTemperatureSlave";
    private static final String PARAM_SLAVE_EXHAUST = "exhaustTemperatureSlave";
    private static final String PARAM_SLAVE_INLET = "inletTemperatureSlave";
    private static final String[] SLAVE_ID_OPTIONS = { "1", "2", "3" };
    /**
     * The leading null lets the inlet controller be left unassigned.
     */
    private static final String[] INLET_SLAVE_ID_OPTIONS = { null, "1", "2", "3" };

    /**
     * Defaults are bean on slave 1, exhaust on slave 2 and no inlet controller.
     */
    private Integer _beanTemperatureSlave = 1;
    private Integer _exhaustTemperatureSlave = 2;
    private Integer _inletTemperatureSlave = null;

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
                "exhaustTemperature".equals(measureName) ||
                "inletTemperature".equals(measureName))
            return Unit.CELSIUS;
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Starts from the superclass parameters and keeps insertion order, so the three slave
        // choices follow them.
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        // Each parameter's default text is the current ID, or null when none is set.
        SourceParameter beanSlaveIdParameter = new SourceParameter(
                PARAM_SLAVE_BEAN, String.class, _beanTemperatureSlave != null ? _beanTemperatureSlave.toString() : null);
        beanSlaveIdParameter.setOptions(SLAVE_ID_OPTIONS);
        parameters.add(beanSlaveIdParameter);
        SourceParameter exhaustSlaveIdParameter = new SourceParameter(
                PARAM_SLAVE_EXHAUST, String.class, _exhaustTemperatureSlave!= null ? _exhaustTemperatureSlave.toString() : null);
        exhaustSlaveIdParameter.setOptions(SLAVE_ID_OPTIONS);
        parameters.add(exhaustSlaveIdParameter);
        SourceParameter inletSlaveIdParameter = new SourceParameter(
                PARAM_SLAVE_INLET, String.class, _inletTemperatureSlave!= null ? _inletTemperatureSlave.toString() : null);
        inletSlaveIdParameter.setOptions(INLET_SLAVE_ID_OPTIONS);
        parameters.add(inletSlaveIdParameter);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Blank or absent values stay null; a non-blank value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        Integer beanTemperatureSlave = null;
        Integer exhaustTemperatureSlave = null;
        Integer inletTemperatureSlave = null;
        for (SourceParameter parameter : parameters) {
            if (PARAM_SLAVE_BEAN.equals(parameter.getName())) {
                beanTemperatureSlave = StringUtils.isNotBlank(parameter.getValue()) ?
                        Integer.parseInt(parameter.getValue()) : null;
            } else if (PARAM_SLAVE_EXHAUST.equals(parameter.getName())) {
                exhaustTemperatureSlave = StringUtils.isNotBlank(parameter.getValue()) ?
                    Integer.parseInt(parameter.getValue()) : null;
            } else if (PARAM_SLAVE_INLET.equals(parameter.getName())) {
                inletTemperatureSlave = StringUtils.isNotBlank(parameter.getValue()) ?
                        Integer.parseInt(parameter.getValue()) : null;
            }
        }
        
        // Checked before the loop, so a missing bean ID is reported ahead of range or duplicate
        // errors.
        if (beanTemperatureSlave == null) throw new IllegalArgumentException("Bean temperature Slave ID must be specified");
        // Collects IDs already seen; nulls are never added, so several unassigned roles do not
        // count as duplicates. Example: bean 1 with exhaust 1 fails as a duplicate, while bean 2
        // with exhaust and inlet empty passes.
        Set<Integer> hashCodes = new HashSet<Integer>();
        for (Integer slaveId : new Integer[] { beanTemperatureSlave, exhaustTemperatureSlave, inletTemperatureSlave }) {
            if (slaveId != null && (slaveId < 1 || slaveId > 3))
                throw new IllegalArgumentException("Specify a Slave ID between 1 and 3");
            if (hashCodes.contains(slaveId)) throw new IllegalArgumentException("Duplicate Slave IDs");
            if (slaveId != null) hashCodes.add(slaveId);
        }
        
        // The fields change only after every check has passed, so a rejected setup keeps the
        // previous IDs.
        _beanTemperatureSlave = beanTemperatureSlave;
        _exhaustTemperatureSlave = exhaustTemperatureSlave;
        _inletTemperatureSlave = inletTemperatureSlave;
    }
    
    /**
     * Line settings are fixed at 9600 baud, 8 data bits, parity 0, 1 stop bit, ASCII encoding and
     * echo off; only the port name comes from configuration.
     */
    protected SerialParameters getSerialParameters() {
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(_serialPort);
        parameters.setBaudRate(9600);
        parameters.setDatabits(8);
        parameters.setParity(0);
        parameters.setStopbits(1);
        parameters.setEncoding("ascii");
        parameters.setEcho(false); 
        return parameters;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // Keys are the channel names that KapokSource.configure looks up.
            Map<String, ControllerUnit> unit = new HashMap<String, ControllerUnit>();
            if (_beanTemperatureSlave != null)
                unit.put("beanTemperature", new ControllerUnit("beanTemperature", _beanTemperatureSlave));
            if (_exhaustTemperatureSlave != null)
                unit.put("exhaustTemperature", new ControllerUnit("exhaustTemperature", _exhaustTemperatureSlave));
            if (_inletTemperatureSlave != null)
                unit.put("inletTemperature", new ControllerUnit("inletTemperature", _inletTemperatureSlave, true));
            // All controllers share one source and therefore one serial connection.
            return new MeasurementSource[] { new KapokSource(this, getSerialParameters(), unit) };
        }
        catch (Exception ex) {
            // Any failure while building the source is reported as an IOException with the cause
            // attached.
            throw new IOException("Error initializing " + KapokSource.class.getSimpleName(), ex);
        }
    }

    /**
     * Helper class for managing properties of remote unit. Used in {@link KapokSource}
     */
    class ControllerUnit {

        private String _name;
        private int _unitId;
        /**
         * Failures allowed before disabling; changing it takes effect only at the next reset.
         */
        private int _maxRetriesBeforeDisable = 5;
        /**
         * Counts down on each failed read and is restored to the maximum on success.
         */
        private int _retriesBeforeDisable = _maxRetriesBeforeDisable;
        /**
         * Starts disabled; KapokSource.open enables the unit.
         */
        private boolean _enabled = false;
        private boolean _disableOnError = false;

        ControllerUnit(String name, int unitID) {
            this(name, unitID, false);
        }

        ControllerUnit(String name, int unitID, boolean disableOnError) {
            _name = name;
            _unitId = unitID;
            _disableOnError = disableOnError;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public int getUnitID() {
            return _unitId;
        }

        public void setUnitID(int unitID) {
            _unitId = unitID;
        }

        public int getRetriesBeforeDisable() {
            return _retriesBeforeDisable;
        }

        public void setRetriesBeforeDisable(int retriesBeforeDisable) {
            _retriesBeforeDisable = retriesBeforeDisable;
            // With disable-on-error set, reaching zero or below disables the unit; otherwise the
            // count keeps falling with no effect.
            if (_disableOnError && retriesBeforeDisable <= 0) {
                setEnabled(false);
            }
        }

        public boolean isEnabled() {
            return _enabled;
        }

        public void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public int getMaxRetriesBeforeDisable() {
            return _maxRetriesBeforeDisable;
        }

        public void setMaxRetriesBeforeDisable(int maxRetriesBeforeDisable) {
            // Leaves the current count alone until resetRetriesBeforeDisable runs.
            _maxRetriesBeforeDisable = maxRetriesBeforeDisable;
        }

        public void resetRetriesBeforeDisable() {
            _retriesBeforeDisable = _maxRetriesBeforeDisable;
        }

        public boolean isDisableOnError() {
            return _disableOnError;
        }

        public void setDisableOnError(boolean disableOnError) {
            _disableOnError = disableOnError;
        }
    }
}
