/*
 * Reads one 32-byte block from data block 100 of a Siemens S7 PLC, starting at offset 0, and
 * decodes it into named readings. Three 4-byte floats at offsets 0, 4 and 8 give inlet, bean and
 * exhaust temperature. 16-bit values at offsets 16, 18, 22, 28 and 30 give gas pressure, drum
 * pressure, drum speed, gas and airflow, and the last of them uses the final two bytes of the
 * buffer.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public class KirschUndMausserPlcSource extends AbstractSiemensS7Source {

    private static final Log _log = LogFactory.getLog(KirschUndMausserPlcSource.class);

    private static final int DB = 100;

    public KirschUndMausserPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory, ipAddress);
    }

    /**
     * Synchronized so concurrent calls do not interleave reads on the client.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (isReady()) {
            Map<String, Double> values = new HashMap<String, Double>();
            try {
                byte[] buffer = new byte[32];
                int err = _client.ReadArea(S7.S7AreaDB, DB, 0, buffer.length, buffer);
                // The return code and buffer go to the superclass's handleError before any
                // decoding.
                handleError(err, buffer);

                float temperatureIn = S7.GetFloatAt(buffer, 0);
                values.put("inletTemperature", (double)temperatureIn);

                float temperatureBT = S7.GetFloatAt(buffer, 4);
                values.put("beanTemperature", (double)temperatureBT);

                float temperatureET = S7.GetFloatAt(buffer, 8);
                values.put("exhaustTemperature", (double)temperatureET);

                int gasPressure = S7.GetShortAt(buffer, 16);
                values.put("gasPressure", (double)gasPressure);

                int drumPressure = S7.GetShortAt(buffer, 18);
                values.put("drumPressure", (double)drumPressure);

                int drumSpeed = S7.GetShortAt(buffer, 22);
                values.put("drumSpeed", (double)drumSpeed);

                int gas = S7.GetShortAt(buffer, 28);
                values.put("gas", (double)gas);

                int airflow = S7.GetShortAt(buffer, 30);
                values.put("airflow", (double)airflow);
            }
            catch (Exception ex) {
                // A failure is logged and the map is returned with whatever readings were decoded
                // before it.
                _log.error("Error reading from PLC DB " + DB, ex);
            }
            return values;
        }
        // When not ready, the result is an empty map and the PLC is not contacted.
        return Collections.emptyMap();
    }
}
