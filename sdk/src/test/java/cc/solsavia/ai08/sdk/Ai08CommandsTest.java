/*
 * Unit tests that pin the command encoding: the service and descriptor UUIDs, the four-byte host
 * frame of header, command and payload length, the one-byte year in the time payload, and the
 * file-read payload of name plus offset.
 */
package cc.solsavia.ai08.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class Ai08CommandsTest {
    @Test public void uuidsUseTheBluetoothBaseUuid() {
        assertEquals("0000d0d0-0000-1000-8000-00805f9b34fb", Ai08Commands.SERVICE.toString());
        assertEquals("00002902-0000-1000-8000-00805f9b34fb", Ai08Commands.CCCD.toString());
    }

    @Test public void framesCarryTheHostHeader() {
        // Each frame is a fixed two-byte header, the command byte and a length byte equal to the
        // payload size, then the payload.
        assertArrayEquals(WireCodec.fromHex("CAAC 02 00"), Ai08Commands.frame(Ai08Commands.GET_FILE_LIST, new byte[0]));
        assertArrayEquals(WireCodec.fromHex("CAAC F3 00"), Ai08Commands.frame(Ai08Commands.WIFI_SWITCH, new byte[0]));
        // March gives month byte 03 because Calendar months start at zero, and the year byte 0x18
        // is 24, counted from 2000.
        assertArrayEquals(WireCodec.fromHex("CAAC 03 06 180305060708"),
                Ai08Commands.frame(Ai08Commands.SET_TIME, Ai08Commands.timePayload(new GregorianCalendar(2024, Calendar.MARCH, 5, 6, 7, 8))));
    }

    @Test public void timePayloadYearMustFitOneByte() {
        // The year is stored as year minus 2000, so 2255 is the last year that fits and 1999 and
        // 2256 are rejected.
        assertEquals((byte) 255, Ai08Commands.timePayload(new GregorianCalendar(2255, Calendar.JANUARY, 1))[0]);
        assertThrows(IllegalArgumentException.class, () -> Ai08Commands.timePayload(new GregorianCalendar(1999, Calendar.DECEMBER, 31)));
        assertThrows(IllegalArgumentException.class, () -> Ai08Commands.timePayload(new GregorianCalendar(2256, Calendar.JANUARY, 1)));
    }

    @Test public void bleFilePayloadIsNameThenBigEndianOffset() {
        XinWuProtocol.Recording recording = new XinWuProtocol.Recording("20240305060708", 10, 1, 0);
        // The 14 ASCII bytes of the name come first, so the offset starts at index 14 and is
        // written most significant byte first.
        assertArrayEquals(WireCodec.fromHex("3230323430333035303630373038 01020304"), Ai08Commands.bleFilePayload(recording, 0x01020304L));
        assertEquals((byte) 0xFF, Ai08Commands.bleFilePayload(recording, 0xFFFF_FFFFL)[14]);
        assertThrows(IllegalArgumentException.class, () -> Ai08Commands.bleFilePayload(recording, -1));
        // Offsets must fit in an unsigned 32-bit value: -1 and 2^32 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Ai08Commands.bleFilePayload(recording, 0x1_0000_0000L));
    }
}
