// Stands in for the moka7 S7 helpers (Snap7's Java client): big-endian conversions of PLC data.
package net.sourceforge.snap7.moka7;

import java.nio.ByteBuffer;

public class S7 {
	public static final int S7AreaDB = 0x84;

	public static short GetShortAt(byte[] buffer, int pos) {
		return ByteBuffer.wrap(buffer).getShort(pos);
	}

	public static void SetShortAt(byte[] buffer, int pos, int value) {
		ByteBuffer.wrap(buffer).putShort(pos, (short) value);
	}

	public static int GetDIntAt(byte[] buffer, int pos) {
		return ByteBuffer.wrap(buffer).getInt(pos);
	}

	public static float GetFloatAt(byte[] buffer, int pos) {
		return ByteBuffer.wrap(buffer).getFloat(pos);
	}

	public static void SetFloatAt(byte[] buffer, int pos, float value) {
		ByteBuffer.wrap(buffer).putFloat(pos, value);
	}
}
