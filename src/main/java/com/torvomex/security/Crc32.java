/*
 * Computes the reflected CRC-32 with polynomial 0xEDB88320, using a 256-entry table built once in
 * the static block. update inverts the value before and after processing, so passing a previous
 * result back in continues the checksum across chunks.
 */
package com.torvomex.security;

final class Crc32 {
    private static final int[] crcTable = new int[256];
    static { 
        for (int n = 0; n < crcTable.length; ++n) {
            int value = n;
            for (int k = 8; --k >= 0;) {
                int low = value & 1;
                value = value >>> 1;
                if (low != 0) {
                    value = value ^ 0xEDB88320;
                }
            }
            crcTable[n] = value;
        }
    }

    static int update(byte[] buffer, int crc, int offset, int byteCount) {
        // Clamps the end position to the buffer length.
        byteCount = Math.min(offset + byteCount, buffer.length);
        crc ^= 0xFFFFFFFF;
        int pos = offset;
        while (pos < byteCount) {
            int b = buffer[pos];
            crc = crc >>> 8 ^ crcTable[(crc ^ b) & 0xFF];
            ++pos;
        }
        return crc ^ 0xFFFFFFFF;
    }
}
