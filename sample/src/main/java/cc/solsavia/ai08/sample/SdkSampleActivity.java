/*
 * A test activity that drives the AI08 SDK from a column of buttons and appends every callback to
 * one selectable text view. Bluetooth commands go through sdk.ble() and Wi-Fi transfer through
 * sdk.wifi(). The Bluetooth listener stores the recording list and hotspot credentials in fields
 * that the later Wi-Fi buttons read. So the buttons are meant to be used in order: scan and
 * connect, wait for READY, read the directory, enable the hotspot, connect Wi-Fi, then download.
 */
package cc.solsavia.ai08.sample;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.solsavia.ai08.sdk.Ai08BleClient;
import cc.solsavia.ai08.sdk.Ai08Sdk;
import cc.solsavia.ai08.sdk.XinWuProtocol;
import cc.solsavia.ai08.sdk.XinWuWifiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SdkSampleActivity extends Activity {
    /**
     * Filled only by onRecordings, which replaces its contents each time; the download button
     * takes element 0.
     */
    private final List<XinWuProtocol.Recording> recordings = new ArrayList<>();
    /**
     * Together with password, this keeps its initial value until onWifiCredentials replaces both.
     */
    private String ssid = "";
    private String password = "";
    private TextView output;
    private Ai08Sdk sdk;
    /**
     * Cleared when a scan starts and set by the first scan result, so only one connect is issued
     * per scan.
     */
    private boolean selecting;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 64, 24, 48);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // These lambdas read sdk when they are clicked, and onCreate has assigned it further down
        // by then.
        button(root, "扫描并连接 AI08", () -> { if (permissions()) { selecting = false; sdk.ble().startScan("ai08", 12000L); } });
        button(root, "读取录音目录", () -> sdk.ble().getRecordings());
        button(root, "开始录音", () -> sdk.ble().startRecording());
        button(root, "停止录音", () -> sdk.ble().stopRecording());
        button(root, "开启录音卡热点", () -> sdk.ble().enableWifi(true));
        // Differs from the next button only in the last argument; the next button is labelled as
        // using the Wi-Fi the system has already joined.
        String extraHost = getIntent().getStringExtra("host");
        String host = extraHost == null ? XinWuProtocol.DEFAULT_HOST : extraHost;
        int port = getIntent().getIntExtra("port", XinWuProtocol.DEFAULT_PORT);
        button(root, "自动连接录音卡热点", () -> { if (permissions()) sdk.wifi().connect(ssid, password, host, port, false); });
        button(root, "使用系统已连接的 Wi-Fi", () -> sdk.wifi().connect(ssid, password, host, port, true));
        button(root, "下载目录中的第一段录音", () -> {
            if (recordings.isEmpty()) { log("请先读目录"); return; }
            sdk.wifi().download(Collections.singletonList(recordings.get(0)), new File(getFilesDir(), "recordings"));
        });
        // Must exist before the first log call and before any listener can fire.
        output = new TextView(this);
        output.setTextIsSelectable(true);
        root.addView(output);
        sdk = new Ai08Sdk(this, new Ai08BleClient.Listener() {
            @Override public void onScanResult(BluetoothDevice device, String name, int rssi, byte[] record) {
                if (!selecting) { selecting = true; log(name + " RSSI=" + rssi); sdk.ble().connect(device); }
            }
            @Override public void onState(Ai08BleClient.State value) { log("BLE " + value); }
            @Override public void onError(String operation, String reason) { log(operation + ": " + reason); }
            @Override public void onLog(String line) { log(line); }
            @Override public void onRecordings(List<XinWuProtocol.Recording> value) { recordings.clear(); recordings.addAll(value); log("目录 " + value.size() + " 条"); }
            @Override public void onWifiCredentials(String networkName, String networkPassword) { ssid = networkName; password = networkPassword; log("收到热点配置：" + networkName); }
        }, new XinWuWifiClient.Listener() {
            @Override public void status(String value) { log(value); }
            @Override public void connection(boolean online, boolean busy) { log("WIFI connected=" + online + " busy=" + busy); }
            @Override public void progress(String name, long current, long total) { log("下载 " + name + " " + current + "/" + total); }
            @Override public void saved(File file) { log("已保存 " + file); }
        });
        log("SDK " + Ai08Sdk.VERSION + "。等待 READY 后再执行蓝牙命令。");
    }

    private void button(LinearLayout root, String text, Runnable action) {
        Button view = new Button(this);
        view.setText(text);
        root.addView(view);
        view.setOnClickListener(ignored -> {
            // Any exception a command throws is printed to the log instead of escaping the click
            // handler.
            try { action.run(); } catch (Exception error) { log(error.toString()); }
        });
    }

    private void log(String line) { output.append(line + "\n"); }

    /**
     * Returns true only when every needed permission is already granted. Otherwise it requests the
     * missing ones with request code 10 and returns false, and the user must click again because
     * no result handler resumes the action.
     */
    private boolean permissions() {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            need.add(Manifest.permission.BLUETOOTH_SCAN);
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // For example, on API 31 or 32 the list is BLUETOOTH_SCAN, BLUETOOTH_CONNECT,
        // ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) need.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        else {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        List<String> denied = new ArrayList<>();
        for (String permission : need) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        if (denied.isEmpty()) return true;
        requestPermissions(denied.toArray(new String[0]), 10);
        log("请授予权限后再次点击；Android 12 及以下的 Wi-Fi 自动连接还需要系统定位开关。");
        return false;
    }

    @Override protected void onDestroy() {
        // The null check covers the case where onCreate never got as far as creating the SDK.
        if (sdk != null) sdk.close();
        super.onDestroy();
    }
}
