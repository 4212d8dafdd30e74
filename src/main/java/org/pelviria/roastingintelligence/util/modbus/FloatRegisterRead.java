/*
 * Reads one 32-bit float from two consecutive Modbus input registers on unit 1 over a serial line.
 * The request is built once in the constructor and sent again on every execute call. The
 * connection overload wraps a fresh transaction with one retry and delegates to the transaction
 * overload, which decodes the reply.
 */
package org.pelviria.roastingintelligence.util.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;

public class FloatRegisterRead {

	private static final int MODBUS_SERIAL_RETRIES = 1;

	private final ReadInputRegistersRequest request;

	public FloatRegisterRead(int startRegister) {
		this.request = new ReadInputRegistersRequest(startRegister, 2);
		request.setUnitID(1);
		request.setHeadless();
	}

	public float execute(ModbusSerialTransaction transaction) throws ModbusException {
		transaction.setRequest(this.request);
		transaction.execute();

		ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
		int higher = response.getRegisterValue(0);
		int lower = response.getRegisterValue(1);
		// The first register holds the high 16 bits, so 0x4048 and 0xF5C3 give 0x4048F5C3, which
		// decodes to 3.14.
		int bits = (higher << 16) | lower;
		return Float.intBitsToFloat(bits);
	}

	public double execute(SerialConnection connection) throws ModbusException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
		transaction.setRetries(MODBUS_SERIAL_RETRIES);
		return execute(transaction);
	}

	public ReadInputRegistersRequest getRequest() {
		return request;
	}

}
