package org.pelviria.roastingintelligence.util;

/**
 * Different network-related helper methods.
 *
 */
public abstract class NetworkUtil {

    /**
     * Extracts the CIDR subnet mask bytes from the provided IP address bytes for the provided mask length.
     *
     * @param address IP address to use
     * @param subnetMaskLength Length of subnet mask in bits, e.g. 24 for 255.255.255.0
     * @return byte representation of subnet mask
     */
    public static byte[] getSubnetMask(byte[] address, int subnetMaskLength) {
        int processedBits = 0;
        byte[] subnetMask = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            processedBits += 8;
            if (subnetMaskLength >= processedBits) {
                subnetMask[i] = address[i];
            } else if (subnetMaskLength > processedBits - 8) {
                int remainingBits = processedBits - subnetMaskLength;
                int byteMask = (byte) (255 << remainingBits);
                subnetMask[i] = (byte) (address[i] & byteMask);
                // Bytes after the partial one keep the array's zero default. A length of 0 gives
                // all zeros, and a length covering every byte copies the whole address.
                break;
            }
        }

        return subnetMask;
    }

}
