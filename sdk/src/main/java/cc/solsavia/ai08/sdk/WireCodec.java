/*
 * Builds command frames for several device model families and converts between bytes and hex text.
 * encode uses the model string to pick the payload limit, the order of the length and command
 * bytes, and whether a two-byte CRC is appended. crc, fromHex and hex are stateless helpers.
 */
package cc.solsavia.ai08.sdk;

import java.util.Locale;

public final class WireCodec {
    private WireCodec() {}

    public static byte[] encode(String model, byte[] header, int command, byte[] payload) {
        // The limits keep the length byte within 0..255, since LXW stores length+3 and LX stores
        // length+1.
        int maxPayload = model.equals("LXW") ? 252 : model.equals("LX") ? 254 : 255;
        if (payload.length > maxPayload || command < 0 || command > 255)
            throw new IllegalArgumentException("Command or payload exceeds its wire field");
        // AiShi command 0xF3 is always a four-byte frame: two header bytes, the command, then the
        // first payload byte or 0.
        if (model.equals("AiShi") && (command & 0xff) == 0xf3)
            return new byte[]{header[0], header[1], (byte) command, payload.length == 0 ? 0 : payload[0]};
        boolean crc = model.equals("HeXlx") || model.equals("Zebra") || model.equals("Remax") || model.equals("LXW");
        byte[] body = new byte[header.length + 2 + payload.length + (crc ? 2 : 0)];
        System.arraycopy(header, 0, body, 0, header.length);
        if (model.equals("LX") || model.equals("LXW")) {
            // LX and LXW put the length before the command; for example, LXW with a 4-byte payload
            // writes 7.
            body[header.length] = (byte) (payload.length + (model.equals("LXW") ? 3 : 1));
            body[header.length + 1] = (byte) command;
        } else {
            body[header.length] = (byte) command;
            body[header.length + 1] = (byte) payload.length;
        }
        System.arraycopy(payload, 0, body, header.length + 2, payload.length);
        if (crc) {
            // The CRC covers every byte before the two trailing slots and is stored high byte
            // first.
            int value = crc(body, body.length - 2);
            body[body.length - 2] = (byte) (value >>> 8);
            body[body.length - 1] = (byte) value;
        }
        return body;
    }

    public static int crc(byte[] input, int length) {
        // Starts at 0 and shifts right once per bit, XORing 0xA001 when the low bit was 1.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= input[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) crc = (crc >>> 1) ^ (((crc & 1) != 0) ? 0xa001 : 0);
        }
        return crc & 0xffff;
    }

    public static byte[] fromHex(String value) {
        // Whitespace is dropped first, so "0A 1b" gives {0x0A, 0x1B}.
        String normalized = value.replaceAll("\\s+", "");
        if ((normalized.length() & 1) != 0) throw new IllegalArgumentException("Odd hex length");
        byte[] output = new byte[normalized.length() / 2];
        for (int i = 0; i < output.length; i++) output[i] = (byte) Integer.parseInt(normalized.substring(i * 2, i * 2 + 2), 16);
        return output;
    }

    public static String hex(byte[] input) {
        StringBuilder out = new StringBuilder(input.length * 2);
        // Locale.ROOT keeps the uppercase digits the same on every device locale.
        for (byte b : input) out.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return out.toString();
    }
}
