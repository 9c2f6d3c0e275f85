package cc.solsavia.ai08.sdk;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class XinWuProtocol {
    public static final String DEFAULT_HOST = "192.168.10.1";
    public static final int DEFAULT_PORT = 22_000;
    private XinWuProtocol() {}
    public interface Progress { default void control(int command, byte[] payload) {} void update(long received, long total); }
    public static final class Recording { public final String name; public final long size; public final long seconds; public final int type;
        public Recording(String name, long size, long seconds, int type) { if (!name.matches("[0-9]{14}") || size < 0 || size > 0xffff_ffffL) throw new IllegalArgumentException("录音文件名或大小无效"); this.name = name; this.size = size; this.seconds = seconds; this.type = type; }
        @Override public String toString() { return name + "  ·  " + seconds + " 秒  ·  " + size + " 字节"; }
    }
    public static Recording recording(ControlFrame frame) throws IOException {
        if (frame.command != Ai08Commands.GET_FILE_LIST || frame.payload.length != 24) throw new IOException("未知的 XinWu 录音条目格式");
        return new Recording(new String(frame.payload, 1, 14, StandardCharsets.US_ASCII), u32(frame.payload, 15), u32(frame.payload, 19), frame.payload[23] & 0xff);
    }
    public static String[] credentials(ControlFrame frame) throws IOException {
        if ((frame.command & 0xff) != Ai08Commands.WIFI_SWITCH) throw new IOException("并非热点配置响应");
        String raw = new String(frame.payload, StandardCharsets.UTF_8).replace("\u0000", "");
        int comma = raw.indexOf(','); if (comma < 1) throw new IOException("尚未收到 SSID,密码 格式的热点配置");
        return new String[]{raw.substring(0, comma), raw.substring(comma + 1)};
    }

    public static final class ControlFrame { public final int command; public final byte[] payload;
        public ControlFrame(byte[] frame) throws IOException { if (frame.length < 4 || frame[0] != (byte) 0xac || frame[1] != (byte) 0xca || frame.length != ((frame[3] & 0xff) + 4)) throw new IOException("XinWu 控制帧头或长度不匹配"); command = frame[2] & 0xff; payload = Arrays.copyOfRange(frame, 4, frame.length); }
    }
    public static byte[] transferIndex(int first, int last) { if (first < 1 || last < first) throw new IllegalArgumentException("传输序号无效"); byte[] f = {(byte) 0xca, (byte) 0xac, Ai08Commands.TRANSFER_INDEX, 8, 0, 0, 0, 0, 0, 0, 0, 0}; put32(f, 4, first); put32(f, 8, last); return f; }
    public static byte[] startFile(String name) { if (!name.matches("[0-9]{14}")) throw new IllegalArgumentException("文件名必须是原始 14 位数字"); byte[] f = new byte[18]; f[0] = (byte) 0xca; f[1] = (byte) 0xac; f[2] = Ai08Commands.START_FILE_DATA; f[3] = 14; System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, f, 4, 14); return f; }

    public static long receiveFile(InputStream in, OutputStream out, long expected, Progress progress) throws IOException {
        if (expected < 0 || expected > 0xffff_ffffL) throw new IllegalArgumentException("文件大小无效");
        boolean started = false;
        /* Skip up to 16 negotiation echoes (0x45) while waiting for the start response (0x08). */
        for (int i = 0; i < 16 && !started; i++) {
            ControlFrame cf = readControl(in);
            if (progress != null) progress.control(cf.command, cf.payload);
            if (cf.command == Ai08Commands.TRANSFER_INDEX) continue;
            if (cf.command != Ai08Commands.START_FILE_DATA || (cf.payload.length != 1 && cf.payload.length != 5)) throw new IOException("未知的文件开始响应");
            int state = cf.payload[0] & 0xff;
            if (state == 1) throw new IOException("录音卡拒绝下载该文件，请刷新目录后重试");
            if (state == 2 && expected == 0) return 0;
            if (state != 0) throw new IOException("文件开始状态异常：" + state);
            started = true;
        }
        if (!started) throw new IOException("未收到文件开始响应");
        long received = 0; byte[] buffer = new byte[32_768];
        while (received < expected) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, expected - received));
            if (read < 0) throw new EOFException("录音数据不足：" + received + "/" + expected);
            if (read == 0) continue;
            out.write(buffer, 0, read);
            received += read;
            if (progress != null) progress.update(received, expected);
        }
        ControlFrame end = readControl(in);
        if (progress != null) progress.control(end.command, end.payload);
        if (end.command != Ai08Commands.START_FILE_DATA || end.payload.length != 1 || end.payload[0] != 2) throw new IOException("文件大小或结束响应不匹配，请导出日志；已保留 .part 数据");
        out.flush();
        return received;
    }

    private static long u32(byte[] p,int o){return ((long)(p[o]&255)<<24)|((long)(p[o+1]&255)<<16)|((long)(p[o+2]&255)<<8)|(p[o+3]&255);}
    private static void put32(byte[] p,int o,int v){p[o]=(byte)(v>>>24);p[o+1]=(byte)(v>>>16);p[o+2]=(byte)(v>>>8);p[o+3]=(byte)v;}
    private static byte[] readExactly(InputStream in, int size) throws IOException { byte[] output=new byte[size]; int position=0; while (position<size){int read=in.read(output,position,size-position); if(read<0)throw new EOFException("录音卡提前关闭连接，控制响应不完整"); if(read==0)continue; position+=read;} return output; }
    private static ControlFrame readControl(InputStream in) throws IOException { byte[] header=readExactly(in,4); if(header[0]!=(byte)0xac||header[1]!=(byte)0xca)throw new IOException("TCP 控制边界不匹配："+WireCodec.hex(header)); int length=header[3]&255; if(length>64)throw new IOException("TCP 控制响应长度异常："+length); byte[] frame=Arrays.copyOf(header,4+length); System.arraycopy(readExactly(in,length),0,frame,4,length); return new ControlFrame(frame); }
}
