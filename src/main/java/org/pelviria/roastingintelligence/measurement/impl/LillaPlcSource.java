/*
 * Reads four temperatures from a Siemens S7 PLC using slot 0. It takes 16 bytes of data block 100
 * from offset 0 and decodes them as four 4-byte floats: bean at 0, burner at 4, exhaust at 8 and
 * stack at 12.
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

public class LillaPlcSource extends AbstractSiemensS7Source {

    private static final Log _log = LogFactory.getLog(LillaPlcSource.class);

    private static final int SLOT = 0;
    private static final int DB = 100;
    private static final int LENGTH = 16;

    public LillaPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory, ipAddress, SLOT);
    }

    @Override
	public Map<String, Double> getValues() {
        if (isReady()) {
            Map<String, Double> values = new HashMap<String, Double>();
            try {
                byte[] buffer = new byte[LENGTH];
                int err;
                // Only the PLC read holds the lock; decoding works on this call's own buffer and
                // runs outside it.
                synchronized (this) {
                    err = _client.ReadArea(S7.S7AreaDB, DB, 0, LENGTH, buffer);
                }
                handleError(err, buffer);
                // A non-zero return code yields an empty map instead of decoding the buffer.
                if (err != 0) return values;

                float temperatureAir = S7.GetFloatAt(buffer, 8);
                values.put("exhaustTemperature", (double)temperatureAir);

                float temperatureBean = S7.GetFloatAt(buffer, 0);
                values.put("beanTemperature", (double)temperatureBean);

                float temperatureBurner = S7.GetFloatAt(buffer, 4);
                values.put("burnerTemperature", (double)temperatureBurner);

                // With LENGTH 16, offset 12 is the last float that fits.
                float temperatureStack = S7.GetFloatAt(buffer, 12);
                values.put("stackTemperature", (double)temperatureStack);
            }
            catch (Exception ex) {
                // A failure is logged and the partly filled map is returned.
                _log.error("Error reading from Lilla PLC DB " + DB, ex);
            }
            return values;
        }
        // When not ready, the result is an empty map and the PLC is not contacted.
        return Collections.emptyMap();
    }
}
