/*
 * Reuses every parameter and setup rule of the TCP factory, and only swaps in a UDP source built
 * from the same address, port, targets and byte order.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class GenericModbusUdpSourceFactory extends GenericModbusTcpSourceFactory {

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[]{ new GenericModbusUdpSource(this, _inetAddress, _port, _registers, _bigEndian) };
    }

}
