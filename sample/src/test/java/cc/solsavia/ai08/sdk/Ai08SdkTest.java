package cc.solsavia.ai08.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import cc.solsavia.ai08.stubs.RecorderStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Ai08SdkTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application phone = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream fileData = new ByteArrayOutputStream();
    /**
     * The sizes must match the files written in build(); each file holds size bytes with the first
     * byte set to 1.
     */
    private final XinWuProtocol.Recording first = new XinWuProtocol.Recording("20240305060708", 700, 0, 0);
    private final XinWuProtocol.Recording second = new XinWuProtocol.Recording("20240306101010", 300, 0, 0);
    private BluetoothDevice found;
    private RecorderStandIn recorder;
    private Ai08Sdk sdk;

    @Before public void build() throws IOException {
        for (XinWuProtocol.Recording recording : List.of(first, second)) {
            byte[] bytes = new byte[(int) recording.size];
            Arrays.fill(bytes, (byte) recording.size);
            // Setting the first byte to 1 distinguishes the start of each file from the repeated
            // fill byte.
            bytes[0] = 1;
            Files.write(folder.getRoot().toPath().resolve(recording.name + ".aac"), bytes);
        }
        sdk = new Ai08Sdk(phone, new Ai08BleClient.Listener() {
            @Override public void onState(Ai08BleClient.State state) { events.add("state " + state); }
            @Override public void onError(String code, String message) { events.add("error " + code); }
            @Override public void onScanResult(BluetoothDevice device, String name, int rssi, byte[] advertisement) { found = device; }
            @Override public void onScanStopped() { events.add("scan stopped"); }
            @Override public void onCommandResponse(int command, byte[] payload) { events.add(String.format("%02X:%s", command, WireCodec.hex(payload))); }
            @Override public void onData(UUID characteristic, byte[] value) { if (characteristic.equals(Ai08Commands.FILE_DATA)) fileData.writeBytes(value); }
        }, new XinWuWifiClient.Listener() {
            @Override public void status(String message) { events.add(message); }
            @Override public void connection(boolean connected, boolean downloading) { events.add("connected=" + connected); }
            @Override public void progress(String name, long done, long total) {}
            @Override public void saved(File file) { events.add("saved " + file.getName()); }
        });
    }

    @After public void close() throws IOException {
        sdk.close();
        if (recorder != null) recorder.close();
    }

    /**
     * Scans, connects, and asserts the exact setup sequence. DISCONNECTED comes from connect()
     * tearing down its non-existent earlier session, and DISCOVERING appears twice because both
     * the connection callback and discover() set it. The events list is then cleared so each test
     * sees only its own events.
     */
    private void ready(String ssid) throws Exception {
        recorder = new RecorderStandIn(phone, folder.getRoot(), ssid, "password1");
        shadowOf(phone).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sdk.ble().startScan("ai08", 12_000);
        recorder.settle();
        sdk.ble().stopScan();
        sdk.ble().connect(found);
        recorder.settle();
        assertEquals(List.of("scan stopped", "state DISCONNECTED", "state CONNECTING", "state DISCOVERING", "state DISCOVERING",
                "state SUBSCRIBING", "state READY"), events);
        events.clear();
    }

    private File wifi(File saveTo, XinWuProtocol.Recording... recordings) throws Exception {
        recorder = new RecorderStandIn(phone, folder.getRoot(), "AI08-TEST", "password1");
        sdk.wifi().connect("", "", recorder.host(), recorder.port(), true);
        recorder.settle();
        sdk.wifi().download(Arrays.asList(recordings), saveTo);
        recorder.settle();
        return saveTo;
    }

    private byte[] bytes(XinWuProtocol.Recording recording) throws IOException {
        return Files.readAllBytes(new File(folder.getRoot(), recording.name + ".aac").toPath());
    }

    @Test public void commandsAreAnsweredThenTheSessionCloses() throws Exception {
        ready("AI08-TEST");
        sdk.ble().getDeviceInfo();
        sdk.ble().getIdentity();
        sdk.ble().getRecordingState();
        sdk.ble().pauseRecording();
        sdk.ble().resumeRecording();
        sdk.ble().setAndroidPhoneType();
        sdk.ble().syncTime(new GregorianCalendar(2024, 2, 5, 6, 7, 8));
        // Seven commands with a 200 ms gap after each completion need about 1.4 s of idle
        // main-looper time, so 2 s drains the whole queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("01:00", "52:00", "0D:00", "06:02", "07:01", "10:00", "03:00"), events);
        assertEquals("CAAC0306180305060708", WireCodec.hex(recorder.received.get(recorder.received.size() - 1)));
        sdk.ble().disconnect();
        assertEquals(Ai08BleClient.State.DISCONNECTED, sdk.ble().getState());
    }

    @Test public void bleFileDataStartsAtTheOffset() throws Exception {
        ready("AI08-TEST");
        sdk.ble().sendCommand(Ai08Commands.START_FILE_DATA, Ai08Commands.bleFilePayload(first, 100));
        recorder.settle();
        assertEquals(List.of("08:00"), events);
        // Starting at offset 100 of a 700-byte recording must deliver exactly bytes 100 to 699,
        // which is 600 bytes.
        assertArrayEquals(Arrays.copyOfRange(bytes(first), 100, 700), fileData.toByteArray());
    }

    @Test public void twoRecordingsDownloadInOneSessionBesideAnOlderFile() throws Exception {
        File saved = folder.newFolder("phone");
        Files.write(new File(saved, first.name + ".aac").toPath(), new byte[]{9});
        wifi(saved, first, second);
        // The earlier file on the phone must keep its single byte. The new copy of the same name
        // is saved under name-N.aac instead.
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(saved, first.name + ".aac").toPath()));
        File[] renamed = saved.listFiles((directory, name) -> name.matches(first.name + "-[0-9]+\\.aac"));
        assertArrayEquals(bytes(first), Files.readAllBytes(renamed[0].toPath()));
        assertArrayEquals(bytes(second), Files.readAllBytes(new File(saved, second.name + ".aac").toPath()));
        List<String> indexes = new ArrayList<>();
        // Selects the frames whose third byte equals TRANSFER_INDEX; one is expected per
        // recording, in list order.
        for (byte[] frame : recorder.received) if (frame[2] == Ai08Commands.TRANSFER_INDEX) indexes.add(WireCodec.hex(frame));
        assertEquals(List.of("CAAC4508" + "00000001" + "00000002", "CAAC4508" + "00000002" + "00000002"), indexes);
        assertEquals("connected=true", events.get(events.size() - 1));
        sdk.close();
        assertEquals("connected=false", events.get(events.size() - 1));
    }

    @Test public void commandBeforeReadyIsRefused() {
        sdk.ble().getRecordings();
        // Without a connection, the only event must be the NOT_READY error.
        assertEquals(List.of("error NOT_READY"), events);
    }

    @Test public void unparsedAnswerLeavesTheCommandToTimeOut() throws Exception {
        ready("");
        sdk.ble().enableWifi(true);
        recorder.settle();
        assertEquals(List.of("error CONTROL_PARSE"), events);
        // The unanswered command times out after 10 s, which ends the BLE session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("error CONTROL_PARSE", "error COMMAND_TIMEOUT", "state DISCONNECTED"), events);
    }

    @Test public void downloadNeedsAConnection() {
        assertThrows(IllegalStateException.class, () -> sdk.wifi().download(List.of(first), folder.getRoot()));
    }

    @Test public void wrongEndFrameKeepsThePartFileAndEndsTheSession() throws Exception {
        XinWuProtocol.Recording listedShort = new XinWuProtocol.Recording(first.name, first.size - 1, 0, 0);
        File saved = wifi(folder.newFolder("phone"), listedShort);
        // The partial file keeps exactly the listed size minus one bytes under the .part suffix.
        assertEquals(first.size - 1, new File(saved, first.name + ".aac.part").length());
        assertFalse(new File(saved, first.name + ".aac").exists());
        assertTrue(events.toString(), events.get(events.size() - 2).startsWith("下载未完成，已保留 .part 文件"));
        assertEquals("connected=false", events.get(events.size() - 1));
        // After the session has ended, a new download must be refused until the client connects
        // again.
        assertThrows(IllegalStateException.class, () -> sdk.wifi().download(List.of(first), saved));
    }
}
