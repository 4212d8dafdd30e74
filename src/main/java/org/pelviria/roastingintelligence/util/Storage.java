/*
 * Describes how a device value is laid out in 16-bit registers and turns raw data into a double.
 * The extract method joins one or two registers into an int, and decode then scales that int by
 * its decimal places or reinterprets it as float bits. extractS7 instead reads straight from an S7
 * byte buffer at offset 0.
 */
package org.pelviria.roastingintelligence.util;

import net.sourceforge.snap7.moka7.S7;

/**
 * Different storage formats that the Roaster Logger device can use for its
 * values, be it integer or floating-point (IEEE 754 single-precision) and
 * decimal points.
 *
 */
public enum Storage {
    FLOAT(2), INTEGER(2), INTEGER_16(1), DECIMAL1(2), DECIMAL1_16(1), DECIMAL2(2), DECIMAL2_16(
            1), DECIMAL3(2), DECIMAL3_16(1);

    /**
     * 2 for the 32-bit formats and 1 for the _16 formats.
     */
    private final int registerCount;

    private Storage(int registerCount) {
        this.registerCount = registerCount;
    }

    public int getRegisterCount() {
        return registerCount;
    }

    public double extractS7(byte[] buffer) {
        double value;
        // Only FLOAT, INTEGER, INTEGER_16, DECIMAL1 and DECIMAL1_16 are handled here; any other
        // format throws.
        switch (this) {
        case FLOAT:
            value = S7.GetFloatAt(buffer, 0);
            break;
        case INTEGER:
        case DECIMAL1:
            value = S7.GetDIntAt(buffer, 0);
            break;
        case INTEGER_16:
        case DECIMAL1_16:
            value = S7.GetShortAt(buffer, 0);
            break;
        default:
            throw new IllegalStateException("Unsupported storage format");
        }

        // For example, a raw DECIMAL1 value of 2345 becomes 234.5.
        if (DECIMAL1.equals(this) || DECIMAL1_16.equals(this))
            value = MathUtil.roundHalfToEven(value / 10, 1);
        return value;
    }

    public int extract(int[] registerValues, boolean bigEndian) {
        switch (this) {
        case INTEGER_16:
        case DECIMAL1_16:
        case DECIMAL2_16:
        case DECIMAL3_16:
            return registerValues[0];
        default:
            // Each register value is expected in 0..65535, because lower is ORed in unmasked. For
            // example, big-endian {1, 2} gives higher 1 and lower 2, so the result is 0x00010002,
            // which is 65538.
            int lower = registerValues[bigEndian ? 1 : 0];
            int higher = registerValues[bigEndian ? 0 : 1];
            return (higher << 16) | lower;
        }
    }

    public double decode(int value) {
        switch (this) {
        case FLOAT:
            // The joined 32 bits are read as an IEEE 754 single-precision value.
            return Float.intBitsToFloat(value);
        case DECIMAL1:
        case DECIMAL1_16:
            return (double) value / 10;
        case DECIMAL2_16:
        case DECIMAL2:
            return (double) value / 100;
        case DECIMAL3_16:
        case DECIMAL3:
            return (double) value / 1000;
        // INTEGER and INTEGER_16 are returned unscaled.
        default:
            return value;
        }
    }
}
