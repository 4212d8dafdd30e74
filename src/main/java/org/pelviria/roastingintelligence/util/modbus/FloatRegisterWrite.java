/*
 * Writes one 32-bit float into two consecutive Modbus holding registers on unit 1 over a serial
 * line. The value is split into registers once at construction, so every execute call writes the
 * same value. The connection overload wraps a fresh transaction with one retry and delegates.
 */
package org.pelviria.roastingintelligence.util.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class FloatRegisterWrite {

	private static final int MODBUS_SERIAL_RETRIES = 1;

	private final WriteMultipleRegistersRequest request;

	public FloatRegisterWrite(int startRegister, float value) {

		int bitsAsInt = Float.floatToIntBits(value);
		int hiWord = bitsAsInt >> 16;
		// The high word goes first, matching the read order: 3.14f is 0x4048F5C3, which gives
		// 0x4048 then 0xF5C3, and the mask keeps the low word to 16 bits.
		int loWord = bitsAsInt & 0xFFFF;

		SimpleRegister[] registers = new SimpleRegister[] { new SimpleRegister(hiWord), new SimpleRegister(loWord) };
		this.request = new WriteMultipleRegistersRequest(startRegister, registers);
		request.setUnitID(1);
		request.setHeadless();
	}

	public void execute(ModbusSerialTransaction transaction) throws ModbusException {
		transaction.setRequest(this.request);
		transaction.execute();
	}

	public void execute(SerialConnection connection) throws ModbusException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
		transaction.setRetries(MODBUS_SERIAL_RETRIES);
		execute(transaction);
	}

	public WriteMultipleRegistersRequest getRequest() {
		return request;
	}

}
