/*
 * Converts between 1-based port numbers and port bitmasks of a fixed number of bytes, as used in
 * rule port columns.
 */
package seltevo.billing.server.ipn.dlink;

public class PortMask {

    private int size = 0;

    public PortMask(int size) {
        this.size = size;
    }

    /**
     * The bit for port p sits in byte (p-1)/8, counted from the most significant bit, so size 4
     * and port 10 give 00 40 00 00. Ports above size*8 fall outside the array.
     */
    public byte[] portToMask(int port) {
        byte[] result = new byte[size];
        port--;
        int bytePos = (port) / 8;
        int byteOffset = port % 8;
        result[bytePos] |= (0x80 >> (byteOffset));
        return result;
    }

    /**
     * Counts bytes from the last one and bits from the least significant one, so size 4 and port
     * 10 give 00 00 02 00.
     */
    public byte[] portToReverseMask(int port) {
        byte[] result = new byte[size];
        port--;
        int bytePos = size - (port) / 8 - 1;
        int byteOffset = port % 8;
        result[bytePos] |= (0x01 << (byteOffset));
        return result;
    }

    /**
     * Returns the port of the first set bit, scanning from byte 0 and its high bit. An all-zero
     * mask returns 1, and the mask must hold at least size bytes.
     */
    public int maskToPort(byte[] mask) {
        int result = 1;
        for (int i = 0; i < size; i++) {
            for (int k = 0; k < 8; k++) {
                if ((mask[i] & (0x80 >> k)) > 0) {
                    result = i * 8 + k + 1;
                    return result;
                }
            }
        }
        return result;
    }
}
