// Stands in for a roaster's Modbus TCP/UDP controller that the generic Modbus sources read: j2mod's own slave on this machine,
// unit 1, holding and input registers 0..n holding the 16-bit words a run sets. Run: tcp|udp PORT REGISTER=WORD ...
package org.pelviria.roastingintelligence.stubs;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

public class ModbusDeviceStandIn {

	public static ModbusSlave serve(boolean udp, int port, Map<Integer, Integer> words) throws ModbusException {
		SimpleProcessImage image = new SimpleProcessImage(1);
		int count = words.isEmpty() ? 1 : new TreeMap<>(words).lastKey() + 2;
		for (int register = 0; register < count; register++) {
			int word = words.getOrDefault(register, 0);
			image.addRegister(new SimpleRegister(word));
			image.addInputRegister(new SimpleInputRegister(word));
		}
		InetAddress address = InetAddress.getLoopbackAddress();
		ModbusSlave slave = udp ? ModbusSlaveFactory.createUDPSlave(address, port) : ModbusSlaveFactory.createTCPSlave(address, port, 5, false);
		slave.addProcessImage(1, image);
		slave.open();
		return slave;
	}

	public static void main(String[] args) throws Exception {
		Map<Integer, Integer> words = new TreeMap<>();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=");
			words.put(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
		}
		serve("udp".equals(args[0]), Integer.parseInt(args[1]), words);
		System.out.println("Modbus " + args[0] + " device on 127.0.0.1:" + args[1] + " with registers " + words);
	}
}
