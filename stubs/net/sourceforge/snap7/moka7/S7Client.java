// Stands in for the moka7 S7Client (Snap7's Java client) together with the PLCs it talks to: one PLC memory per address, held in this process.
package net.sourceforge.snap7.moka7;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S7Client {
	public static final int S7AreaDB = S7.S7AreaDB;
	private static final int errTCPConnectionFailed = 0x0001;
	private static final int errTCPDataSend = 0x0002;
	private static final int errS7InvalidParams = 0x000E;

	private static final Map<String, Map<Integer, byte[]>> PLCS = new ConcurrentHashMap<>();

	public boolean Connected;
	public int RecvTimeout = 2000;
	private Map<Integer, byte[]> _memory;

	/**
	 * Any non-empty address connects and rack and slot are unused; moka7 opens a TCP connection
	 * and fails if no PLC answers.
	 */
	public int ConnectTo(String address, int rack, int slot) {
		if (address == null || address.isEmpty()) {
			return errTCPConnectionFailed;
		}
		_memory = PLCS.computeIfAbsent(address, a -> new ConcurrentHashMap<>());
		Connected = true;
		return 0;
	}

	public void Disconnect() {
		Connected = false;
		_memory = null;
	}

	public int ReadArea(int area, int dbNumber, int start, int amount, byte[] data) {
		return access(area, dbNumber, start, amount, data, false);
	}

	public int WriteArea(int area, int dbNumber, int start, int amount, byte[] data) {
		return access(area, dbNumber, start, amount, data, true);
	}

	private int access(int area, int dbNumber, int start, int amount, byte[] data, boolean write) {
		Map<Integer, byte[]> memory = _memory;
		if (!Connected || memory == null) {
			return errTCPDataSend;
		}
		if (start < 0 || amount < 0 || amount > data.length) {
			return errS7InvalidParams;
		}
		synchronized (memory) {
			byte[] block = memory.getOrDefault(area << 16 | dbNumber, new byte[0]);
			// Unwritten areas read as zeros and any range succeeds, unlike a real PLC, which
			// rejects a missing DB or range.
			if (block.length < start + amount) {
				block = Arrays.copyOf(block, start + amount);
				memory.put(area << 16 | dbNumber, block);
			}
			if (write) {
				System.arraycopy(data, 0, block, start, amount);
			} else {
				System.arraycopy(block, start, data, 0, amount);
			}
		}
		return 0;
	}

	public static String ErrorText(int error) {
		switch (error) {
		case errTCPConnectionFailed:
			return "TCP Connection failed.";
		case errTCPDataSend:
			return "TCP Sending error.";
		case errS7InvalidParams:
			return "Invalid params.";
		default:
			return "Unknown error : 0x" + Integer.toHexString(error);
		}
	}
}
