package com.torvomex.security;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Tables and Huffman decoding for DeflateInputStream (RFC 1951), and the gzip header (RFC 1952). */
final class DeflateTables {
    /** (extra bits, base) for length codes 257 to 285, and for distance codes 0 to 29. */
    static final int[] lengths = new int[29 * 2];
    static final int[] distances = new int[30 * 2];

    static {
        for (int i = 0, base = 3; i < 29; ++i) {
            lengths[i << 1] = i < 8 || i == 28 ? 0 : (i >> 2) - 1;
            lengths[(i << 1) + 1] = i == 28 ? 258 : base;
            base += 1 << lengths[i << 1];
        }
        for (int i = 0, base = 1; i < 30; ++i) {
            distances[i << 1] = i < 4 ? 0 : (i >> 1) - 1;
            distances[(i << 1) + 1] = base;
            base += 1 << distances[i << 1];
        }
    }

    private DeflateTables() {
    }

    /** Reads the gzip member header up to the first deflate block. */
    static void requireStream(InputStream in) throws IOException {
        if (readByte(in) != 0x1f || readByte(in) != 0x8b || readByte(in) != 8) {
            throw new IOException("not a gzip stream");
        }
        int flags = readByte(in);
        if ((flags & 0xE0) != 0) {
            throw new IOException("reserved gzip flags");
        }
        for (int i = 0; i < 6; ++i) { // MTIME, XFL, OS
            readByte(in);
        }
        if ((flags & 4) != 0) { // FEXTRA
            for (int n = readByte(in) | (readByte(in) << 8); n > 0; --n) {
                readByte(in);
            }
        }
        for (int field = 8; field <= 16; field <<= 1) { // FNAME, FCOMMENT
            if ((flags & field) != 0) {
                while (readByte(in) != 0) {
                }
            }
        }
        if ((flags & 2) != 0) { // FHCRC
            readByte(in);
            readByte(in);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** The fixed Huffman code (RFC 1951, 3.2.6), in the bit order that buildTable takes. */
    static void fillFixedCodes(int[] litLenCodes, byte[] litLens, int[] distCodes, byte[] distLens) {
        for (int i = 0; i < litLens.length; ++i) {
            litLens[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
            litLenCodes[i] = i < 144 ? 0x30 + i : i < 256 ? 0x190 + i - 144 : i < 280 ? i - 256 : 0xC0 + i - 280;
        }
        for (int i = 0; i < distLens.length; ++i) {
            distLens[i] = 5;
            distCodes[i] = i;
        }
        reverseCodes(litLenCodes, litLens);
        reverseCodes(distCodes, distLens);
    }

    /** Canonical Huffman codes, most significant bit first, for the given code lengths. */
    static void assignCodes(int[] codes, byte[] lens) {
        int[] next = new int[16];
        for (byte len : lens) {
            next[len]++;
        }
        // the first code of each length: RFC 1951, 3.2.2
        for (int len = 1, code = 0, shorter = 0; len < 16; ++len) {
            code = (code + shorter) << 1;
            shorter = next[len];
            next[len] = code;
        }
        for (int i = 0; i < lens.length; ++i) {
            codes[i] = lens[i] == 0 ? 0 : next[lens[i]]++;
        }
    }

    /**
     * Turns each code around in place to the order in which its bits arrive, lowest first, so that
     * every code stays at its symbol's position.
     */
    static void reverseCodes(int[] codes, byte[] lens) {
        for (int i = 0; i < lens.length; ++i) {
            codes[i] = Integer.reverse(codes[i] << (32 - lens[i]));
        }
    }

    /**
     * Builds the decode tree: node n holds its two children at table[2n] (bit 0) and table[2n + 1]
     * (bit 1); a child is another node's index, ~value for a leaf, or 0 for no code.
     */
    static void buildTable(int[] codes, byte[] lens, int[] values, short[] table) {
        Arrays.fill(table, (short) 0);
        int nodes = 1;
        for (int i = 0; i < lens.length; ++i) {
            int node = 0;
            for (int bit = 0; bit < lens[i]; ++bit) {
                int slot = 2 * node + ((codes[i] >>> bit) & 1);
                if (bit == lens[i] - 1) {
                    table[slot] = (short) ~values[i];
                } else {
                    if (table[slot] <= 0) {
                        table[slot] = (short) nodes++;
                    }
                    node = table[slot];
                }
            }
        }
    }

    /**
     * Consumes one code's bits from bitBuffer and returns its value, or Integer.MAX_VALUE, no
     * alphabet's symbol, when no code matches.
     */
    static int decodeSymbol(long[] bitBuffer, short[] table) {
        int node = 0;
        for (int used = 0; used < bitBuffer[1]; ) {
            int child = table[2 * node + (int) ((bitBuffer[0] >>> used) & 1)];
            ++used;
            if (child < 0) {
                bitBuffer[0] >>>= used;
                bitBuffer[1] -= used;
                return ~child;
            }
            if (child == 0) {
                return Integer.MAX_VALUE;
            }
            node = child;
        }
        return Integer.MAX_VALUE;
    }
}
