/*
 * Tests how XinWuProtocol reads device-to-host frames (AC CA, a command byte, a length byte, the
 * payload) and builds host-to-device frames (CA AC). It also tests how it streams one file body
 * between start and end control frames. Every frame is written as hex for WireCodec.fromHex, and
 * the spaces only group fields, as the parse at 47 shows. The helpers at the bottom wrap hex as a
 * ControlFrame, join hex pieces into one input stream, or run receiveFile with no listener.
 */
package cc.solsavia.ai08.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XinWuProtocolTest {
    /**
     * A transfer-index echo: command 0x45 with an 8-byte payload, which receiveFile must skip
     * before the start frame.
     */
    private static final String ECHO = "ACCA 45 08 00000001 00000001";
    /**
     * START and END are both command 0x08 with one state byte: 0 lets the body begin and 2 closes
     * it.
     */
    private static final String START = "ACCA 08 01 00";
    private static final String END = "ACCA 08 01 02";

    @Test public void directoryEntryIsParsed() throws IOException {
        XinWuProtocol.Recording recording = XinWuProtocol.recording(control(
                "ACCA 02 18 00 3230323430333035303630373038 00000400 0000003C 01"));
        assertEquals("20240305060708", recording.name);
        assertEquals(1024, recording.size);
        assertEquals(60, recording.seconds);
        assertEquals(1, recording.type);
    }

    @Test public void badDirectoryEntriesAreRejected() {
        // A 1-byte payload and a wrong command (03) both give IOException, but a bad final name
        // byte gives IllegalArgumentException instead.
        assertThrows(IOException.class, () -> XinWuProtocol.recording(control("ACCA 02 01 02")));
        assertThrows(IOException.class, () -> XinWuProtocol.recording(control(
                "ACCA 03 18 00 3230323430333035303630373038 00000400 0000003C 01")));
        assertThrows(IllegalArgumentException.class, () -> XinWuProtocol.recording(control(
                "ACCA 02 18 00 3230323430333035303630373041 00000400 0000003C 01")));
    }

    @Test public void credentialsAreSsidCommaPassword() throws IOException {
        // The length 0x0B = 11 counts 4 SSID bytes, the comma, 5 password bytes and a trailing
        // zero. The split happens at the first comma only, so "pa,ss" keeps its own comma and
        // loses the zero.
        assertArrayEquals(new String[]{"AI08", "pa,ss"}, XinWuProtocol.credentials(control("ACCA F3 0B 41493038 2C 70612C7373 00")));
        // The frame is rejected for the wrong command (02), for no comma at all and for an empty
        // SSID before the comma.
        assertThrows(IOException.class, () -> XinWuProtocol.credentials(control("ACCA 02 06 41492C707373")));
        assertThrows(IOException.class, () -> XinWuProtocol.credentials(control("ACCA F3 04 41493038")));
        assertThrows(IOException.class, () -> XinWuProtocol.credentials(control("ACCA F3 04 2C707373")));
    }

    @Test public void controlFrameChecksHeaderAndLength() throws IOException {
        XinWuProtocol.ControlFrame frame = control("ACCA F3 02 0102");
        assertEquals(0xF3, frame.command);
        assertArrayEquals(new byte[]{1, 2}, frame.payload);
        // This checks a reversed header, a declared length of 2 with one byte present, and a frame
        // shorter than its 4-byte header.
        assertThrows(IOException.class, () -> control("CAAC 02 00"));
        assertThrows(IOException.class, () -> control("ACCA 02 02 01"));
        assertThrows(IOException.class, () -> control("ACCA 02"));
    }

    @Test public void transferIndexAndStartFileFrames() {
        // The two arguments go out as big-endian 4-byte words, and startFile sends 14 ASCII bytes
        // with length 0x0E.
        assertArrayEquals(WireCodec.fromHex("CAAC 45 08 00000002 00000003"), XinWuProtocol.transferIndex(2, 3));
        assertArrayEquals(WireCodec.fromHex("CAAC 08 0E 3230323430333035303630373038"), XinWuProtocol.startFile("20240305060708"));
        // A first argument of 0, or one above the second, is refused, as is a 13-character name.
        assertThrows(IllegalArgumentException.class, () -> XinWuProtocol.transferIndex(0, 1));
        assertThrows(IllegalArgumentException.class, () -> XinWuProtocol.transferIndex(2, 1));
        assertThrows(IllegalArgumentException.class, () -> XinWuProtocol.startFile("2024030506070"));
    }

    @Test public void receiveFileSkipsEchoesAndCopiesTheData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Long> progress = new ArrayList<>();
        List<Integer> controls = new ArrayList<>();
        long received = XinWuProtocol.receiveFile(stream(ECHO, START, "0102030405", END), out, 5, new XinWuProtocol.Progress() {
            @Override public void control(int command, byte[] payload) { controls.add(command); }
            @Override public void update(long done, long total) { progress.add(done); }
        });
        assertEquals(5, received);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, out.toByteArray());
        // The echo and both 0x08 frames reach control(), and the last update reports the full 5 of
        // 5.
        assertEquals(List.of(0x45, 0x08, 0x08), controls);
        assertEquals(Long.valueOf(5), progress.get(progress.size() - 1));
    }

    @Test public void receiveFileStartStates() throws IOException {
        IOException refused = assertThrows(IOException.class, () -> receive(stream("ACCA 08 01 01"), 5));
        assertEquals("录音卡拒绝下载该文件，请刷新目录后重试", refused.getMessage());
        // An end state right at the start is accepted only when zero bytes are expected.
        assertEquals(0, receive(stream("ACCA 08 01 02"), 0));
        assertThrows(IOException.class, () -> receive(stream("ACCA 08 01 02"), 5));
        // A start payload of two bytes is rejected even though it is well-formed.
        assertThrows(IOException.class, () -> receive(stream("ACCA 08 02 0000"), 5));
        assertThrows(IllegalArgumentException.class, () -> receive(stream(START), -1));
    }

    @Test public void receiveFileFailsOnShortStreamOrWrongEnd() {
        // Three of five body bytes followed by end of stream gives EOFException, not a plain
        // IOException.
        assertThrows(EOFException.class, () -> receive(stream(START, "010203"), 5));
        assertThrows(IOException.class, () -> receive(stream(START, "0102030405", "ACCA 08 01 00"), 5));
        // A sixth body byte means the bytes after the fifth no longer start with AC CA, so the end
        // frame is not found.
        assertThrows(IOException.class, () -> receive(stream(START, "010203040506", END), 5));
    }

    private static long receive(ByteArrayInputStream in, long expected) throws IOException {
        // Passing null as the listener checks that receiveFile runs without progress reporting.
        return XinWuProtocol.receiveFile(in, new ByteArrayOutputStream(), expected, null);
    }

    private static XinWuProtocol.ControlFrame control(String hex) throws IOException {
        return new XinWuProtocol.ControlFrame(WireCodec.fromHex(hex));
    }

    private static ByteArrayInputStream stream(String... hex) {
        // The pieces are joined before decoding, so the frames arrive back to back with no
        // delimiter between them.
        return new ByteArrayInputStream(WireCodec.fromHex(String.join("", hex)));
    }
}
