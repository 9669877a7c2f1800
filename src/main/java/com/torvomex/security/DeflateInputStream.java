/*
 * Inflates deflate-compressed data from source, then checks a trailer holding a CRC-32 of all
 * output and the output length modulo 2^32. refillBits and readBits feed bits LSB-first through
 * bitBuffer. readBlockHeader parses each block header and builds the Huffman tables, and
 * decodeBlock turns symbols into bytes in outBuf while copying them into the 32 KiB window used by
 * back-references. read, available and skip drain outBuf and call decodeBlock when it runs low.
 * state goes from 0 (expect a header) to 1 (inside a block), 2 (final block done, trailer next)
 * and 3 (finished or failed).
 */
package com.torvomex.security;

import java.io.IOException;
import java.io.InputStream;

final class DeflateInputStream extends InputStream {
    /**
     * 15 * 20 is 300, and the 0xFFFFFC mask leaves it at 300. decodeBlock keeps going only while
     * more than 300 bytes of outBuf are free, which is room for one literal or one back-reference
     * (at most 258 bytes in deflate).
     */
    private static final int OUT_OVERFLOW = 15 * 20 & 0xFFFFFC;
    /**
     * Order in which a dynamic header lists the 3-bit lengths of the 19 code-length symbols;
     * identityOrder maps each of those symbols to itself when their table is built.
     */
    private static final int[] codeLengthOrder = new int[] { 16, 17, 18,
            0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    private static final int[] identityOrder = new int[] { 0, 1, 2, 3, 4,
            5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

    private InputStream source;
    private byte[] inBuf;
    private byte state;
    private byte[] outBuf;
    private byte[] window;
    /**
     * Element 0 holds the unread bits, next bit lowest; element 1 counts the valid bits and can go
     * negative when readBits asks for more bits than the input had.
     */
    private long[] bitBuffer;
    private short[] litLenTable, distTable;
    /**
     * readPos to writePos is the undelivered part of outBuf. windowPos is the next window slot,
     * blockStart is where this decodeBlock call's output begins (for the CRC and length), and
     * storedLeft counts stored-block bytes not yet copied.
     */
    private int readPos, writePos, windowPos, blockStart, storedLeft;
    /**
     * Running CRC-32 and length of everything decoded so far, compared against the trailer at the
     * end.
     */
    private int crc;
    private long totalOut;
    private boolean inputEof, finalBlock, verified;
    private int blockType;

    public DeflateInputStream(InputStream in) throws IOException {
        source = in;
        state = 0;

        bitBuffer = new long[2];

        // literal/length code table
        litLenTable = new short[288 * 4];

        // distance code table
        distTable = new short[128];

        // 32 KiB sliding window, positions wrap with & 0x7FFF
        window = new byte[32768];

        // decoded output waiting to be read
        outBuf = new byte[1324];

        // Provides sufficient input buffering for refillBits()
        inBuf = new byte[8];

        DeflateTables.requireStream(in);
    }

    /**
     * Returns the lowest nBits bits, refilling first when fewer are buffered. E.g. with bits 1011
     * buffered (count 4), readBits(2) returns 3 and leaves 10 with count 2. At end of input the
     * missing bits read as zeros and the count goes negative.
     */
    private int readBits(long nBits) throws IOException {
        int n;
        if (nBits == 0) {
            n = 0;
        } else {
            if (bitBuffer[1] < nBits) {
                refillBits();
            }
            n = (int) (bitBuffer[0] & ((1 << ((int) nBits)) - 1));
            bitBuffer[0] = bitBuffer[0] >>> ((int) nBits);
            bitBuffer[1] -= nBits;
        }
        return n;
    }

    private void decodeBlock() throws IOException {
        if (state == 3 && !verified) { // read(byte[], int, int) swallowed the first throw
            throw new IOException();
        }
        byte[] window = this.window;
        byte[] outBuf = this.outBuf;
        // Moves the undelivered bytes to the front of outBuf to free its tail, then marks
        // blockStart so that this call's CRC and length cover only the bytes it adds.
        System.arraycopy(outBuf, readPos, outBuf, 0, writePos - readPos);
        writePos -= readPos;
        readPos = 0;
        blockStart = writePos;
        // While stored bytes remain, source must stay positioned at them, so the bit buffer is not
        // refilled.
        if (storedLeft == 0 && bitBuffer[1] < 15) {
            refillBits();
        }
        // Stops when free space drops to OUT_OVERFLOW, when neither buffered bits nor stored bytes
        // remain, or once the trailer has been handled.
        while (outBuf.length - writePos > OUT_OVERFLOW
                && (bitBuffer[1] > 0 || storedLeft > 0) && state != 3) {

            if (state == 0) {
                readBlockHeader();
            }
            if (state == 1) {
                if (blockType == 0) {
                    // Stored data skips the bit buffer: it is read straight from source into
                    // outBuf, limited by the free space and the bytes left, and then copied into
                    // the window.
                    if (storedLeft > 0) {
                        int n = (outBuf.length - writePos) > storedLeft ? storedLeft
                                : outBuf.length - writePos;
                        n = source.read(outBuf, writePos, n);
                        if (n < 0) {
                            throw new IOException();
                        }
                        copyToWindow(windowPos, n, outBuf, writePos);
                        writePos += n;
                        windowPos = (windowPos + n) & 0x7FFF;
                        storedLeft -= n;
                    } else {
                        if (finalBlock) {
                            state = 2;
                        } else {
                            state = 0;
                        }
                        if (bitBuffer[1] < 15) {
                            refillBits();
                        }
                    }
                } else {
                    if (bitBuffer[1] < 15) {
                        refillBits();
                    }
                    // Decodes one literal/length symbol: 0-255 is a literal byte, 256 ends the
                    // block, and 257-285 give a match length.
                    int symbol = DeflateTables.decodeSymbol(bitBuffer,
                            litLenTable);

                    if (symbol < 256) {
                        // window
                        window[windowPos] = (byte) symbol;
                        windowPos = (windowPos + 1) & 0x7FFF;
                        outBuf[writePos] = (byte) symbol;
                        writePos++;
                    } else if (symbol == 256) {
                        if (finalBlock) {
                            // EOB : end of block
                            state = 2;
                        } else {
                            state = 0;
                        }
                    } else if (symbol > 285) {
                        throw new IOException();
                    } else {
                        // The length symbol selects a pair in DeflateTables.lengths: the even
                        // index gives how many extra bits to read and the next index is added to
                        // them, e.g. symbol 260 uses lengths[6] and lengths[7]. Distances use the
                        // same layout.
                        int len = readBits(DeflateTables.lengths[(symbol - 257) << 1])
                                + DeflateTables.lengths[((symbol - 257) << 1) + 1];
                        if (bitBuffer[1] < 15) {
                            refillBits();
                        }
                        symbol = DeflateTables.decodeSymbol(bitBuffer, distTable);
                        if (symbol < 0 || symbol >= 30) {
                            throw new IOException();
                        }
                        int dist = readBits(DeflateTables.distances[symbol << 1])
                                + DeflateTables.distances[(symbol << 1) + 1];

                        // Wraps the copy start around the window: windowPos 10 with dist 20 gives
                        // -10 + 32768 = 32758.
                        int wPos = windowPos - dist;
                        wPos += wPos < 0 ? window.length : 0;
                        // window
                        int count = len / dist, offset = len - count * dist;
                        for (int i = 0; i < count; ++i) {
                            copyFromWindow(wPos, dist, outBuf, writePos);
                            copyToWindow(windowPos, dist, outBuf, writePos);
                            writePos += dist;
                            windowPos = (windowPos + dist) & 0x7FFF;
                        }
                        copyFromWindow(wPos, offset, outBuf, writePos);
                        copyToWindow(windowPos, offset, outBuf, writePos);

                        writePos += offset;
                        windowPos = (windowPos + offset) & 0x7FFF;
                    }
                    if (bitBuffer[1] < 15) {
                        refillBits();
                    }
                }
            }
            // trailer: CRC32 and uncompressed length
            if (state == 2) {
                state = 3;
                // Adds this call's bytes to the totals here because the trailer comparison comes
                // next; the update after the loop is skipped once state is 3.
                totalOut = (totalOut + writePos - blockStart) & 0xFFFFFFFFL;
                this.crc = Crc32.update(outBuf, this.crc, blockStart, writePos - blockStart);
                readBits(bitBuffer[1] & 7); // align to byte
                // Both trailer fields are little-endian 32-bit values: first the CRC, then the
                // length.
                int crc = readBits(8) | (readBits(8) << 8)
                        | (readBits(8) << 16) | (readBits(8) << 24);
                verified = ((readBits(8) | (readBits(8) << 8)
                        | (readBits(8) << 16) | (readBits(8) << 24)) & 0xFFFFFFFFL) == totalOut;
                verified &= this.crc == crc && bitBuffer[1] >= 0; // a cut trailer reads as zeros
                if (!verified) {
                    throw new IOException();
                }
            }

        }
        if (state != 3 && inputEof && bitBuffer[1] <= 0) {
            throw new IOException(); // input ended before the final block and trailer
        }
        // Otherwise the output of this call is counted here, so each byte enters the CRC and the
        // length exactly once.
        if (state != 3) {
            totalOut = (totalOut + writePos - blockStart) & 0xFFFFFFFFL;
            crc = Crc32.update(outBuf, crc, blockStart, writePos - blockStart);
        }
    }

    /**
     * Copies len window bytes starting at wPos into outBuf, splitting the copy in two when the
     * range runs past the end of the window.
     */
    private void copyFromWindow(int wPos, int len, byte[] outBuf, int outPos) {
        if (wPos + len < window.length) {
            System.arraycopy(window, wPos, outBuf, outPos, len);
        } else {
            System.arraycopy(window, wPos, outBuf, outPos,
                    window.length - wPos);
            System.arraycopy(window, 0, outBuf, outPos + window.length - wPos,
                    len - (window.length - wPos));
        }
    }

    /**
     * Reads BFINAL (1 bit) and BTYPE (2 bits): 0 is a stored block, 1 uses fixed codes, 2 uses
     * dynamic codes and 3 is rejected. Types 1 and 2 rebuild litLenTable and distTable; on return,
     * state is 1.
     */
    private void readBlockHeader() throws IOException {
        byte[] litLens = new byte[286];
        byte[] distLens = new byte[30];
        byte[] codeLens = new byte[19];
        int[] distCodes = new int[30];
        int[] distValues = new int[30];
        int[] litLenCodes = new int[286];
        int[] litLenValues = new int[286];
        int[] codeLenCodes = new int[19];
        short[] codeLenTable = new short[19 * 4];
        finalBlock = readBits(1) == 1;
        blockType = readBits(2);
        if (blockType == 3) {
            throw new IOException();
        } else if (blockType == 1) {
            // fixed Huffman codes
            DeflateTables.fillFixedCodes(litLenCodes, litLens, distCodes, distLens);
            for (int i = 0; i < 286; ++i) {
                litLenValues[i] = i;
            }
            for (int i = 0; i < 30; ++i) {
                distValues[i] = i;
            }
            DeflateTables.buildTable(litLenCodes, litLens, litLenValues, litLenTable);
            DeflateTables.buildTable(distCodes, distLens, distValues, distTable);
        } else if (blockType == 2) {
            // Reads HLIT, HDIST and HCLEN with their offsets added; more than 286 literal/length
            // codes or 30 distance codes is rejected. Code-length symbols beyond hclen keep length
            // 0.
            int hlit = readBits(5) + 257;
            int hdist = readBits(5) + 1;
            int hclen = readBits(4) + 4;
            if (hlit > litLens.length || hdist > distLens.length) {
                throw new IOException();
            }
            // code-length for codelen alphabet
            for (int i = 0; i < hclen; ++i) {
                codeLens[codeLengthOrder[i]] = (byte) readBits(3);
            }
            DeflateTables.assignCodes(codeLenCodes, codeLens);
            DeflateTables.reverseCodes(codeLenCodes, codeLens);
            DeflateTables.buildTable(codeLenCodes, codeLens, identityOrder,
                    codeLenTable);
            for (int i = 0; i < litLens.length; ++i) {
                litLens[i] = 0;
            }
            for (int i = 0; i < distLens.length; ++i) {
                distLens[i] = 0;
            }
            // lengths for the two alphabets
            int i = 0, currentLen = 0;
            while (i < hlit + hdist) {
                if (bitBuffer[1] < 15) {
                    refillBits();
                }
                int value = DeflateTables.decodeSymbol(bitBuffer, codeLenTable);
                int repeat;
                // Symbols 0-15 set a length directly. 16 repeats the previous length 3-6 times (0
                // if none came before), and 17 and 18 write zeros 3-10 and 11-138 times; e.g. 18
                // with extra bits 5 writes 16 zeros. A run may cross from literal/length lengths
                // into distance lengths.
                if (value < 16) {
                    currentLen = value;
                    repeat = 1;
                } else if (value == 16) {
                    repeat = readBits(2) + 3;
                } else if (value == 17) {
                    currentLen = 0;
                    repeat = readBits(3) + 3;
                } else if (value == 18) {
                    currentLen = 0;
                    repeat = readBits(7) + 11;
                } else {
                    throw new IOException();
                }
                // A run that would go past hlit + hdist would overflow the two length arrays, so
                // it is rejected.
                if (i + repeat > hlit + hdist) {
                    throw new IOException();
                }
                for (int j = 0; j < repeat; ++j, ++i) {
                    if (i < hlit) {
                        litLens[i] = (byte) currentLen;
                    } else {
                        distLens[i - hlit] = (byte) currentLen;
                    }
                }
            }
            // Each alphabet's lengths pass through assignCodes, reverseCodes and buildTable to
            // build the table that decodeSymbol reads; the value arrays map entries to symbol
            // numbers.
            DeflateTables.assignCodes(litLenCodes, litLens);
            for (int j = 0; j < litLenValues.length; ++j) {
                litLenValues[j] = j;
            }
            DeflateTables.reverseCodes(litLenCodes, litLens);
            DeflateTables.buildTable(litLenCodes, litLens, litLenValues, litLenTable);
            for (int j = 0; j < distValues.length; ++j) {
                distValues[j] = j;
            }
            DeflateTables.assignCodes(distCodes, distLens);
            DeflateTables.reverseCodes(distCodes, distLens);
            DeflateTables.buildTable(distCodes, distLens, distValues, distTable);
        } else {
            // Uncompressed block
            readBits(bitBuffer[1] & 7); // align to byte
            storedLeft = readBits(8) | (readBits(8) << 8);
            if (bitBuffer[1] < 15) {
                refillBits();
            }
            // LEN plus its one's complement NLEN must give 0xFFFF
            if (storedLeft + (readBits(8) | (readBits(8) << 8)) != 0xFFFF) {
                throw new IOException();
            }
            // Bytes already pulled into the bit buffer belong to the stored data, so they are
            // drained here one at a time; decodeBlock then reads the rest directly from source.
            while (bitBuffer[1] != 0 && storedLeft > 0) {
                int c = readBits(8);
                window[windowPos] = (byte) c;
                windowPos = (windowPos + 1) & 0x7FFF;
                outBuf[writePos] = (byte) c;
                writePos++;
                storedLeft--;
            }
        }
        state = 1;
    }

    /**
     * Counterpart of copyFromWindow: writes len bytes of outBuf into the window at wPos, wrapping
     * to index 0 past the end.
     */
    private void copyToWindow(int wPos, int len, byte[] outBuf, int outPos) {
        if (wPos + len < window.length) {
            System.arraycopy(outBuf, outPos, window, wPos, len);

        } else {
            System.arraycopy(outBuf, outPos, window, wPos,
                    window.length - wPos);
            System.arraycopy(outBuf, window.length - wPos + outPos, window, 0, len
                    - (window.length - wPos));
        }
    }

    /**
     * Asks for at most 7 - count/8 bytes so that the 64-bit buffer cannot overflow: with 3 bits
     * buffered it reads up to 7 bytes (59 bits), and with 14 bits up to 6 bytes (62 bits). Each
     * new byte is placed just above the valid bits.
     */
    private void refillBits() throws IOException {
        while (!inputEof && bitBuffer[1] < 15) { // a source may give fewer bytes than asked
            int n = source.read(inBuf, 0, (int) (8 - 1 - bitBuffer[1] / 8));
            if (n == -1) {
                inputEof = true;
            }
            for (int i = 0; i < n; ++i) {
                // Clears the eight bit slots at the fill position before the byte is ORed in.
                bitBuffer[0] &= ~(255L << ((int) bitBuffer[1]));
                bitBuffer[0] |= (inBuf[i] & 0xFFL) << ((int) bitBuffer[1]);
                bitBuffer[1] += 8;
            }
        }
    }

    @Override
    public final int available() throws IOException {
        // Decodes more while fewer than 1024 bytes (1324 minus OUT_OVERFLOW) are waiting, so this
        // call can throw IOException just as read can.
        if (writePos - readPos < outBuf.length - OUT_OVERFLOW) {
            decodeBlock();
        }
        return writePos - readPos;
    }

    @Override
    public final void close() throws IOException {
        // Closes source and drops every buffer; the stream cannot be used afterwards.
        source.close();
        bitBuffer = null;
        litLenTable = null;
        distTable = null;
        window = null;
        outBuf = null;
        inBuf = null;
    }

    @Override
    public final int read() throws IOException {
        int data = -1;

        // Decodes only when outBuf is empty; if decoding adds nothing, -1 signals the end.
        if (writePos - readPos == 0) {
            decodeBlock();
        }
        if (writePos - readPos != 0) {
            data = outBuf[readPos++] & 0xff;
        }
        return data;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        }
        if (byteOffset < 0 || byteOffset > buffer.length || byteCount < 0
                || byteOffset + byteCount > buffer.length
                || byteOffset + byteCount < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (byteCount == 0) {
            return 0;
        }
        // The first byte is read outside the try, so an error there reaches the caller; later
        // errors end the call early with the bytes copied so far.
        int c = read();
        if (c == -1) {
            return -1;
        }
        int copiedBytes = 0;
        buffer[byteOffset + copiedBytes++] = (byte) c;
        try {
            while (copiedBytes < byteCount && ((c = read()) != -1)) {
                buffer[byteOffset + copiedBytes] = (byte) c;
                copiedBytes++;
            }
        } catch (IOException ex) {
            state = 3; // the next read throws it again
        }
        return copiedBytes;
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        long skipped = byteCount;
        // Skips by reading one byte at a time and returns how many were skipped, which is fewer
        // than asked at the end of the data; zero or negative counts skip nothing.
        while (skipped > 0 && read() >= 0) {
            skipped--;
        }
        return byteCount - skipped;
    }
}
