/*
 * Connects an Android device to a recorder over Wi-Fi and TCP, then copies chosen recordings into
 * local files. connect either picks a Wi-Fi network that is already up or asks the system for a
 * given hotspot, and openSocket then opens the TCP socket on that network using the single worker
 * thread. download later reads and writes the same streams on that worker. A generation counter
 * guarded by lock ties each callback and each posted UI action to one session, and disconnect
 * cancels all pending work by incrementing it.
 */
package cc.solsavia.ai08.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class XinWuWifiClient {
    /**
     * Posted calls arrive on the main thread, but disconnect, connect and download also call
     * status or connection directly on the caller's thread.
     */
    public interface Listener {
        void status(String message); void connection(boolean connected, boolean downloading);
        void progress(String name, long done, long total); void saved(File file);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so socket setup and downloads run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ConnectivityManager connectivity;
    private final Object lock = new Object();
    private final Listener listener;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Socket socket;
    private Network network;
    private InputStream input;
    private OutputStream output;
    private boolean connected;
    private boolean busy;
    /**
     * Set by the first openSocket call in a session, so a repeated onAvailable cannot open a
     * second socket.
     */
    private boolean connectionQueued;
    /**
     * Every disconnect increments this, and any work that captured an older value stops at its
     * next check.
     */
    private int generation;

    public XinWuWifiClient(Context context, Listener listener) {
        connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    // Runs the action on the main thread only if the session has not been superseded meanwhile.
    private void post(int session, Runnable action) {
        main.post(() -> { synchronized (lock) { if (session != generation) return; } action.run(); });
    }

    public void disconnect() {
        Socket oldSocket; ConnectivityManager.NetworkCallback callback;
        synchronized (lock) {
            // Fields are swapped out under the lock, but the close and unregister happen outside
            // it. Closing the socket makes a worker blocked in a read throw, and its failure post
            // is then dropped because the generation has already moved on.
            generation++; oldSocket = socket; callback = networkCallback;
            socket = null; networkCallback = null; input = null; output = null;
            network = null; connected = false; busy = false; connectionQueued = false;
        }
        try { if (oldSocket != null) oldSocket.close(); } catch (IOException ignored) {}
        // The exception is swallowed because unregistering a callback the system no longer holds
        // throws IllegalArgumentException.
        try { if (callback != null) connectivity.unregisterNetworkCallback(callback); } catch (IllegalArgumentException ignored) {}
        listener.connection(false, false);
    }

    public void connect(String ssid, String password, String host, int port, boolean useCurrentNetwork) {
        // The SSID limit counts UTF-8 bytes, matching the 32-byte 802.11 SSID limit. An empty
        // password means an open network; otherwise WPA2 requires 8 to 63 characters.
        if (host.trim().isEmpty() || port < 1 || port > 65535) throw new IllegalArgumentException("IP 或端口无效");
        if (!useCurrentNetwork && (ssid.isEmpty() || ssid.getBytes(StandardCharsets.UTF_8).length > 32))
            throw new IllegalArgumentException("热点名称无效");
        if (!useCurrentNetwork && !password.isEmpty() && (password.length() < 8 || password.length() > 63))
            throw new IllegalArgumentException("热点密码需为 8～63 位");
        // Starting from disconnect gives a fresh generation with no leftover socket or callback,
        // and session captures that new value.
        disconnect();
        final int session;
        synchronized (lock) { session = generation; }
        // WifiNetworkSpecifier needs API 29, so older devices always take this branch. It picks
        // the first network with Wi-Fi transport and does not check its SSID.
        if (useCurrentNetwork || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Network selectedNetwork = null;
            for (Network candidate : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { selectedNetwork = candidate; break; }
            }
            if (selectedNetwork == null) throw new IllegalStateException("请先在系统 Wi-Fi 设置中连接录音卡热点，再点“使用当前 Wi-Fi”");
            listener.status("使用当前 Wi-Fi 网络连接录音卡 TCP");
            openSocket(session, selectedNetwork, host, port);
            return;
        }
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!password.isEmpty()) specifier.setWpa2Passphrase(password);
        // Removing the INTERNET capability lets a hotspot with no internet access still satisfy
        // the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build()).build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network available) { openSocket(session, available, host, port); }
            @Override public void onUnavailable() { post(session, () -> { listener.status("热点连接未成功或被取消，可手动连接后使用当前 Wi-Fi"); disconnect(); }); }
            @Override public void onLost(Network lost) {
                // Only losing the network this session actually opened counts; any other network,
                // or a superseded session, is ignored.
                boolean active; synchronized (lock) { active = session == generation && lost.equals(network); }
                if (active) post(session, () -> { listener.status("录音卡 Wi-Fi 连接已断开，未完成文件保留为 .part"); disconnect(); });
            }
        };
        // The callback is stored before the request so that a disconnect racing it can still
        // unregister it.
        synchronized (lock) { networkCallback = callback; }
        listener.status("等待系统确认连接录音卡热点：" + ssid);
        // After 45,000 ms without a connection, onUnavailable fires. If registration itself
        // throws, the session is torn down and the error is rethrown to the caller.
        try { connectivity.requestNetwork(request, callback, 45_000); }
        catch (RuntimeException failure) { disconnect(); throw failure; }
    }

    private void openSocket(int session, Network target, String host, int port) {
        // This may run on a connectivity callback thread, and the check-and-set lets only the
        // first call per session proceed. network is recorded here for onLost.
        synchronized (lock) { if (session != generation || connectionQueued) return; connectionQueued = true; network = target; }
        post(session, () -> listener.status("热点已连接，正在建立 TCP " + host + ":" + port));
        worker.execute(() -> {
            try {
                // A socket from the network's own factory sends its traffic over that network
                // rather than the default route.
                Socket candidate = target.getSocketFactory().createSocket();
                // The socket is published before connect so that disconnect can close it while
                // connect blocks.
                synchronized (lock) { if (session != generation) { candidate.close(); return; } socket = candidate; }
                // Connect waits 8 s and reads wait 15 s. A longer stall surfaces as an IOException
                // and ends the session through failure.
                candidate.setTcpNoDelay(true); candidate.setKeepAlive(true); candidate.setSoTimeout(15_000);
                candidate.connect(new InetSocketAddress(host, port), 8_000);
                synchronized (lock) {
                    if (session != generation) { candidate.close(); return; }
                    // The streams become visible only after a second generation check, so a
                    // session cancelled during connect never exposes them.
                    input = new BufferedInputStream(candidate.getInputStream(), 65_536);
                    output = candidate.getOutputStream(); connected = true;
                }
                post(session, () -> { listener.status("WIFI_TCP_CONNECTED " + host + ":" + port); listener.connection(true, false); });
            } catch (IOException error) { failure(session, "连接失败：" + error.getMessage()); }
        });
    }

    private void failure(int session, String message) { post(session, () -> { listener.status(message); disconnect(); }); }

    /**
     * Requires a finished connection and no running download. busy is checked and set under one
     * lock, so two concurrent calls cannot both start.
     */
    public void download(List<XinWuProtocol.Recording> recordings, File directory) {
        if (recordings.isEmpty()) throw new IllegalArgumentException("请先读取并选择录音文件");
        final int session; final InputStream backInput; final OutputStream backOutput;
        synchronized (lock) {
            if (!connected || busy) throw new IllegalStateException("请先连接录音卡 Wi-Fi，或等待当前下载完成");
            busy = true; session = generation; backInput = input; backOutput = output;
        }
        // The list is copied so later changes by the caller do not affect the transfer.
        final List<XinWuProtocol.Recording> selected = new ArrayList<>(recordings);
        listener.connection(true, true);
        worker.execute(() -> {
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法建立录音保存目录");
                for (int index = 0; index < selected.size(); index++) {
                    synchronized (lock) { if (session != generation) return; }
                    XinWuProtocol.Recording recording = selected.get(index);
                    post(session, () -> listener.status("WIFI_FILE_START " + recording.name + " expected=" + recording.size));
                    // Each file starts with a frame built from its 1-based position and the total;
                    // with three files, the second file sends 2 and 3. A 150 ms pause follows
                    // before the startFile request.
                    byte[] transfer = XinWuProtocol.transferIndex(index + 1, selected.size());
                    post(session, () -> listener.status("WIFI_TX " + WireCodec.hex(transfer)));
                    backOutput.write(transfer); backOutput.flush(); Thread.sleep(150);
                    File target = fileIn(directory, recording.name + ".aac");
                    // Name clashes add a millisecond suffix, so an existing A.aac leads to
                    // A-<millis>.aac; a leftover .part file is handled the same way.
                    if (target.exists()) target = fileIn(directory, recording.name + "-" + System.currentTimeMillis() + ".aac");
                    File part = new File(target.getPath() + ".part");
                    if (part.exists()) part = new File(target.getPath() + "-" + System.currentTimeMillis() + ".part");
                    // A one-element array because the anonymous Progress class cannot reassign a
                    // captured local.
                    long[] lastUi = {0};
                    try (FileOutputStream fileOutput = new FileOutputStream(part)) {
                        byte[] request = XinWuProtocol.startFile(recording.name);
                        post(session, () -> listener.status("WIFI_TX " + WireCodec.hex(request))); backOutput.write(request); backOutput.flush();
                        XinWuProtocol.receiveFile(backInput, fileOutput, recording.size, new XinWuProtocol.Progress() {
                            @Override public void update(long copied, long total) {
                                long now = System.currentTimeMillis();
                                // At most one progress post per 250 ms, and the final update where
                                // copied equals total is always posted.
                                if (copied == total || now - lastUi[0] > 250) {
                                    lastUi[0] = now;
                                    post(session, () -> listener.progress(recording.name, copied, total));
                                }
                            }
                            @Override public void control(int command, byte[] payload) {
                                String message = "WIFI_RX_CONTROL cmd=" + Integer.toHexString(command) + " payload=" + WireCodec.hex(payload);
                                post(session, () -> listener.status(message));
                            }
                        });
                        // The data is forced to storage before the size check and rename.
                        fileOutput.getFD().sync();
                    }
                    // If the session was cancelled, the file is not renamed. A size mismatch or a
                    // failed rename throws, which leaves the .part file in place.
                    synchronized (lock) { if (session != generation) return; if (part.length() != recording.size || !part.renameTo(target)) throw new IOException("录音文件大小或保存结果不符"); }
                    File saved = target;
                    post(session, () -> { listener.status("WIFI_FILE_SAVED " + saved.getName() + " bytes=" + saved.length()); listener.saved(saved); });
                    Thread.sleep(200);
                }
                // busy is cleared only for the current session, since disconnect has already
                // cleared it for superseded ones.
                synchronized (lock) { if (session == generation) busy = false; }
                post(session, () -> { listener.status("Wi-Fi 下载完成，录音已保存在手机"); listener.connection(true, false); });
            } catch (IOException error) { failure(session, "下载未完成，已保留 .part 文件：" + error.getMessage()); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); failure(session, "传输已中断"); }
        });
    }

    /**
     * Rejects names that resolve outside directory; for example, "../x" canonicalizes into the
     * parent and fails the prefix test. The trailing separator keeps /data/rec from matching
     * /data/records.
     */
    private static File fileIn(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) base += File.separator;
        if (!file.getCanonicalPath().startsWith(base)) throw new IOException("录音文件名无效：" + name);
        return file;
    }

    /**
     * After shutdownNow, later connect or download calls have their worker tasks rejected, so the
     * client is finished.
     */
    public void release() { disconnect(); worker.shutdownNow(); }
}
