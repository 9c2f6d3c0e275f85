/*
 * Unit tests for the frame codec shared across device models: the CRC, how each model family lays
 * out its length and command bytes, the size limits of those one-byte fields, and the hex helpers
 * the client uses for logging. Frames are built with a two-byte header and a four-byte payload,
 * and the families are checked by their first eight bytes plus the trailing CRC.
 */
package cc.solsavia.ai08.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class WireCodecTest {
    private static final byte[] HEADER = {(byte) 0xAA, 0x55};
    private static final byte[] PAYLOAD = {1, 2, 3, 4};

    @Test public void crcIsCrc16WithA001StartingAtZero() {
        assertEquals(0xBB3D, WireCodec.crc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        // With a zero start and the reflected polynomial 0xA001, byte 0x80 shifts out seven zero
        // bits and then a one bit, leaving exactly the polynomial.
        assertEquals(0xA001, WireCodec.crc(new byte[]{(byte) 0x80, 0x00}, 1));
    }

    @Test public void lengthComesBeforeCommandForLxAndLxw() {
        // In these two families the length byte precedes the command: without a CRC it is payload
        // plus one (4 + 1 = 5), with a CRC payload plus three (4 + 3 = 7).
        assertArrayEquals(WireCodec.fromHex("AA55 05 10 01020304"), WireCodec.encode("LX", HEADER, 0x10, PAYLOAD));
        byte[] lxw = WireCodec.encode("LXW", HEADER, 0x10, PAYLOAD);
        assertArrayEquals(WireCodec.fromHex("AA55 07 10 01020304"), Arrays.copyOf(lxw, 8));
        assertCrcHighFirst(lxw);
    }

    @Test public void crcFamiliesPutCommandFirstAndAppendTheCrc() {
        for (String model : new String[]{"HeXlx", "Zebra", "Remax"}) {
            byte[] frame = WireCodec.encode(model, HEADER, 0x10, PAYLOAD);
            // In the CRC families the command comes first, the length byte is the bare payload
            // size, and a two-byte CRC follows the payload.
            assertArrayEquals(model, WireCodec.fromHex("AA55 10 04 01020304"), Arrays.copyOf(frame, 8));
            assertCrcHighFirst(frame);
        }
    }

    @Test public void otherModelsHaveNoCrc() {
        assertArrayEquals(WireCodec.fromHex("AA55 10 04 01020304"), WireCodec.encode("AiShi", HEADER, 0x10, PAYLOAD));
        assertArrayEquals(WireCodec.fromHex("AA55 FF 00"), WireCodec.encode("Other", HEADER, 0xFF, new byte[0]));
    }

    @Test public void aiShiF3IsAlwaysFourBytes() {
        assertArrayEquals(WireCodec.fromHex("AA55 F3 00"), WireCodec.encode("AiShi", HEADER, 0xF3, new byte[0]));
        // For this model and command the frame stays four bytes whatever the payload: the last
        // byte is 01 when a payload is given, not its length.
        assertArrayEquals(WireCodec.fromHex("AA55 F3 01"), WireCodec.encode("AiShi", HEADER, 0xF3, PAYLOAD));
    }

    @Test public void payloadAndCommandMustFitTheirFields() {
        // The length byte caps payloads: 252 + 3 and 254 + 1 both give 255, one byte more throws;
        // other families cap the payload itself at 255 and the command at 0..255.
        assertEquals((byte) 255, WireCodec.encode("LXW", HEADER, 1, new byte[252])[2]);
        assertEquals((byte) 255, WireCodec.encode("LX", HEADER, 1, new byte[254])[2]);
        assertThrows(IllegalArgumentException.class, () -> WireCodec.encode("LXW", HEADER, 1, new byte[253]));
        assertThrows(IllegalArgumentException.class, () -> WireCodec.encode("LX", HEADER, 1, new byte[255]));
        assertThrows(IllegalArgumentException.class, () -> WireCodec.encode("Zebra", HEADER, 1, new byte[256]));
        assertThrows(IllegalArgumentException.class, () -> WireCodec.encode("Zebra", HEADER, -1, PAYLOAD));
        assertThrows(IllegalArgumentException.class, () -> WireCodec.encode("Zebra", HEADER, 256, PAYLOAD));
    }

    @Test public void hexRoundTripsAndSkipsWhitespace() {
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, WireCodec.fromHex(" 0a 1B\n ff"));
        assertEquals("0A1BFF", WireCodec.hex(new byte[]{0x0A, 0x1B, (byte) 0xFF}));
        // Whitespace and letter case are ignored on input, output is uppercase with no separators,
        // and an odd digit count throws.
        assertThrows(IllegalArgumentException.class, () -> WireCodec.fromHex("0A1"));
    }

    private static void assertCrcHighFirst(byte[] frame) {
        // The CRC covers everything before the last two bytes and is stored high byte first.
        int crc = WireCodec.crc(frame, frame.length - 2);
        assertEquals((byte) (crc >>> 8), frame[frame.length - 2]);
        assertEquals((byte) crc, frame[frame.length - 1]);
    }
}
