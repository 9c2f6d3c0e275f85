package cc.solsavia.ai08.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.solsavia.ai08.stubs.RecorderStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkSampleActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application phone = RuntimeEnvironment.getApplication();
    private final byte[] first = new byte[3000];
    private RecorderStandIn recorder;
    private ActivityController<SdkSampleActivity> app;

    @Before public void launch() throws Exception {
        // The fixed seed makes the 3000-byte first recording identical on every run, so the
        // download test can compare it exactly.
        new Random(8).nextBytes(first);
        Files.write(folder.getRoot().toPath().resolve("20240305060708.aac"), first);
        Files.write(folder.getRoot().toPath().resolve("20240306101010.aac"), new byte[10]);
        recorder = new RecorderStandIn(phone, folder.getRoot(), "AI08-TEST", "password1");
        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName())
                .putExtra("host", recorder.host()).putExtra("port", recorder.port());
        app = Robolectric.buildActivity(SdkSampleActivity.class, launch).setup();
    }

    @After public void close() throws Exception {
        // Skips the lifecycle teardown when the test has already destroyed the activity.
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
        recorder.close();
    }

    /** Clicks the buttons, numbered from the top, and returns what the log view shows. */
    private String click(int... buttons) throws InterruptedException {
        // The content view holds a ScrollView whose single child is the button column. Buttons are
        // children 0 to 7, and the log TextView is child 8.
        ViewGroup column = (ViewGroup) ((ScrollView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int button : buttons) {
            column.getChildAt(button - 1).performClick();
            // Settling after each click lets that step's asynchronous work finish before the next
            // button is pressed.
            recorder.settle();
        }
        return ((TextView) column.getChildAt(8)).getText().toString();
    }

    private void grant() {
        shadowOf(phone).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    /**
     * Without granted permissions, button 1 must request all three permissions and must not start
     * a BLE connection.
     */
    @Test public void scanBeforePermissionsRequestsThem() throws Exception {
        String log = click(1);
        assertTrue(log, log.contains("请授予权限后再次点击"));
        assertFalse(log, log.contains("BLE CONNECTING"));
        List<String> asked = Arrays.asList(shadowOf(app.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES), asked);
    }

    @Test public void scanConnectsToTheRecorder() throws Exception {
        grant();
        String log = click(1);
        assertTrue(log, log.contains("AI08 RSSI=-50"));
        assertTrue(log, log.endsWith("BLE SUBSCRIBING\nBLE READY\n"));
    }

    @Test public void directoryIsRead() throws Exception {
        grant();
        assertTrue(click(1, 2).endsWith("ACCA020102\n目录 2 条\n"));
    }

    @Test public void recordingStartsAndStops() throws Exception {
        grant();
        // Buttons 3 and 4 each produce one outgoing frame followed by its reply, in that order.
        assertTrue(click(1, 3, 4).endsWith("CAAC0400\nACCA040101\nCAAC0500\nACCA050100\n"));
    }

    @Test public void hotspotCredentialsArrive() throws Exception {
        grant();
        String log = click(1, 5);
        assertTrue(log, log.contains("\nCAACF301\n"));
        assertTrue(log, log.endsWith("收到热点配置：AI08-TEST\n"));
    }

    @Test public void hotspotIsRequestedThenTcpConnects() throws Exception {
        grant();
        String log = click(1, 5, 6);
        assertTrue(log, log.contains("等待系统确认连接录音卡热点：AI08-TEST\n"));
        assertTrue(log, log.contains("WIFI_TCP_CONNECTED 127.0.0.1:" + recorder.port() + "\n"));
    }

    @Test public void currentWifiConnects() throws Exception {
        String log = click(7);
        assertTrue(log, log.contains("使用当前 Wi-Fi 网络连接录音卡 TCP\n"));
        assertTrue(log, log.contains("WIFI_TCP_CONNECTED 127.0.0.1:" + recorder.port() + "\n"));
    }

    @Test public void firstRecordingIsDownloaded() throws Exception {
        grant();
        // The directory (button 2) and the TCP connection (button 7) must come before the download
        // (button 8) for the first recording to be saved.
        String log = click(1, 2, 7, 8);
        assertTrue(log, log.contains("Wi-Fi 下载完成"));
        assertArrayEquals(first, Files.readAllBytes(new File(app.get().getFilesDir(), "recordings/20240305060708.aac").toPath()));
    }

    @Test public void downloadBeforeTheDirectoryAsksForIt() throws Exception {
        assertTrue(click(8).endsWith("请先读目录\n"));
    }

    @Test public void closingTheActivityClosesTheSdk() throws Exception {
        grant();
        click(1, 7);
        app.pause().stop().destroy();
        // Calling click() with no buttons only reads the log, which must end with the shutdown
        // messages written during destroy.
        assertTrue(click().endsWith("WIFI connected=true busy=false\nBLE DISCONNECTED\nWIFI connected=false busy=false\n"));
    }
}
