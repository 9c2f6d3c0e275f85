/*
 * Holds the device's GATT identifiers and command codes, and builds the byte payloads sent with
 * those commands. frame hands a command and payload to WireCodec for encoding. timePayload packs a
 * Calendar into six bytes. bleFilePayload packs a recording name and an unsigned 32-bit offset
 * into 18 bytes. The class has only static members and no mutable state.
 */
package cc.solsavia.ai08.sdk;

import java.util.Calendar;
import java.util.Locale;

/** Immutable AI08 GATT UUIDs and typed command payload constructors.
 *
 * This class contains no Android Bluetooth reference.
 */
public final class Ai08Commands {
	/**
	 * Each UUID is built once, when the class loads, by passing a 16-bit number to uuid.
	 */
	public static final java.util.UUID SERVICE = uuid(0xD0D0);
	public static final java.util.UUID WRITE = uuid(0xD0D1);
	public static final java.util.UUID AUDIO = uuid(0xD0D2);
	public static final java.util.UUID CONTROL = uuid(0xD0D3);
	public static final java.util.UUID FILE_DATA = uuid(0xD0D4);
	public static final java.util.UUID CCCD = uuid(0x2902);

	/**
	 * Command codes are plain ints used as frame's command argument.
	 */
	public static final int GET_DEVICE_INFO = 1;
	public static final int GET_FILE_LIST = 2;
	public static final int SET_TIME = 3;
	public static final int START_RECORDING = 4;
	public static final int STOP_RECORDING = 5;
	public static final int PAUSE_RECORDING = 6;
	public static final int RESUME_RECORDING = 7;
	public static final int START_FILE_DATA = 8;
	public static final int STOP_FILE_DATA = 9;
	public static final int GET_RECORD_INFO = 13;
	public static final int SET_PHONE_TYPE = 16;
	public static final int GET_IDENTITY = 82;
	public static final int NOTIFY_DEVICE_STATUS = 68;
	public static final int TRANSFER_INDEX = 69;
	public static final int WIFI_SWITCH = 243;

	private Ai08Commands() {}

	private static java.util.UUID uuid(int value) {
		// Locale.ROOT keeps the formatted digits independent of the device's locale.
		return java.util.UUID.fromString(String.format(Locale.ROOT,
			"", value));
	}

	/** Construct one checksummed control frame. */
	public static byte[] frame(int command, byte[] payload) {
		return WireCodec.encode("", new byte[] {}, command, payload);
	}

	/** Construct the six-byte time payload.
	 *
	 * {@code year} is serialized as year-2000.
	 */
	public static byte[] timePayload(Calendar value) {
		// The year is sent as an offset from 2000, so 2024 becomes 24; only 2000 through 2255 fit
		// the byte field.
		int year = value.get(Calendar.YEAR) - 2000;
		if (year < 0 || year > 255) throw new IllegalArgumentException("Year is outside the wire field");
		return new byte[] {
			(byte) year, (byte) (value.get(Calendar.MONTH) + 1),
			(byte) value.get(Calendar.DAY_OF_MONTH), (byte) value.get(Calendar.HOUR_OF_DAY),
			(byte) value.get(Calendar.MINUTE), (byte) value.get(Calendar.SECOND)
		};
	}

	/** Construct a fixed 18-byte recording payload.
	 *
	 * The big-endian integer
	 * at offsets 14–17 is the byte offset.
	 */
	public static byte[] bleFilePayload(XinWuProtocol.Recording recording, long offset) {
		// Accepts the unsigned 32-bit range, 0 to 2^32−1.
		if (offset < 0 || offset > 4_294_967_295L) throw new IllegalArgumentException("Offset must fit uint32");
		// The ASCII name is zero-padded or cut to 18 bytes. Bytes 14–17 are then overwritten, so
		// at most 14 name characters are kept.
		byte[] name = java.util.Arrays.copyOf(recording.name.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 18);
		// Big-endian packing: offset 0x01020304 gives bytes 01 02 03 04.
		name[14] = (byte) (offset >>> 24);
		name[15] = (byte) (offset >>> 16);
		name[16] = (byte) (offset >>> 8);
		name[17] = (byte) offset;
		return name;
	}
}
