// Stands in for a roaster's Modbus TCP/UDP or serial (RTU/ASCII) controller that the Modbus sources read: j2mod's own slave on
// this machine, unit 1, holding and input registers 0..n holding the 16-bit words a run sets. Run: tcp|udp PORT REGISTER=WORD ...
// or serial PORT [encoding=rtu baudRate=9600 dataBits=8 parity=none stopBits=1] REGISTER=WORD ... (the serial port is one end
// of a pseudo-terminal pair whose other end the program opens)
package org.pelviria.roastingintelligence.stubs;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

public class ModbusDeviceStandIn {

	public static ModbusSlave serve(boolean udp, int port, Map<Integer, Integer> words) throws ModbusException {
		InetAddress address = InetAddress.getLoopbackAddress();
		return serve(udp ? ModbusSlaveFactory.createUDPSlave(address, port) : ModbusSlaveFactory.createTCPSlave(address, port, 5, false), words);
	}

	public static ModbusSlave serve(SerialParameters parameters, Map<Integer, Integer> words) throws ModbusException {
		return serve(ModbusSlaveFactory.createSerialSlave(parameters), words);
	}

	private static ModbusSlave serve(ModbusSlave slave, Map<Integer, Integer> words) throws ModbusException {
		SimpleProcessImage image = new SimpleProcessImage(1);
		int count = words.isEmpty() ? 1 : new TreeMap<>(words).lastKey() + 2;
		for (int register = 0; register < count; register++) {
			int word = words.getOrDefault(register, 0);
			image.addRegister(new SimpleRegister(word));
			image.addInputRegister(new SimpleInputRegister(word));
		}
		slave.addProcessImage(1, image);
		slave.open();
		return slave;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new TreeMap<>(Map.of("encoding", "rtu", "baudRate", "9600", "dataBits", "8", "parity", "none", "stopBits", "1"));
		Map<Integer, Integer> words = new TreeMap<>();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=");
			if (settings.containsKey(pair[0])) {
				settings.put(pair[0], pair[1]);
			} else {
				words.put(Integer.decode(pair[0]), Integer.decode(pair[1]));
			}
		}
		if ("serial".equals(args[0])) {
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(args[1]);
			parameters.setEncoding(settings.get("encoding"));
			parameters.setBaudRate(settings.get("baudRate"));
			parameters.setDatabits(settings.get("dataBits"));
			parameters.setParity(settings.get("parity"));
			parameters.setStopbits(settings.get("stopBits"));
			serve(parameters, words);
			System.out.println("Modbus serial device on " + args[1] + " " + settings + " with registers " + words);
		} else {
			serve("udp".equals(args[0]), Integer.parseInt(args[1]), words);
			System.out.println("Modbus " + args[0] + " device on 127.0.0.1:" + args[1] + " with registers " + words);
		}
	}
}
