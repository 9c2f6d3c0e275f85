/*
 * Stand-in for the AI08 recorder, a device that can't be had here: not the recorder's firmware,
 * only what the SDK and the sample app talk to. Over Robolectric's Bluetooth it advertises as
 * "AI08", offers service D0D0 and answers each frame written to D0D1 on D0D3; it plays the phone's
 * Wi-Fi joining the recorder's hotspot; and it serves the recorder's TCP file transfer on
 * 127.0.0.1 at a free port. Its recordings are the files of one folder, named by 14 digits and
 * ".aac"; its hotspot is the SSID and password it is given.
 */
package cc.solsavia.ai08.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import cc.solsavia.ai08.sdk.Ai08Commands;
import cc.solsavia.ai08.sdk.XinWuWifiClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class RecorderStandIn implements AutoCloseable {
    public static final String NAME = "AI08";
    /** Every frame the recorder was sent, over Bluetooth and TCP, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final Context phone;
    private final File folder;
    private final String ssid;
    private final String password;
    private final ServerSocket server;
    private final Set<ConnectivityManager.NetworkCallback> joined = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService service;
    private int mtu = 23;
    private int recordingState;

    /** Switches the phone's Bluetooth on, advertises to its scanner and listens for TCP. */
    public RecorderStandIn(Context phone, File folder, String ssid, String password) throws IOException {
        this.phone = phone;
        this.folder = folder;
        this.ssid = ssid;
        this.password = password;
        BluetoothAdapter adapter = phone.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("A0:08:00:00:00:01");
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // The result carries no scan record and a fixed RSSI of -50, so getScanRecord() returns
        // null here. A scan on Android instead delivers the advertisement's ScanRecord and the
        // measured signal strength.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread tcp = new Thread(this::serve, "recorder-tcp");
        tcp.setDaemon(true);
        tcp.start();
    }

    public String host() { return server.getInetAddress().getHostAddress(); }

    public int port() { return server.getLocalPort(); }

    /** Runs the phone's main looper, joining requested hotspots, until its Wi-Fi worker is idle. */
    public void settle() throws InterruptedException {
        ConnectivityManager connectivity = phone.getSystemService(ConnectivityManager.class);
        for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                // Each callback newly registered with ConnectivityManager gets onAvailable once,
                // with the phone's first Wi-Fi network, whatever its request asked for. On Android
                // a callback hears only of networks that meet its request, so a request naming a
                // hotspot is not met just because the phone has Wi-Fi.
                if (joined.add(callback)) callback.onAvailable(wifi(connectivity));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = wifiWorking() ? 0 : quiet + 1;
        }
    }

    private static Network wifi(ConnectivityManager connectivity) {
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return network;
        }
        throw new IllegalStateException("The phone has no Wi-Fi network");
    }

    private static boolean wifiWorking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(XinWuWifiClient.class.getName())) return true;
            }
        }
        return false;
    }

    private void connected(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        gatt = connection;
        app = shadow.getGattCallback();
        service = new BluetoothGattService(Ai08Commands.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Ai08Commands.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[]{Ai08Commands.CONTROL, Ai08Commands.FILE_DATA, Ai08Commands.AUDIO}) {
            BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifier.addDescriptor(new BluetoothGattDescriptor(Ai08Commands.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifier);
            shadow.allowCharacteristicNotification(notifier);
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt current, int status, int state) {
                app.onConnectionStateChange(current, status, state);
            }
            @Override public void onMtuChanged(BluetoothGatt current, int value, int status) {
                mtu = value;
                app.onMtuChanged(current, value, status);
            }
            @Override public void onServicesDiscovered(BluetoothGatt current, int status) {
                app.onServicesDiscovered(current, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt current, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(current, descriptor, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt current, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(current, characteristic, status);
                byte[] frame = shadow.getLatestWrittenBytes().clone();
                received.add(frame);
                answer(frame[2] & 0xff, Arrays.copyOfRange(frame, 4, frame.length));
            }
        });
        shadow.notifyConnection(connection.getDevice().getAddress());
    }

    /** Answers one command written to D0D1. */
    private void answer(int command, byte[] payload) {
        if (command == Ai08Commands.GET_FILE_LIST) {
            for (File file : recordings()) notify(Ai08Commands.CONTROL, control(command, entry(file)));
            notify(Ai08Commands.CONTROL, control(command, new byte[]{2}));
            return;
        }
        if (command == Ai08Commands.WIFI_SWITCH) {
            notify(Ai08Commands.CONTROL, control(command, (ssid + "," + password).getBytes(StandardCharsets.UTF_8)));
            return;
        }
        if (command == Ai08Commands.START_FILE_DATA) {
            sendFile(new String(payload, 0, 14, StandardCharsets.US_ASCII), ByteBuffer.wrap(payload, 14, 4).getInt() & 0xffff_ffffL);
            return;
        }
        if (command == Ai08Commands.START_RECORDING || command == Ai08Commands.RESUME_RECORDING) recordingState = 1;
        else if (command == Ai08Commands.PAUSE_RECORDING) recordingState = 2;
        else if (command == Ai08Commands.STOP_RECORDING) recordingState = 0;
        else if (command != Ai08Commands.GET_RECORD_INFO) {
            notify(Ai08Commands.CONTROL, control(command, new byte[]{0}));
            return;
        }
        notify(Ai08Commands.CONTROL, control(command, new byte[]{(byte) recordingState}));
    }

    /** Streams a recording from an offset on D0D4 in pieces that fit the MTU, between start and end frames. */
    private void sendFile(String name, long offset) {
        byte[] data = read(name);
        if (data == null || offset > data.length) {
            notify(Ai08Commands.CONTROL, control(Ai08Commands.START_FILE_DATA, new byte[]{1}));
            return;
        }
        notify(Ai08Commands.CONTROL, control(Ai08Commands.START_FILE_DATA, new byte[]{0}));
        for (int at = (int) offset; at < data.length; at += mtu - 3) {
            notify(Ai08Commands.FILE_DATA, Arrays.copyOfRange(data, at, Math.min(data.length, at + mtu - 3)));
        }
        notify(Ai08Commands.CONTROL, control(Ai08Commands.START_FILE_DATA, new byte[]{2}));
    }

    private void notify(UUID characteristic, byte[] value) {
        app.onCharacteristicChanged(gatt, service.getCharacteristic(characteristic), value);
    }

    /** Serves one TCP session at a time: transfer-index echoes, then each file between start and end frames. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] frame = new byte[4];
                    in.readFully(frame);
                    frame = Arrays.copyOf(frame, 4 + (frame[3] & 0xff));
                    in.readFully(frame, 4, frame.length - 4);
                    received.add(frame);
                    byte[] payload = Arrays.copyOfRange(frame, 4, frame.length);
                    if (frame[2] == Ai08Commands.TRANSFER_INDEX) out.write(control(Ai08Commands.TRANSFER_INDEX, payload));
                    if (frame[2] == Ai08Commands.START_FILE_DATA) {
                        byte[] data = read(new String(payload, StandardCharsets.US_ASCII));
                        int state = data == null ? 1 : data.length == 0 ? 2 : 0;
                        out.write(control(Ai08Commands.START_FILE_DATA, new byte[]{(byte) state}));
                        if (state == 0) {
                            out.write(data);
                            out.write(control(Ai08Commands.START_FILE_DATA, new byte[]{2}));
                        }
                    }
                    out.flush();
                }
            } catch (IOException ended) {
                // The phone hung up, or close() stopped the server.
            }
        }
    }

    private List<File> recordings() {
        File[] files = folder.listFiles((directory, name) -> name.matches("[0-9]{14}\\.aac"));
        List<File> sorted = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        Collections.sort(sorted);
        return sorted;
    }

    private byte[] read(String name) {
        File file = new File(folder, name + ".aac");
        try {
            return recordings().contains(file) ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException unreadable) {
            return null;
        }
    }

    /** One directory entry: a zero byte, the 14-digit name, the size, zero seconds and type 0. */
    private static byte[] entry(File file) {
        return ByteBuffer.allocate(24).put((byte) 0).put(file.getName().substring(0, 14).getBytes(StandardCharsets.US_ASCII))
                .putInt((int) file.length()).putInt(0).put((byte) 0).array();
    }

    /** A device-to-host frame: AC CA, the command, the payload length and the payload. */
    private static byte[] control(int command, byte[] payload) {
        byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xAC, (byte) 0xCA, (byte) command, (byte) payload.length}, 4 + payload.length);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    @Override public void close() throws IOException { server.close(); }
}
