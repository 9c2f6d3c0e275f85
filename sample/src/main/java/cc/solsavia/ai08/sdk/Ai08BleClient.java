/*
 * Runs one BLE session with a recorder. It scans with a name filter, connects, asks for a larger
 * MTU, discovers services, writes each notification descriptor in turn and then serves a first-in,
 * first-out command queue with only one request in flight. Public methods reach the state through
 * dispatch(), and GATT and scan callbacks post to the main handler, so every field except state is
 * read and written on the main thread. Each callback and each delayed timeout checks that its
 * gatt, descriptor or request is still the current one, so an event from a replaced session cannot
 * end a newer one. close() is final.
 */
package cc.solsavia.ai08.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** BLE client for an AI08 running XinWu firmware.
 *
 * It exposes one outstanding GATT command at a time and never blocks.
 */
public final class Ai08BleClient implements AutoCloseable {
	/** Client state machine. */
	public enum State { DISCONNECTED, CONNECTING, DISCOVERING, SUBSCRIBING, READY }

	/** Asynchronous client callbacks.
	 *
	 * All callbacks are delivered on the main thread.
	 */
	public interface Listener {
		/** A scan result matched the requested name filter. */
		default void onScanResult(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {}
		/** Scanning stopped after completion, timeout, or failure. */
		default void onScanStopped() {}
		/** Connection state changed. */
		default void onState(State state) {}
		/** Stable error code and diagnostic message. */
		default void onError(String code, String message) {}
		/** Diagnostic protocol or BLE event. */
		default void onLog(String message) {}
		/** Parsed D0D3 control frame. */
		default void onControl(XinWuProtocol.ControlFrame frame) {}
		/** Immutable recording directory after the terminal file-list frame. */
		default void onRecordings(List<XinWuProtocol.Recording> recordings) {}
		/** WiFi credentials parsed from a WiFi switch response. */
		default void onWifiCredentials(String ssid, String password) {}
		/** Raw notification from a non-control characteristic. */
		default void onData(UUID characteristic, byte[] data) {}
		/** Terminal control response for the requested command. */
		default void onCommandResponse(int command, byte[] payload) {}
	}

	/**
	 * A request completes only when both its write has been acknowledged (written) and a terminal
	 * control frame with the same command code has arrived (answered). The two can come in either
	 * order, which is why finishRequest() tests both flags. The payload is cloned, so changes the
	 * caller makes after queuing do not alter the bytes sent.
	 */
	private static final class Request {
		final int command;
		final byte[] payload;
		boolean written;
		boolean answered;
		byte[] response;
		Request(int command, byte[] payload) { this.command = command; this.payload = payload.clone(); }
	}

	private final Context context;
	private final Listener listener;
	private final BluetoothAdapter adapter;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Commands waiting behind active. sendCommand() caps this at 32 entries, and
	 * disconnectInternal() clears it.
	 */
	private final ArrayDeque<Request> requests = new ArrayDeque<>();
	/**
	 * Descriptors are written one at a time. subscribeNext() takes the next one only after
	 * onDescriptorWrite has answered the previous one.
	 */
	private final ArrayDeque<BluetoothGattDescriptor> descriptors = new ArrayDeque<>();
	/**
	 * Keyed by recording name, so a repeated entry replaces the earlier one while keeping its
	 * first position. The map is emptied when a file-list command is sent.
	 */
	private final Map<String, XinWuProtocol.Recording> recordings = new LinkedHashMap<>();

	private BluetoothLeScanner scanner;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writer;
	/**
	 * volatile because getState() may be called from any thread, while every write happens on the
	 * main thread.
	 */
	private volatile State state = State.DISCONNECTED;
	/**
	 * Compared by identity in the command timeout, so a timer only fires against the request that
	 * armed it.
	 */
	private Request active;
	private BluetoothGattDescriptor pendingDescriptor;
	private boolean scanning;
	private boolean closed;
	/**
	 * discover() can be reached three ways: requestMtu refused, onMtuChanged, or the 4 s fallback.
	 * This flag lets only the first of them start discovery for each connection.
	 */
	private boolean discoveryStarted;
	private boolean controlSubscribed;
	private String scanName = "";
	/**
	 * 23 is the default ATT MTU. Command frames must fit in mtu - 3 bytes, so 20 bytes before any
	 * exchange succeeds.
	 */
	private int mtu = 23;

	/**
	 * Kept in a field so the same Runnable instance can be passed to removeCallbacks.
	 */
	private final Runnable stopScanTask = this::stopScanInternal;
	private final ScanCallback scanCallback = new ScanCallback() {
		// found() checks scanning again on the main thread, because a posted result can arrive
		// after the scan has stopped.
		@Override public void onScanResult(int callbackType, ScanResult result) { main.post(() -> found(result)); }
		@Override public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) main.post(() -> found(result));
		}
		@Override public void onScanFailed(int errorCode) {
			// The scanning guard stops a failure being reported for a scan that was already
			// stopped.
			main.post(() -> { if (scanning) { stopScanInternal(); error("SCAN_FAILED", String.valueOf(errorCode)); } });
		}
	};

	private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
		@Override public void onConnectionStateChange(BluetoothGatt current, int status, int newState) {
			main.post(() -> {
				// Drops events from a gatt that has been replaced or released, and every event
				// after close().
				if (current != gatt || closed) return;
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
					setState(State.DISCOVERING);
					// Discovery follows the MTU exchange, or starts directly if it is refused or stalls.
					if (!current.requestMtu(512)) discover(current);
					// Fallback in case the MTU callback never comes; discover() does nothing once
					// discovery has started.
					main.postDelayed(() -> discover(current), 4_000);
				} else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
					if (status != BluetoothGatt.GATT_SUCCESS) error("GATT_STATUS", String.valueOf(status));
					disconnectInternal();
				}
			});
		}

		@Override public void onMtuChanged(BluetoothGatt current, int negotiated, int status) {
			main.post(() -> {
				if (current != gatt || closed) return;
				// A failed exchange keeps the previous value, which connect() reset to 23.
				if (status == BluetoothGatt.GATT_SUCCESS) mtu = negotiated;
				listener.onLog(String.valueOf(mtu));
				discover(current);
			});
		}

		@Override public void onServicesDiscovered(BluetoothGatt current, int status) {
			main.post(() -> { if (current == gatt && !closed) services(status); });
		}

		@Override public void onDescriptorWrite(BluetoothGatt current, BluetoothGattDescriptor descriptor, int status) {
			main.post(() -> {
				// Only the descriptor currently awaited counts. A late reply for a write that
				// already timed out is ignored.
				if (current != gatt || descriptor != pendingDescriptor || closed) return;
				pendingDescriptor = null;
				UUID uuid = descriptor.getCharacteristic().getUuid();
				if (uuid.equals(Ai08Commands.CONTROL)) {
					if (status != BluetoothGatt.GATT_SUCCESS) {
						failSession("SUBSCRIBE_FAILED", "Control notification subscription failed");
						return;
					}
					// subscribeNext() requires this flag once the descriptor queue is empty.
					controlSubscribed = true;
				} else if (status != BluetoothGatt.GATT_SUCCESS) {
					// Audio and file-data notifications are optional.
					listener.onLog("OPTIONAL_SUBSCRIBE_FAILED " + descriptor.getCharacteristic().getUuid());
				}
				subscribeNext();
			});
		}

		@Override public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic characteristic, byte[] value) {
			// The copy is what the main-thread handler later reads, so later changes to value
			// cannot reach receive().
			byte[] copy = value.clone();
			main.post(() -> { if (current == gatt && !closed) receive(characteristic.getUuid(), copy); });
		}

		@Override @SuppressWarnings("deprecation") public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic characteristic) {
			// Below API 33 the platform calls only this two-argument form. It reads the value from
			// the characteristic and forwards it to the three-argument override, so both paths
			// share the copy-and-post logic.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				onCharacteristicChanged(current, characteristic, characteristic.getValue());
			}
		}

		@Override public void onCharacteristicWrite(BluetoothGatt current, BluetoothGattCharacteristic characteristic, int status) {
			main.post(() -> {
				// Only acknowledgements for writes on the command characteristic, made while a
				// request is active, are counted.
				if (current != gatt || active == null || !characteristic.getUuid().equals(Ai08Commands.WRITE) || closed) return;
				if (status != BluetoothGatt.GATT_SUCCESS) { failSession("WRITE_FAILED", String.valueOf(status)); return; }
				active.written = true;
				finishRequest();
			});
		}
	};

	public Ai08BleClient(Context context, Listener listener) {
		if (context == null || listener == null) throw new IllegalArgumentException("Context and listener are required");
		// Keeping the application context means the client holds no reference to a shorter-lived
		// context that was passed in.
		this.context = context.getApplicationContext();
		this.listener = listener;
		BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		// A null adapter makes usable() report NO_BLUETOOTH on every call, instead of failing
		// here.
		this.adapter = manager == null ? null : manager.getAdapter();
	}

	/** Current state. */
	public State getState() { return state; }

	private void dispatch(Runnable action) {
		// Runs inline when already on the main thread and posts otherwise, so all state changes
		// happen on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) action.run(); else main.post(action);
	}

	private void setState(State next) { state = next; listener.onState(next); }
	private void error(String code, String message) { listener.onError(code, message); }

	/**
	 * Checked in order: closed, adapter, BLUETOOTH_CONNECT (API 31 and later only), then whether
	 * Bluetooth is enabled. The first failure is the one reported.
	 */
	private boolean usable() {
		if (closed) { error("CLOSED", "Create a new SDK instance after close()"); return false; }
		if (adapter == null) { error("NO_BLUETOOTH", "Bluetooth LE is unavailable"); return false; }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			error("PERMISSION", "BLUETOOTH_CONNECT is required"); return false;
		}
		if (!adapter.isEnabled()) { error("BLUETOOTH_OFF", "Enable Bluetooth in the host application"); return false; }
		return true;
	}

	/** Start unfiltered discovery and match names case-insensitively.
	 *
	 * @param nameContains device-name fragment
	 * @param millis 1–120 second duration
	 */
	public void startScan(String nameContains, long millis) {
		// The duration is checked on the caller's thread and throws. Later problems are reported
		// through onError instead.
		if (millis < 1_000 || millis > 120_000) throw new IllegalArgumentException("Scan duration must be 1..120 seconds");
		dispatch(() -> {
			if (!usable()) return;
			// Scanning needs BLUETOOTH_SCAN on API 31 and later, and fine location before that.
			String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android.Manifest.permission.BLUETOOTH_SCAN : android.Manifest.permission.ACCESS_FINE_LOCATION;
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				error("PERMISSION", permission + " is required"); return;
			}
			// Restarting a scan first stops the previous scan and its auto-stop timer.
			stopScanInternal();
			// Matching is case-insensitive via Locale.ROOT. A null or empty fragment matches every
			// name, because contains("") is true.
			scanName = nameContains == null ? "" : nameContains.toLowerCase(Locale.ROOT);
			scanner = adapter.getBluetoothLeScanner();
			if (scanner == null) { error("SCAN_UNAVAILABLE", "Bluetooth scanner is unavailable"); return; }
			try {
				// No scan filter; names are matched in found().
				scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
				scanning = true;
				// Stops automatically after millis; for example, 12_000 ends the scan after 12 s.
				main.postDelayed(stopScanTask, millis);
			} catch (RuntimeException scanError) { error("SCAN_FAILED", scanError.toString()); }
		});
	}

	/** Stop an active scan idempotently. */
	public void stopScan() { dispatch(this::stopScanInternal); }

	private void stopScanInternal() {
		// The timer is removed even when no scan is running, so a stale stop cannot fire later.
		main.removeCallbacks(stopScanTask);
		if (!scanning) return;
		scanning = false;
		try {
			if (scanner != null) scanner.stopScan(scanCallback);
		} catch (RuntimeException stopError) { listener.onLog("STOP_SCAN " + stopError); }
		// Reported only on an actual transition from scanning to stopped.
		listener.onScanStopped();
	}

	private void found(ScanResult result) {
		if (!scanning || closed) return;
		try {
			// Uses the advertised name, then the cached device name, then "". An unnamed device
			// therefore matches only an empty filter: "".contains("ai08") is false.
			String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
			if (name == null) name = result.getDevice().getName();
			if (name == null) name = "";
			if (!name.toLowerCase(Locale.ROOT).contains(scanName)) return;
			// The listener receives its own copy of the record bytes, or an empty array when there
			// is no record.
			byte[] record = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes().clone();
			listener.onScanResult(result.getDevice(), name, result.getRssi(), record);
		} catch (RuntimeException resultError) { error("SCAN_RESULT", resultError.toString()); }
	}

	/** Connect over LE and begin GATT setup. */
	public void connect(BluetoothDevice device) {
		if (device == null) throw new IllegalArgumentException("Device is required");
		dispatch(() -> {
			if (!usable()) return;
			stopScanInternal();
			// Tears down any earlier session first, which always reports DISCONNECTED before
			// CONNECTING.
			disconnectInternal();
			// Per-connection flags and the MTU are reset before the new gatt can deliver
			// callbacks.
			discoveryStarted = false;
			controlSubscribed = false;
			mtu = 23;
			setState(State.CONNECTING);
			try {
				gatt = device.connectGatt(context, false, callbacks, BluetoothDevice.TRANSPORT_LE);
				if (gatt == null) { failSession("CONNECT_FAILED", "connectGatt returned null"); return; }
				// Captured so the timeout applies only to this connection attempt.
				BluetoothGatt current = gatt;
				main.postDelayed(() -> {
					// After 20 s the session fails only if this same gatt is still CONNECTING.
					if (current != null && current == gatt && state == State.CONNECTING) failSession("CONNECT_TIMEOUT", "Connection timed out");
				}, 20_000);
			} catch (RuntimeException connectError) { failSession("CONNECT_FAILED", connectError.toString()); }
		});
	}

	/** Disconnect and reset all owned BLE resources. */
	public void disconnect() { dispatch(this::disconnectInternal); }

	private void disconnectInternal() {
		BluetoothGatt current = gatt;
		// gatt is cleared before disconnect() and close(), so any callback posted afterwards fails
		// its current == gatt check.
		gatt = null;
		writer = null;
		active = null;
		pendingDescriptor = null;
		requests.clear();
		descriptors.clear();
		recordings.clear();
		controlSubscribed = false;
		if (current != null) {
			try { current.disconnect(); }
			catch (RuntimeException disconnectError) { listener.onLog("DISCONNECT " + disconnectError); }
			finally { current.close(); }
		}
		// Emitted on every call, even when no session existed.
		setState(State.DISCONNECTED);
	}

	private void failSession(String code, String message) {
		error(code, message);
		disconnectInternal();
	}

	private void discover(BluetoothGatt current) {
		// Ignores stale gatt objects and repeat calls within the same connection.
		if (current != gatt || discoveryStarted) return;
		setState(State.DISCOVERING);
		discoveryStarted = true;
		if (!current.discoverServices()) { failSession("DISCOVERY_FAILED", "GATT did not accept discovery"); return; }
		// Discovery must finish within 10 s, or the session fails.
		main.postDelayed(() -> {
			if (current == gatt && state == State.DISCOVERING) failSession("DISCOVERY_TIMEOUT", "Service discovery timed out");
		}, 10_000);
	}

	private void services(int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) { failSession("DISCOVERY_FAILED", String.valueOf(status)); return; }
		// gatt is non-null here because the posted callback already matched it to the current
		// session.
		BluetoothGattService service = gatt.getService(Ai08Commands.SERVICE);
		if (service == null) { failSession("UNSUPPORTED_DEVICE", "Expected XinWu service D0D0"); return; }
		writer = service.getCharacteristic(Ai08Commands.WRITE);
		// The command characteristic must allow at least one of: write with response, or write
		// without response.
		if (writer == null || (writer.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
			failSession("MISSING_WRITE", "D0D1 does not support writes"); return;
		}
		// Only the control characteristic is required. The other two are skipped when absent,
		// cannot notify, cannot be enabled, or lack a CCCD.
		UUID[] uuids = { Ai08Commands.CONTROL, Ai08Commands.FILE_DATA, Ai08Commands.AUDIO };
		for (UUID uuid : uuids) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			boolean required = uuid.equals(Ai08Commands.CONTROL);
			// setCharacteristicNotification only enables local delivery; the CCCD write queued
			// below is what turns notifications on at the device.
			if (characteristic == null || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0
				|| !gatt.setCharacteristicNotification(characteristic, true)) {
				if (required) { failSession("MISSING_CONTROL", "D0D3 notifications are unavailable"); return; }
				continue;
			}
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Ai08Commands.CCCD);
			if (descriptor == null) {
				if (required) { failSession("MISSING_CCCD", "D0D3 CCCD is unavailable"); return; }
				continue;
			}
			descriptors.add(descriptor);
		}
		setState(State.SUBSCRIBING);
		subscribeNext();
	}

	private void subscribeNext() {
		if (gatt == null) return;
		// poll() returns null on an empty queue, which marks the end of setup.
		pendingDescriptor = descriptors.poll();
		if (pendingDescriptor == null) {
			// READY is reached only if the control descriptor write succeeded.
			if (!controlSubscribed) { failSession("SUBSCRIBE_FAILED", "Control notifications are not ready"); return; }
			setState(State.READY);
			return;
		}
		BluetoothGattDescriptor current = pendingDescriptor;
		// Notifications are preferred when the characteristic supports them; indications are used
		// otherwise.
		boolean notification = (current.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
		current.setValue(notification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		if (!gatt.writeDescriptor(current)) { failSession("SUBSCRIBE_FAILED", "GATT rejected a CCCD write"); return; }
		BluetoothGatt currentGatt = gatt;
		main.postDelayed(() -> {
			// Each descriptor write gets 10 s, measured from the moment it was issued.
			if (currentGatt == gatt && current == pendingDescriptor) failSession("SUBSCRIBE_TIMEOUT", current.getCharacteristic().getUuid().toString());
		}, 10_000);
	}

	/** Queue one control command.
	 *
	 * The payload is copied immediately.
	 */
	public void sendCommand(int command, byte[] payload) {
		if (payload == null) throw new IllegalArgumentException("Payload is required");
		byte[] copy = payload.clone();
		Ai08Commands.frame(command, copy); // Validate before crossing the BLE callback boundary.
		dispatch(() -> {
			// Commands are accepted only in READY. Nothing is queued before that, so callers must
			// wait for the state change.
			if (closed || state != State.READY) { error("NOT_READY", "Wait for State.READY before sending commands"); return; }
			// At most 32 commands may wait behind the active one.
			if (requests.size() >= 32) { error("QUEUE_FULL", "Wait for pending commands"); return; }
			requests.add(new Request(command, copy));
			sendNext();
		});
	}

	private void sendNext() {
		// Only one request may be in flight. Later requests stay in the queue until
		// finishRequest() schedules the next send.
		if (active != null || gatt == null || state != State.READY || closed) return;
		active = requests.poll();
		if (active == null) return;
		Request current = active;
		byte[] frame = Ai08Commands.frame(current.command, current.payload);
		// With the default MTU of 23, a frame must be at most 20 bytes. After a 512-byte exchange
		// it may be up to 509 bytes.
		if (frame.length > mtu - 3) { failSession("MTU_TOO_SMALL", "Command exceeds negotiated MTU"); return; }
		// The directory is emptied when the request is sent, so the reply builds a fresh list.
		if (current.command == Ai08Commands.GET_FILE_LIST) recordings.clear();
		// Write-without-response is used when the characteristic supports it.
		boolean noResponse = (writer.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
		writer.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		writer.setValue(frame);
		listener.onLog(WireCodec.hex(frame));
		if (!gatt.writeCharacteristic(writer)) { failSession("WRITE_REJECTED", "GATT rejected a command"); return; }
		// A command that has neither completed nor failed within 10 s of being sent ends the
		// session.
		main.postDelayed(() -> {
			if (active == current) failSession("COMMAND_TIMEOUT", "No terminal response for command " + Integer.toHexString(current.command));
		}, 10_000);
	}

	private void finishRequest() {
		if (active != null && active.written && active.answered) {
			Request finished = active;
			active = null;
			listener.onCommandResponse(finished.command, finished.response.clone());
			// Waits 200 ms between a completed command and sending the next queued one.
			main.postDelayed(this::sendNext, 200);
		}
	}

	private void receive(UUID characteristic, byte[] value) {
		// Any characteristic other than control goes to onData unparsed.
		if (!characteristic.equals(Ai08Commands.CONTROL)) { listener.onData(characteristic, value); return; }
		listener.onLog(WireCodec.hex(value));
		try {
			XinWuProtocol.ControlFrame frame = new XinWuProtocol.ControlFrame(value);
			// Every non-file-list frame is terminal. A file-list frame is terminal only when its
			// payload is the single byte 2. For example, a 24-byte payload adds one entry without
			// ending the list, while payload {2} delivers the collected list.
			boolean terminalFile = frame.command != Ai08Commands.GET_FILE_LIST
				|| frame.payload.length == 1 && frame.payload[0] == 2;
			if (frame.command == Ai08Commands.GET_FILE_LIST) {
				if (frame.payload.length == 24) {
					XinWuProtocol.Recording recording = XinWuProtocol.recording(frame);
					recordings.put(recording.name, recording);
				} else if (!terminalFile) {
					error("DIRECTORY_LAYOUT", "Unknown file directory payload length " + frame.payload.length);
				}
				// The listener receives an unmodifiable copy taken at the terminal frame.
				if (terminalFile) listener.onRecordings(Collections.unmodifiableList(new ArrayList<>(recordings.values())));
			}
			// Only payloads longer than 2 bytes are parsed for credentials.
			if (frame.command == Ai08Commands.WIFI_SWITCH && frame.payload.length > 2) {
				String[] credentials = XinWuProtocol.credentials(frame);
				listener.onWifiCredentials(credentials[0], credentials[1]);
			}
			// The answer is matched to the active request by command code alone.
			if (active != null && frame.command == active.command && terminalFile) {
				active.response = frame.payload.clone();
				active.answered = true;
			}
			listener.onControl(frame);
			// A parse failure jumps to the catch and skips this call, so the active request is
			// left to its command timeout.
			finishRequest();
		} catch (Exception parseError) { error("CONTROL_PARSE", parseError.toString()); }
	}

	/**
	 * Each helper goes through sendCommand(), so it follows the same READY check, queue limit and
	 * validation.
	 */
	public void getDeviceInfo() { sendCommand(Ai08Commands.GET_DEVICE_INFO, new byte[0]); }
	public void getIdentity() { sendCommand(Ai08Commands.GET_IDENTITY, new byte[0]); }
	public void getRecordingState() { sendCommand(Ai08Commands.GET_RECORD_INFO, new byte[0]); }
	public void getRecordings() { sendCommand(Ai08Commands.GET_FILE_LIST, new byte[0]); }
	public void startRecording() { sendCommand(Ai08Commands.START_RECORDING, new byte[0]); }
	public void stopRecording() { sendCommand(Ai08Commands.STOP_RECORDING, new byte[0]); }
	public void pauseRecording() { sendCommand(Ai08Commands.PAUSE_RECORDING, new byte[0]); }
	public void resumeRecording() { sendCommand(Ai08Commands.RESUME_RECORDING, new byte[0]); }
	public void syncTime(Calendar calendar) { sendCommand(Ai08Commands.SET_TIME, Ai08Commands.timePayload(calendar)); }
	public void setAndroidPhoneType() { sendCommand(Ai08Commands.SET_PHONE_TYPE, new byte[] { 0 }); }
	public void enableWifi(boolean enabled) { sendCommand(Ai08Commands.WIFI_SWITCH, new byte[] { (byte) (enabled ? 1 : 0) }); }

	/** Permanently close this instance and release callbacks. */
	@Override public void close() {
		dispatch(() -> {
			if (closed) return;
			// Set first, so callbacks already posted see closed and return early.
			closed = true;
			stopScanInternal();
			disconnectInternal();
			// Removes every pending post, including timeouts, queued scan results and the delayed
			// sendNext.
			main.removeCallbacksAndMessages(null);
		});
	}
}
