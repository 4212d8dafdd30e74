/*
 * Tests Storage kinds and the float register read and write against an in-memory Modbus device.
 * Each kind takes a raw number from one or two 16-bit registers in either word order, decodes it
 * by its decimal scale, or reads it from a big-endian S7 byte buffer. Kinds with two or three
 * decimals must refuse S7.
 */
package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;

import java.nio.ByteBuffer;

import net.sourceforge.snap7.moka7.S7;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.modbus.FloatRegisterRead;
import org.pelviria.roastingintelligence.util.modbus.FloatRegisterWrite;

class StorageTest {

	/** A device whose input registers are the holding registers written to it. */
	private static ModbusSerialTransaction device(int[] registers) {
		// The anonymous transaction's execute works on the shared array, so registers written by
		// one request are what later reads return. It reads the request field and fills the
		// response field.
		return new ModbusSerialTransaction() {
			@Override
			public void execute() {
				if (request instanceof WriteMultipleRegistersRequest) {
					WriteMultipleRegistersRequest write = (WriteMultipleRegistersRequest) request;
					for (int i = 0; i < write.getWordCount(); i++) {
						// Word i of the write lands at the write's reference plus i, so the array
						// must reach reference plus word count.
						registers[write.getReference() + i] = write.getRegisterValue(i);
					}
				} else {
					// Any request that is not a multiple-register write is cast to an
					// input-register read, so another request type would throw ClassCastException.
					ReadInputRegistersRequest read = (ReadInputRegistersRequest) request;
					InputRegister[] values = new InputRegister[read.getWordCount()];
					for (int i = 0; i < values.length; i++) {
						values[i] = new SimpleInputRegister(registers[read.getReference() + i]);
					}
					response = new ReadInputRegistersResponse(values);
				}
			}
		};
	}

	@Test
	void floatIsWrittenHighWordFirstAndReadBack() throws Exception {
		int[] registers = new int[8];
		ModbusSerialTransaction device = device(registers);
		// As an IEEE 754 float, -12.5f is 0xC1480000. Its high word 0xC148 is expected in register
		// 3 and its low word 0x0000 in register 4.
		new FloatRegisterWrite(3, -12.5f).execute(device);

		assertEquals(0xC148, registers[3]);
		assertEquals(0x0000, registers[4]);
		assertEquals(-12.5f, new FloatRegisterRead(3).execute(device));
		assertEquals(2, Storage.FLOAT.getRegisterCount());
		// With true the first register is the high word. With false, the same two words in swapped
		// order must decode to the same -12.5.
		assertEquals(-12.5, Storage.FLOAT.decode(Storage.FLOAT.extract(new int[] { registers[3], registers[4] }, true)));
		assertEquals(-12.5, Storage.FLOAT.decode(Storage.FLOAT.extract(new int[] { registers[4], registers[3] }, false)));

		byte[] buffer = new byte[4];
		// S7 buffers are big-endian. 201.25 is exactly representable as a float, so it can be
		// compared exactly once widened to double.
		S7.SetFloatAt(buffer, 0, 201.25f);
		assertEquals(201.25, Storage.FLOAT.extractS7(buffer));
	}

	@Test
	void integers32BitJoinTwoRegistersInEitherWordOrderAndScale() {
		// In 32-bit two's complement this is 0xFFFFF6F2: the high word is 0xFFFF and the low word
		// is 0xF6F2.
		int[] bigEndian = { 0xFFFF, 0xF6F2 }; // -2318
		int[] littleEndian = { 0xF6F2, 0xFFFF };
		for (Storage storage : new Storage[] { Storage.INTEGER, Storage.DECIMAL1, Storage.DECIMAL2, Storage.DECIMAL3 }) {
			assertEquals(2, storage.getRegisterCount());
			// Extraction must give the same raw -2318 for every 32-bit kind. Only decode differs,
			// dividing by 1, 10, 100 or 1000.
			assertEquals(-2318, storage.extract(bigEndian, true));
			assertEquals(-2318, storage.extract(littleEndian, false));
		}
		assertEquals(-2318.0, Storage.INTEGER.decode(-2318));
		assertEquals(-231.8, Storage.DECIMAL1.decode(-2318));
		assertEquals(-23.18, Storage.DECIMAL2.decode(-2318));
		assertEquals(-2.318, Storage.DECIMAL3.decode(-2318));

		// ByteBuffer writes big-endian by default, which is the byte order S7 uses.
		byte[] buffer = ByteBuffer.allocate(4).putInt(-2318).array();
		assertEquals(-2318.0, Storage.INTEGER.extractS7(buffer));
		assertEquals(-231.8, Storage.DECIMAL1.extractS7(buffer));
	}

	@Test
	void integers16BitUseOneRegisterAndScale() {
		for (Storage storage : new Storage[] { Storage.INTEGER_16, Storage.DECIMAL1_16, Storage.DECIMAL2_16,
				Storage.DECIMAL3_16 }) {
			assertEquals(1, storage.getRegisterCount());
			// A 16-bit kind uses its one register as it stands, so the word-order flag makes no
			// difference.
			assertEquals(2318, storage.extract(new int[] { 2318 }, true));
			assertEquals(2318, storage.extract(new int[] { 2318 }, false));
		}
		assertEquals(2318.0, Storage.INTEGER_16.decode(2318));
		assertEquals(231.8, Storage.DECIMAL1_16.decode(2318));
		assertEquals(23.18, Storage.DECIMAL2_16.decode(2318));
		assertEquals(2.318, Storage.DECIMAL3_16.decode(2318));

		byte[] buffer = new byte[2];
		// The S7 short is signed, so -2318 decodes negative here, while the register checks above
		// use only the positive 2318.
		S7.SetShortAt(buffer, 0, -2318);
		assertEquals(-2318.0, Storage.INTEGER_16.extractS7(buffer));
		assertEquals(-231.8, Storage.DECIMAL1_16.extractS7(buffer));
	}

	@Test
	void s7RefusesTheKindsItDoesNotOffer() {
		// Two- and three-decimal kinds, in both widths, must throw IllegalStateException even for
		// an all-zero buffer.
		for (Storage storage : new Storage[] { Storage.DECIMAL2, Storage.DECIMAL2_16, Storage.DECIMAL3, Storage.DECIMAL3_16 }) {
			assertThrows(IllegalStateException.class, () -> storage.extractS7(new byte[4]));
		}
	}
}
