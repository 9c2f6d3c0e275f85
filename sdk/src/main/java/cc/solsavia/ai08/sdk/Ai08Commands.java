package cc.solsavia.ai08.sdk;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/** Command identifiers and GATT UUIDs for the AI08 BLE service. */
public final class Ai08Commands {
    /** Custom service. */
    public static final UUID SERVICE = uuid(0xD0D0);
    /** Client-to-AI08 write endpoint (write and/or write-without-response). */
    public static final UUID WRITE = uuid(0xD0D1);
    /** AI08-to-client audio stream. */
    public static final UUID AUDIO = uuid(0xD0D2);
    /** Control-response notification endpoint. */
    public static final UUID CONTROL = uuid(0xD0D3);
    /** BLE file-data stream. */
    public static final UUID FILE_DATA = uuid(0xD0D4);
    /** Notification CCCD descriptor. */
    public static final UUID CCCD = uuid(0x2902);

    public static final int GET_DEVICE_INFO = 0x01;
    public static final int GET_FILE_LIST = 0x02;
    public static final int SET_TIME = 0x03;
    public static final int START_RECORDING = 0x04;
    public static final int STOP_RECORDING = 0x05;
    public static final int PAUSE_RECORDING = 0x06;
    public static final int RESUME_RECORDING = 0x07;
    public static final int START_FILE_DATA = 0x08;
    public static final int STOP_FILE_DATA = 0x09;
    public static final int GET_RECORD_INFO = 0x0D;
    public static final int SET_PHONE_TYPE = 0x10;
    /** Device-status notification. */
    public static final int NOTIFY_DEVICE_STATUS = 0x44;
    public static final int TRANSFER_INDEX = 0x45;
    /** Identity query. */
    public static final int GET_IDENTITY = 0x52;
    public static final int WIFI_SWITCH = 0xF3;

    private Ai08Commands() {}

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format(Locale.ROOT,
                "0000%04X-0000-1000-8000-00805F9B34FB", shortId));
    }

    /** Builds any command from its unsigned Type byte. */
    public static byte[] frame(int command, @NonNull byte[] payload) {
        return WireCodec.encode("AiShi", new byte[]{(byte) 0xCA, (byte) 0xAC}, command, payload);
    }

    /** Encodes year-2000, month, day, hour, minute and second. */
    public static byte[] timePayload(@NonNull Calendar time) {
        int year = time.get(Calendar.YEAR) - 2000;
        if (year < 0 || year > 255) throw new IllegalArgumentException("Year is outside the wire field");
        return new byte[]{(byte) year, (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE), (byte) time.get(Calendar.SECOND)};
    }

    /** Builds the 18-byte BLE file-start payload: NUL-padded name with a big-endian offset in bytes 14..17. */
    public static byte[] bleFilePayload(@NonNull XinWuProtocol.Recording recording, long byteOffset) {
        if (byteOffset < 0 || byteOffset > 0xffff_ffffL) throw new IllegalArgumentException("Offset must fit uint32");
        byte[] payload = Arrays.copyOf(recording.name.getBytes(StandardCharsets.US_ASCII), 18);
        payload[14] = (byte) (byteOffset >>> 24);
        payload[15] = (byte) (byteOffset >>> 16);
        payload[16] = (byte) (byteOffset >>> 8);
        payload[17] = (byte) byteOffset;
        return payload;
    }
}
