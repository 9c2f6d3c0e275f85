/*
 * Runs one Bluetooth LE session with a recording device: a bounded, name-filtered scan, then
 * connect, an MTU request, service discovery, notification subscriptions one descriptor at a time,
 * and finally a serialized command queue. Public methods and every GATT or scan callback hop onto
 * the main looper, so the mutable fields are read and written there. The current BluetoothGatt
 * reference identifies the session: callbacks and delayed timeouts compare against it and do
 * nothing once it has changed. Any failure or timeout goes through failSession, which tears the
 * session down and reports DISCONNECTED. close() makes the instance permanently unusable.
 */
package cc.solsavia.ai08.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Minimal, thread-safe-by-dispatch BLE client for the XinWu AI08 protocol. */
public final class Ai08BleClient implements AutoCloseable {
    /** Connection lifecycle exposed to integrators. */
    public enum State { DISCONNECTED, CONNECTING, DISCOVERING, SUBSCRIBING, READY }

    /** Events are always delivered on the main looper. */
    public interface Listener {
        default void onState(@NonNull State state) {}
        default void onError(@NonNull String code, @NonNull String message) {}
        default void onScanResult(@NonNull BluetoothDevice device, @NonNull String name, int rssi,
                                  @NonNull byte[] advertisement) {}
        default void onScanStopped() {}
        default void onControl(@NonNull XinWuProtocol.ControlFrame frame) {}
        default void onCommandResponse(int command, @NonNull byte[] payload) {}
        default void onRecordings(@NonNull List<XinWuProtocol.Recording> recordings) {}
        default void onWifiCredentials(@NonNull String ssid, @NonNull String password) {}
        /**
         * Receives notifications from every subscribed characteristic other than the control one,
         * as raw bytes.
         */
        default void onData(@NonNull UUID characteristic, @NonNull byte[] value) {}
        /**
         * Receives the hex of each command frame written and each control notification, and the
         * MTU in effect as a decimal string.
         */
        default void onLog(@NonNull String message) {}
    }

    /**
     * One queued command; it completes only when written (set by the write callback) and answered
     * (set by a matching terminal notification) are both true, in either order. response stays
     * null until answered.
     */
    private static final class Request {
        final int command;
        final byte[] payload;
        boolean written;
        boolean answered;
        byte[] response;

        Request(int command, byte[] payload) {
            this.command = command;
            this.payload = payload.clone();
        }
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pending commands not yet written, capped at 32 by sendCommand; the request in flight lives
     * in active instead.
     */
    private final ArrayDeque<Request> requests = new ArrayDeque<>();
    private final ArrayDeque<BluetoothGattDescriptor> descriptors = new ArrayDeque<>();
    /**
     * Directory entries keyed by name, kept in arrival order; an entry whose name repeats replaces
     * the earlier one but keeps its position.
     */
    private final Map<String, XinWuProtocol.Recording> recordings = new LinkedHashMap<>();
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    /**
     * The CCCD whose write is awaiting its callback; the descriptor callback and the subscribe
     * timeout both match against it by identity.
     */
    private BluetoothGattDescriptor pendingDescriptor;
    private Request active;
    private volatile State state = State.DISCONNECTED;
    private boolean scanning;
    /**
     * Lets the MTU callback, a rejected MTU request and the 4-second fallback all call discover
     * while discovery starts just once per connect.
     */
    private boolean discoveryStarted;
    private boolean controlSubscribed;
    private boolean closed;
    private String scanName = "";
    /**
     * Default ATT MTU; sendNext allows frames of mtu - 3 bytes, so 20 bytes until a larger MTU is
     * negotiated.
     */
    private int mtu = 23;

    /** Runs on the main looper after a bounded scan. */
    private final Runnable stopScanTask = this::stopScanInternal;

    /** Creates an SDK instance bound to the application context. */
    public Ai08BleClient(@NonNull Context context, @NonNull Listener listener) {
        if (context == null || listener == null) throw new IllegalArgumentException("Context and listener are required");
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter is kept rather than thrown, so each later call reports NO_BLUETOOTH
        // through usable().
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** Returns the current session state. */
    public State getState() { return state; }

    private void dispatch(@NonNull Runnable work) {
        // Main-thread callers run the work synchronously, so its state changes and listener calls
        // happen before the method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) work.run();
        else main.post(work);
    }

    private void setState(@NonNull State next) {
        state = next;
        listener.onState(next);
    }

    private void error(@NonNull String code, @NonNull String message) {
        listener.onError(code, message);
    }

    /**
     * Checks in this order and reports only the first failure: closed instance, missing adapter,
     * missing BLUETOOTH_CONNECT on Android 12 and later, adapter off.
     */
    private boolean usable() {
        if (closed) {
            error("CLOSED", "Create a new SDK instance after close()");
            return false;
        }
        if (adapter == null) {
            error("NO_BLUETOOTH", "Bluetooth LE is unavailable");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            error("PERMISSION", "BLUETOOTH_CONNECT is required");
            return false;
        }
        if (!adapter.isEnabled()) {
            error("BLUETOOTH_OFF", "Enable Bluetooth in the host application");
            return false;
        }
        return true;
    }

    /** Starts a bounded scan by advertised-name substring; durationMillis must be 1000..120000. */
    public void startScan(@Nullable String nameSubstring, long durationMillis) {
        // Checked on the caller thread, so a bad duration throws synchronously instead of being
        // reported through the listener.
        if (durationMillis < 1000 || durationMillis > 120000) {
            throw new IllegalArgumentException("Scan duration must be 1..120 seconds");
        }
        dispatch(() -> {
            if (!usable()) return;
            // Android 12 and later scan under BLUETOOTH_SCAN; older versions need fine location
            // for scan results.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN
                    : Manifest.permission.ACCESS_FINE_LOCATION;
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                error("PERMISSION", permission + " is required");
                return;
            }
            // Stopping first also cancels the previous scan's stop timer, so a second startScan
            // gets its own full duration.
            stopScanInternal();
            // A null or empty filter matches every device, since any name contains the empty
            // string; matching is case-insensitive, so "rec" matches "MyRecorder".
            scanName = nameSubstring == null ? "" : nameSubstring.toLowerCase(Locale.ROOT);
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                error("SCAN_UNAVAILABLE", "Bluetooth scanner is unavailable");
                return;
            }
            try {
                // The null filter list makes the scan unfiltered; name matching happens in
                // found().
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                        scanCallback);
                scanning = true;
                main.postDelayed(stopScanTask, durationMillis);
            } catch (RuntimeException exception) {
                error("SCAN_FAILED", exception.toString());
            }
        });
    }

    /** Stops an active scan. */
    public void stopScan() { dispatch(this::stopScanInternal); }

    private void stopScanInternal() {
        // The timer is removed before the scanning check, so a stale stop task is cleared even
        // when no scan is running.
        main.removeCallbacks(stopScanTask);
        if (!scanning) return;
        scanning = false;
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (RuntimeException exception) {
            listener.onLog("STOP_SCAN " + exception);
        }
        // Reported only when a scan was actually running, once per scan.
        listener.onScanStopped();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, @NonNull ScanResult result) {
            // Scan callbacks arrive off the main looper; found() runs after posting so it sees
            // scanning and scanName consistently.
            main.post(() -> found(result));
        }

        @Override public void onBatchScanResults(@NonNull List<ScanResult> results) {
            for (ScanResult result : results) main.post(() -> found(result));
        }

        @Override public void onScanFailed(int errorCode) {
            main.post(() -> {
                // A failure reported after the scan was already stopped is ignored.
                if (!scanning) return;
                stopScanInternal();
                error("SCAN_FAILED", String.valueOf(errorCode));
            });
        }
    };

    private void found(@NonNull ScanResult result) {
        // Results posted before stopScanInternal or close ran are dropped here.
        if (!scanning || closed) return;
        try {
            String scanRecordName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            // Prefers the name in the advertisement and falls back to the device's cached name,
            // then to the empty string.
            String name = scanRecordName != null ? scanRecordName : result.getDevice().getName();
            if (name == null) name = "";
            if (!name.toLowerCase(Locale.ROOT).contains(scanName)) return;
            // The advertisement is copied before it reaches the listener, and is empty when the
            // result has no scan record.
            byte[] advertisement = result.getScanRecord() == null ? new byte[0]
                    : result.getScanRecord().getBytes().clone();
            listener.onScanResult(result.getDevice(), name, result.getRssi(), advertisement);
        } catch (RuntimeException exception) {
            error("SCAN_RESULT", exception.toString());
        }
    }

    /** Connects to a scanned device. Any previous session is cleanly closed first. */
    public void connect(@NonNull BluetoothDevice device) {
        if (device == null) throw new IllegalArgumentException("Device is required");
        dispatch(() -> {
            if (!usable()) return;
            stopScanInternal();
            // Emits DISCONNECTED even when no session existed, so listeners see DISCONNECTED then
            // CONNECTING on every connect.
            disconnectInternal();
            // Per-session flags are reset here because disconnectInternal leaves discoveryStarted
            // and mtu untouched.
            discoveryStarted = false;
            controlSubscribed = false;
            mtu = 23;
            setState(State.CONNECTING);
            try {
                // autoConnect is false, so this is a direct connection attempt over the LE
                // transport.
                gatt = device.connectGatt(context, false, callbacks, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) {
                    failSession("CONNECT_FAILED", "connectGatt returned null");
                    return;
                }
                BluetoothGatt expected = gatt;
                main.postDelayed(() -> {
                    // The timeout belongs to this gatt only; after a reconnect or teardown gatt
                    // differs and the 20-second timer does nothing.
                    if (expected != null && expected == gatt && state == State.CONNECTING) {
                        failSession("CONNECT_TIMEOUT", "Connection timed out");
                    }
                }, 20000);
            } catch (RuntimeException exception) {
                failSession("CONNECT_FAILED", exception.toString());
            }
        });
    }

    /** Cleanly disconnects without invoking close() on the SDK instance. */
    public void disconnect() { dispatch(this::disconnectInternal); }

    private void disconnectInternal() {
        // gatt is cleared before the old connection is closed, so any callback still in flight for
        // it fails its expected != gatt check.
        BluetoothGatt old = gatt;
        gatt = null;
        writer = null;
        // The in-flight request is dropped without onCommandResponse; its timeout then sees active
        // != sent and does nothing.
        active = null;
        pendingDescriptor = null;
        requests.clear();
        descriptors.clear();
        recordings.clear();
        controlSubscribed = false;
        if (old != null) {
            try {
                old.disconnect();
            } catch (RuntimeException exception) {
                listener.onLog("DISCONNECT " + exception);
            } finally {
                // close() runs even if disconnect() threw, so the old GATT client is always
                // released.
                old.close();
            }
        }
        setState(State.DISCONNECTED);
    }

    private void failSession(@NonNull String code, @NonNull String message) {
        // The error is reported before teardown, so listeners see the error code and then
        // DISCONNECTED.
        error(code, message);
        disconnectInternal();
    }

    private void discover(@NonNull BluetoothGatt expected) {
        // Ignores stale sessions and second calls; for example, an MTU callback at 1 second and
        // the 4-second fallback start discovery just once.
        if (expected != gatt || discoveryStarted) return;
        setState(State.DISCOVERING);
        discoveryStarted = true;
        if (!expected.discoverServices()) {
            failSession("DISCOVERY_FAILED", "GATT did not accept discovery");
            return;
        }
        main.postDelayed(() -> {
            // services() moves the state to SUBSCRIBING or ends the session, so this 10-second
            // timeout fires only if no discovery result arrived.
            if (expected == gatt && state == State.DISCOVERING) {
                failSession("DISCOVERY_TIMEOUT", "Service discovery timed out");
            }
        }, 10000);
    }

    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(@NonNull BluetoothGatt expected, int status, int connectionState) {
            main.post(() -> {
                // Callbacks for a replaced or closed session are dropped after the hop to the main
                // looper.
                if (expected != gatt || closed) return;
                if (status == BluetoothGatt.GATT_SUCCESS && connectionState == BluetoothProfile.STATE_CONNECTED) {
                    setState(State.DISCOVERING);
                    /* If no MTU callback arrives, discovery still starts with the default ATT MTU of 23. */
                    if (!expected.requestMtu(512)) discover(expected);
                    // The fallback covers an accepted MTU request whose callback never comes;
                    // discover's guard turns it into a no-op when the MTU path already ran.
                    main.postDelayed(() -> discover(expected), 4_000);
                } else if (status != BluetoothGatt.GATT_SUCCESS || connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (status != BluetoothGatt.GATT_SUCCESS) error("GATT_STATUS", String.valueOf(status));
                    disconnectInternal();
                }
            });
        }

        @Override public void onMtuChanged(@NonNull BluetoothGatt expected, int updatedMtu, int status) {
            main.post(() -> {
                if (expected != gatt || closed) return;
                // On a failed exchange the MTU reset at connect (23) is kept and discovery still
                // proceeds.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = updatedMtu;
                listener.onLog(String.valueOf(mtu));
                discover(expected);
            });
        }

        @Override public void onServicesDiscovered(@NonNull BluetoothGatt expected, int status) {
            main.post(() -> {
                if (expected != gatt || closed) return;
                services(status);
            });
        }

        @Override public void onDescriptorWrite(@NonNull BluetoothGatt expected,
                                                @NonNull BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                // Only the descriptor being waited on counts, so a callback arriving after its
                // timeout ended the session, or for another descriptor, is ignored.
                if (expected != gatt || descriptor != pendingDescriptor || closed) return;
                pendingDescriptor = null;
                // Only the control characteristic is required: its failure ends the session, while
                // other subscriptions are logged and skipped.
                if (descriptor.getCharacteristic().getUuid().equals(Ai08Commands.CONTROL)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failSession("SUBSCRIBE_FAILED", "Control notification subscription failed");
                        return;
                    }
                    controlSubscribed = true;
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    /* Audio and file-data notifications are optional. */
                    listener.onLog("OPTIONAL_SUBSCRIBE_FAILED " + descriptor.getCharacteristic().getUuid());
                }
                subscribeNext();
            });
        }

        @Override public void onCharacteristicChanged(@NonNull BluetoothGatt expected,
                                                      @NonNull BluetoothGattCharacteristic characteristic,
                                                      @NonNull byte[] value) {
            // The value is copied before posting so the main-looper work sees the bytes as they
            // were when the callback ran.
            byte[] copy = value.clone();
            main.post(() -> {
                if (expected != gatt || closed) return;
                receive(characteristic.getUuid(), copy);
            });
        }

        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicChanged(@NonNull BluetoothGatt expected,
                                                      @NonNull BluetoothGattCharacteristic characteristic) {
            // From Android 13 the three-argument overload is called instead, so forwarding only on
            // older versions keeps each notification from being handled twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onCharacteristicChanged(expected, characteristic, characteristic.getValue());
            }
        }

        @Override public void onCharacteristicWrite(@NonNull BluetoothGatt expected,
                                                    @NonNull BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                // Write acknowledgements count only for the command characteristic while a request
                // is in flight.
                if (expected != gatt || active == null || !characteristic.getUuid().equals(Ai08Commands.WRITE) || closed) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failSession("WRITE_FAILED", String.valueOf(status));
                    return;
                }
                active.written = true;
                // finishRequest completes the request only if its terminal response has also
                // arrived; otherwise the notification completes it later.
                finishRequest();
            });
        }
    };

    /** Must run on the main looper. */
    private void services(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failSession("DISCOVERY_FAILED", String.valueOf(status));
            return;
        }
        // gatt is not null here because the calling callback already checked expected == gatt.
        BluetoothGattService service = gatt.getService(Ai08Commands.SERVICE);
        if (service == null) {
            failSession("UNSUPPORTED_DEVICE", "Expected XinWu service D0D0");
            return;
        }
        writer = service.getCharacteristic(Ai08Commands.WRITE);
        // The command characteristic must allow either write with response or write without
        // response.
        if (writer == null || (writer.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            failSession("MISSING_WRITE", "D0D1 does not support writes");
            return;
        }
        // Control is first in this order, so its CCCD is written first and controlSubscribed is
        // known before the optional ones are tried.
        UUID[] notifiers = {Ai08Commands.CONTROL, Ai08Commands.FILE_DATA, Ai08Commands.AUDIO};
        for (UUID uuid : notifiers) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            boolean required = uuid.equals(Ai08Commands.CONTROL);
            // A characteristic that is missing, lacks notify and indicate, or is refused locally
            // ends the session if it is control and is skipped otherwise.
            if (characteristic == null || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0
                    || !gatt.setCharacteristicNotification(characteristic, true)) {
                if (required) {
                    failSession("MISSING_CONTROL", "D0D3 notifications are unavailable");
                    return;
                }
                continue;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Ai08Commands.CCCD);
            if (descriptor == null) {
                if (required) {
                    failSession("MISSING_CCCD", "D0D3 CCCD is unavailable");
                    return;
                }
                continue;
            }
            // Descriptors are only queued here; subscribeNext writes them one at a time, each
            // started from the previous write's callback.
            descriptors.add(descriptor);
        }
        setState(State.SUBSCRIBING);
        subscribeNext();
    }

    /** Must run on the main looper. */
    private void subscribeNext() {
        if (gatt == null) return;
        // Taking the next descriptor also marks it pending; an empty queue means every
        // subscription has been attempted.
        pendingDescriptor = descriptors.poll();
        if (pendingDescriptor == null) {
            // For example, with control and audio queued, control succeeds, audio fails and is
            // logged, the queue empties and the state becomes READY.
            if (!controlSubscribed) {
                failSession("SUBSCRIBE_FAILED", "Control notifications are not ready");
                return;
            }
            setState(State.READY);
            return;
        }
        BluetoothGattDescriptor descriptor = pendingDescriptor;
        int properties = descriptor.getCharacteristic().getProperties();
        // Notification is chosen when the characteristic supports it, indication only when it does
        // not.
        descriptor.setValue((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            failSession("SUBSCRIBE_FAILED", "GATT rejected a CCCD write");
            return;
        }
        BluetoothGatt expected = gatt;
        main.postDelayed(() -> {
            // Fires only if this exact descriptor is still pending on the same gatt after 10
            // seconds.
            if (expected == gatt && descriptor == pendingDescriptor) {
                failSession("SUBSCRIBE_TIMEOUT", descriptor.getCharacteristic().getUuid().toString());
            }
        }, 10000);
    }

    /** Validates, copies and queues a command with its payload. */
    public void sendCommand(int command, @NonNull byte[] payload) {
        if (payload == null) throw new IllegalArgumentException("Payload is required");
        /* Validate and defensively copy the caller's buffer on the caller thread. This catches
         * command/length mistakes synchronously and prevents later mutation before dispatch. */
        byte[] copy = payload.clone();
        Ai08Commands.frame(command, copy);
        dispatch(() -> {
            // Commands sent before READY are reported as NOT_READY and dropped, not queued for
            // later.
            if (closed || state != State.READY) {
                error("NOT_READY", "Wait for State.READY before sending commands");
                return;
            }
            /* Caps the number of queued commands. */
            if (requests.size() >= 32) {
                error("QUEUE_FULL", "Wait for pending commands");
                return;
            }
            // With 32 already waiting the next call gets QUEUE_FULL; the request in flight is not
            // counted since it has been polled off the queue.
            requests.add(new Request(command, copy));
            // Does nothing while another request is in flight; finishRequest schedules the next
            // send.
            sendNext();
        });
    }

    /** Must run on the main looper. */
    private void sendNext() {
        // Keeps at most one command in flight and never writes after teardown or close.
        if (active != null || gatt == null || state != State.READY || closed) return;
        active = requests.poll();
        if (active == null) return;
        final Request sent = active;
        byte[] frame = Ai08Commands.frame(sent.command, sent.payload);
        // Three bytes of each ATT packet are its header: at MTU 23 a frame may be 20 bytes, at 512
        // up to 509.
        int attPayload = mtu - 3;
        if (frame.length > attPayload) {
            failSession("MTU_TOO_SMALL", "Command exceeds negotiated MTU");
            return;
        }
        /* A new directory request starts a fresh listing. */
        if (sent.command == Ai08Commands.GET_FILE_LIST) recordings.clear();
        // Write without response is used when the characteristic offers it; either way written is
        // set only from onCharacteristicWrite.
        writer.setWriteType((writer.getProperties() & BluetoothGattCharacteristic
                .PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        writer.setValue(frame);
        listener.onLog(WireCodec.hex(frame));
        if (!gatt.writeCharacteristic(writer)) {
            failSession("WRITE_REJECTED", "GATT rejected a command");
            return;
        }
        /* Fails the session if the command gets no terminal response in time. */
        main.postDelayed(() -> {
            // Compares identity with sent, so a request that already finished, or one cleared by
            // teardown, makes the 10-second timer a no-op.
            if (active == sent) {
                failSession("COMMAND_TIMEOUT", "No terminal response for command "
                        + Integer.toHexString(sent.command));
            }
        }, 10_000);
    }

    /** Completes only when GATT acknowledged the write and its expected terminal response arrived. */
    private void finishRequest() {
        // Called from both the write callback and receive(); whichever of the two conditions is
        // met last completes the request.
        if (active == null || !active.written || !active.answered) return;
        Request done = active;
        active = null;
        // The listener gets a copy, so changing it cannot affect the stored response.
        listener.onCommandResponse(done.command, done.response.clone());
        // Waits 200 ms before writing the next queued command; sendNext rechecks the session, so a
        // teardown in between leaves the queue idle.
        main.postDelayed(this::sendNext, 200);
    }

    /** Parses frames and accepts only a terminal response matching the active request. */
    private void receive(@NonNull UUID uuid, @NonNull byte[] value) {
        if (!uuid.equals(Ai08Commands.CONTROL)) {
            // Non-control data goes straight to the listener without parsing or logging.
            listener.onData(uuid, value);
            return;
        }
        listener.onLog(WireCodec.hex(value));
        try {
            // A frame the parser rejects is reported as CONTROL_PARSE and leaves the active
            // request waiting for its timeout.
            XinWuProtocol.ControlFrame frame = new XinWuProtocol.ControlFrame(value);
            // Every control frame is terminal except directory frames, which end the request only
            // with their terminator.
            boolean terminal = true;
            if (frame.command == Ai08Commands.GET_FILE_LIST) {
                // In a listing, a one-byte payload of 0x02 is the terminator and a 24-byte payload
                // is an entry; any other length is reported as DIRECTORY_LAYOUT.
                terminal = frame.payload.length == 1 && frame.payload[0] == 0x02;
                if (frame.payload.length == 24) {
                    XinWuProtocol.Recording item = XinWuProtocol.recording(frame);
                    recordings.put(item.name, item);
                } else if (!terminal) {
                    error("DIRECTORY_LAYOUT", "Unknown file directory payload length " + frame.payload.length);
                }
                // For example, three entries followed by the terminator deliver one read-only list
                // of those three in arrival order.
                if (terminal) listener.onRecordings(Collections.unmodifiableList(new ArrayList<>(recordings.values())));
            }
            // Credentials are reported whenever such a frame arrives, whether or not a WIFI_SWITCH
            // request is in flight.
            if (frame.command == Ai08Commands.WIFI_SWITCH && frame.payload.length > 2) {
                String[] credentials = XinWuProtocol.credentials(frame);
                listener.onWifiCredentials(credentials[0], credentials[1]);
            }
            // Any terminal frame with the active command completes it, including one the device
            // sent without being asked.
            if (active != null && frame.command == active.command && terminal) {
                active.response = frame.payload.clone();
                active.answered = true;
            }
            // onControl runs for every parsed frame before finishRequest, so listeners see the
            // frame before its onCommandResponse.
            listener.onControl(frame);
            finishRequest();
        } catch (Exception exception) {
            error("CONTROL_PARSE", exception.toString());
        }
    }

    /** Sends GET_DEVICE_INFO. */
    public void getDeviceInfo() { sendCommand(Ai08Commands.GET_DEVICE_INFO, new byte[0]); }
    /** Sends GET_IDENTITY. */
    public void getIdentity() { sendCommand(Ai08Commands.GET_IDENTITY, new byte[0]); }
    /** Sends GET_RECORD_INFO. */
    public void getRecordingState() { sendCommand(Ai08Commands.GET_RECORD_INFO, new byte[0]); }
    /** Sends GET_FILE_LIST; the listing is reported when its terminator arrives. */
    public void getRecordings() { sendCommand(Ai08Commands.GET_FILE_LIST, new byte[0]); }
    /** Sends START_RECORDING. */
    public void startRecording() { sendCommand(Ai08Commands.START_RECORDING, new byte[0]); }
    /** Sends STOP_RECORDING. */
    public void stopRecording() { sendCommand(Ai08Commands.STOP_RECORDING, new byte[0]); }
    /** Sends PAUSE_RECORDING. */
    public void pauseRecording() { sendCommand(Ai08Commands.PAUSE_RECORDING, new byte[0]); }
    /** Sends RESUME_RECORDING. */
    public void resumeRecording() { sendCommand(Ai08Commands.RESUME_RECORDING, new byte[0]); }

    /** Sends the given time as SET_TIME. */
    public void syncTime(@NonNull Calendar time) { sendCommand(Ai08Commands.SET_TIME, Ai08Commands.timePayload(time)); }

    /** Sends SET_PHONE_TYPE with value 0 to mark this client as Android. */
    public void setAndroidPhoneType() { sendCommand(Ai08Commands.SET_PHONE_TYPE, new byte[]{0}); }

    /** Sends WIFI_SWITCH with the flag as its one payload byte: 1 switches the hotspot on, 0 off. */
    public void enableWifi(boolean accessPointMode) { sendCommand(Ai08Commands.WIFI_SWITCH, new byte[]{(byte) (accessPointMode ? 1 : 0)}); }

    /** Idempotently closes GATT and invalidates this instance. */
    @Override public void close() {
        dispatch(() -> {
            // A second close() does nothing; after the first, usable() reports CLOSED for every
            // call.
            if (closed) return;
            closed = true;
            stopScanInternal();
            disconnectInternal();
            // Drops every pending timeout, scan stop and delayed send on the handler, including
            // callback work already posted and not yet run.
            main.removeCallbacksAndMessages(null);
        });
    }
}
