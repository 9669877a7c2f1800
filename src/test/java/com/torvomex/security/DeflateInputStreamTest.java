/*
 * Checks DeflateInputStream against gzip data made by java.util.zip: stored, fixed and dynamic
 * blocks, a source that yields one byte per read, available, header fields skipped by their flags,
 * and rejection of a bad header, a wrong CRC, a cut stream and an invalid code. The helpers gzip a
 * byte array at a chosen level and inflate it by reading the whole stream.
 */
package com.torvomex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class DeflateInputStreamTest {
    /**
     * At 20 bytes, the test expects the default level to write this as a block of fixed codes.
     */
    private static final byte[] SHORT = "gun rider, gun rider".getBytes(StandardCharsets.UTF_8);
    /** A gzip member header with no flags set. */
    private static final byte[] HEADER = {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, 0};

    /** 100 000 bytes: more than one stored block, and a window that wraps. */
    private static byte[] sample() {
        // A fixed seed makes every run produce the same bytes, so the expected block types hold.
        Random random = new Random(1);
        byte[] data = new byte[100_000];
        // Indexes below 64 and multiples of 7 are random, the rest copy 50 plus i % 13 bytes back;
        // for i = 64, 64 % 13 is 12, so it copies data[2], and the copies give the compressor
        // matches to find.
        for (int i = 0; i < data.length; ++i) {
            // a random byte now and then, the others copied from 50 to 62 bytes back
            data[i] = (byte) (i % 7 == 0 || i < 64 ? random.nextInt(256) : data[i - 50 - i % 13]);
        }
        return data;
    }

    private static byte[] gzip(byte[] data, int level) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // def is GZIPOutputStream's protected Deflater; the initializer sets its level before any
        // write, so the first block already uses it.
        try (GZIPOutputStream gz = new GZIPOutputStream(out) {{ def.setLevel(level); }}) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] gz) throws IOException {
        try (InputStream in = new DeflateInputStream(new ByteArrayInputStream(gz))) {
            return in.readAllBytes();
        }
    }

    private static void assertInflates(byte[] data, int level, int blockType) throws IOException {
        byte[] gz = gzip(data, level);
        // GZIPOutputStream writes a 10-byte header with no flags, so byte 10 opens the first
        // block; bit 0 is BFINAL and bits 1 and 2 are BTYPE, read lowest first.
        assertEquals("first block's type", blockType, (gz[10] >> 1) & 3);
        assertArrayEquals(data, inflate(gz));
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws IOException {
        // A stored block holds at most 65535 bytes, so 100 000 bytes need at least two.
        assertInflates(sample(), Deflater.NO_COMPRESSION, 0);
        assertInflates(SHORT, Deflater.DEFAULT_COMPRESSION, 1);
        assertInflates(sample(), Deflater.BEST_SPEED, 2);
    }

    @Test
    public void inflatesFromASourceThatGivesAByteARead() throws IOException {
        byte[] data = sample();
        InputStream source = new ByteArrayInputStream(gzip(data, Deflater.DEFAULT_COMPRESSION)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read returns at most one byte, so the inflater must keep its bit buffer and
                // block state across many refills.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(data, new DeflateInputStream(source).readAllBytes());
    }

    @Test
    public void availableLeavesTheRestToRead() throws IOException {
        try (InputStream in = new DeflateInputStream(new ByteArrayInputStream(gzip(SHORT, Deflater.DEFAULT_COMPRESSION)))) {
            assertEquals('g', in.read());
            // 19 decoded bytes are left after the first read, and available must count all of
            // them.
            assertEquals(SHORT.length - 1, in.available());
            assertArrayEquals(Arrays.copyOfRange(SHORT, 1, SHORT.length), in.readAllBytes());
        }
    }

    @Test
    public void skipsTheHeaderFieldsThatItsFlagsAnnounce() throws IOException {
        ByteArrayOutputStream member = new ByteArrayOutputStream();
        // FHCRC | FEXTRA | FNAME | FCOMMENT, MTIME, XFL, OS, then XLEN 3 and its bytes
        member.write(new byte[] {0x1f, (byte) 0x8b, 8, 0x1e, 1, 2, 3, 4, 0, 3, 3, 0, 7, 8, 9});
        member.write("name\0comment\0".getBytes(StandardCharsets.US_ASCII));
        member.write(new byte[] {0x12, 0x34}); // header CRC16
        // nowrap gives raw deflate data without a zlib header, which is what a gzip body holds.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(SHORT);
        deflater.finish();
        byte[] body = new byte[256];
        // deflate returns the count of bytes it wrote, and the 256-byte buffer holds the whole
        // body of SHORT.
        member.write(body, 0, deflater.deflate(body));
        CRC32 crc = new CRC32();
        crc.update(SHORT);
        // The trailer is the CRC32 and then the length, each four bytes with the lowest byte
        // first.
        for (long v : new long[] {crc.getValue(), SHORT.length}) {
            for (int i = 0; i < 32; i += 8) {
                member.write((int) (v >>> i));
            }
        }
        assertArrayEquals(SHORT, inflate(member.toByteArray()));
    }

    @Test
    public void rejectsABadHeaderAndAWrongCrc() throws IOException {
        byte[] badMagic = gzip(SHORT, Deflater.DEFAULT_COMPRESSION);
        badMagic[1] = (byte) 0x8c;
        assertThrows(IOException.class, () -> inflate(badMagic));
        // The header ends after its flag byte, so reading the six following bytes hits the end of
        // the input.
        assertThrows(IOException.class, () -> inflate(new byte[] {0x1f, (byte) 0x8b, 8, 0}));
        byte[] badCrc = gzip(sample(), Deflater.DEFAULT_COMPRESSION);
        // gz.length - 8 is the CRC's lowest byte; a single flipped bit must fail the check made
        // after all the data is inflated.
        badCrc[badCrc.length - 8] ^= 1;
        assertThrows(IOException.class, () -> inflate(badCrc));
    }

    @Test
    public void rejectsACutStream() throws IOException {
        byte[] gz = gzip(sample(), Deflater.BEST_SPEED);
        // Cut halfway, inside a block.
        assertThrows(IOException.class, () -> inflate(Arrays.copyOf(gz, gz.length / 2)));
        // the length's last byte, 0 below 16 MiB
        assertThrows(IOException.class, () -> inflate(Arrays.copyOf(gz, gz.length - 1)));
        // a flushed block, with no final block and no trailer after it
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(SHORT);
        byte[] cut = Arrays.copyOf(HEADER, 256);
        // SYNC_FLUSH ends with an empty stored block that is not final, and n counts the bytes
        // written from offset 10.
        int n = deflater.deflate(cut, 10, cut.length - 10, Deflater.SYNC_FLUSH);
        assertThrows(IOException.class, () -> inflate(Arrays.copyOf(cut, 10 + n)));
    }

    @Test
    public void stopsAtTheFirstBadCode() throws IOException {
        // a final block of fixed codes: 1100 'a', a copy with distance code 30, which no stream
        // may use, 10 'X' and the end of the block
        StringBuilder bits = new StringBuilder("110" + "10010001".repeat(1100) + "0000001" + "11110");
        // Header bits go lowest first: 1 is BFINAL and 1, 0 make BTYPE 1; each code is then
        // written most significant bit first, so 'a' (97) is 0x30 + 97 = 10010001, 0000001 is
        // length code 257 and 0000000 ends the block.
        bits.append("10001000".repeat(10)).append("0000000");
        // Room for the bits rounded up, plus 8 zero bytes for a trailer that decoding never
        // reaches.
        byte[] gz = Arrays.copyOf(HEADER, 10 + bits.length() / 8 + 1 + 8);
        for (int i = 0; i < bits.length(); ++i) {
            // Bit i goes into bit i % 8 of its byte, the order in which deflate packs bits.
            gz[10 + i / 8] |= (bits.charAt(i) - '0') << (i % 8);
        }
        InputStream in = new DeflateInputStream(new ByteArrayInputStream(gz));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The error comes on the read that reaches distance code 30.
        assertThrows(IOException.class, () -> {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        });
        // Every byte decoded before the bad code was still handed out by earlier reads.
        assertEquals("a".repeat(1100), out.toString(StandardCharsets.US_ASCII));
    }
}
