/*
 * Connects Android's Bluetooth Low Energy APIs to native code. It reports the adapter's state,
 * runs one filtered scan at a time and keeps any number of GATT connections, each with its own
 * queue of reads, writes and notification switches. Most public methods post their work to one
 * lazily created handler thread. startScan and connect instead wait up to two seconds for that
 * work through runAndWait. Connection callbacks are delivered on that same thread, so the
 * connections map and each connection's queue are only changed there. Results go back through the
 * native methods, and a connection's queue starts only once service discovery has finished.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The Android side of Gpui Bluetooth: a scan and any number of connections, calling back into native
 * code when something happens.
 *
 * <p>One thread does every Bluetooth call.
 */
public final class GpuiBluetooth {
    private static final String TAG = "GpuiBluetooth";

    // Bluetooth's state.
    private static final int UNSUPPORTED = 0;
    private static final int OFF = 1;
    private static final int ON = 2;

    // A connection's state.
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    // A value to read, to write, or a wish that a characteristic speak.
    private static final int READ = 0, WRITE = 1, NOTIFY = 2;

    // A device whose signal barely changes is reported at most this often.
    private static final long REPORT_INTERVAL_MS = 1000;

    /**
     * Compared by identity in next, so it is built with new String: a failure message that happens
     * to read the same is a different object and still counts as a failure.
     */
    private static final String FINISHED = new String("finished");

    // The descriptor that switches notifications and indications on and off.
    private static final UUID CLIENT_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created on first use by handler() and kept from then on; every posted task and every
     * connection's callbacks run on its thread.
     */
    private static Handler handler;
    /**
     * Non-null once watch has registered, which makes later watch calls do nothing.
     */
    private static BroadcastReceiver stateReceiver;
    /**
     * The running scan's callback, or null; stopScanNow needs this same object to stop the scan,
     * and a new scan stops the old one first.
     */
    private static ScanCallback scan;

    /**
     * For each device address, the time and signal strength of its last report, used by found to
     * drop repeats; cleared when a scan starts.
     */
    private static final HashMap<String, long[]> reported = new HashMap<>();
    /**
     * Open connections by id. Removing an entry is what makes later callbacks for that connection
     * return early, since they check that the map still holds them.
     */
    private static final HashMap<Integer, Connection> connections = new HashMap<>();
    /**
     * Ids start at 1 and are never reused, so -1 can mean failure.
     */
    private static int nextConnection = 1;

    private GpuiBluetooth() {}

    /**
     * Synchronized so that two threads calling at once don't each start a thread; the first caller
     * creates it.
     */
    private static synchronized Handler handler() {
        if (handler == null) {
            final HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * Null when the device has no Bluetooth service, which every caller treats as no Bluetooth.
     */
    private static BluetoothAdapter adapter(Context context) {
        final BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager != null ? manager.getAdapter() : null;
    }

    /** Whether Bluetooth is missing, off or on. */
    public static int state(Activity context) {
        // Both an adapter and the low-energy feature are needed; classic Bluetooth alone counts as
        // unsupported.
        final BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return UNSUPPORTED;
        return adapter.isEnabled() ? ON : OFF;
    }

    /** To report the switch being thrown, while the application is there. */
    public static void watch(Activity context) {
        // The application context lets the receiver outlive the activity that asked for it.
        final Context application = context.getApplicationContext();
        handler().post(() -> {
            // Runs on the handler thread, so the check and the assignment below can't race with
            // another watch call.
            if (stateReceiver != null || adapter(application) == null) return;

            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Only the final on and off states are reported; the turning-on and
                    // turning-off states, and a missing extra read as 0, match neither branch.
                    final int now = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (now == BluetoothAdapter.STATE_ON) {
                        nativeState(ON);
                    } else if (now == BluetoothAdapter.STATE_OFF) {
                        // Turning Bluetooth off takes every connection with it, and says so once.
                        handler().post(GpuiBluetooth::stopped);
                        // onReceive runs on the handler thread, so the posted stopped runs only
                        // after this call returns: native code hears OFF before each connection's
                        // DISCONNECTED.
                        nativeState(OFF);
                    }
                }
            };
            // The handler is passed as the scheduler, which is what puts onReceive on the handler
            // thread.
            ContextCompat.registerReceiver(application, stateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    null, handler(), ContextCompat.RECEIVER_EXPORTED);
        });
    }

    /** Ask for Bluetooth to be switched on; the person has to agree to it. */
    public static boolean requestEnable(Activity context) {
        try {
            // True means only that the system prompt was started, not that Bluetooth is on; the
            // outcome arrives later through watch's receiver, if registered.
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "enable: " + e);
            return false;
        }
    }

    /**
     * Starts a scan for the comma-separated service UUIDs: null if it could be started, and what was
     * wrong if not.
     */
    public static String startScan(Activity context, String services) {
        final BluetoothAdapter adapter = adapter(context);
        // Both checks give the same message because getBluetoothLeScanner returns null while
        // Bluetooth is off.
        if (adapter == null || !adapter.isEnabled()) return "Bluetooth is off.";
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return "Bluetooth is off.";

        final List<ScanFilter> filters = new ArrayList<>();
        // Empty parts are skipped, so "a,,b" yields two filters; a part that fails to parse
        // returns its message before any scan is touched.
        for (final String part : services.split(",")) {
            if (part.isEmpty()) continue;
            try {
                filters.add(new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(part)).build());
            } catch (IllegalArgumentException e) {
                return "Not a UUID: " + part;
            }
        }
        // Low-latency mode favors quick discovery over battery.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // A one-element array so the lambda can hand a result back; it stays null unless the
        // permission check fails.
        final String[] result = {null};
        final boolean done = runAndWait(() -> {
            // Any earlier scan is stopped and the throttle forgotten, so each call replaces the
            // previous scan and every device is reported afresh.
            stopScanNow(adapter);
            reported.clear();
            // Kept in both a local and the field: the local is what startScan is given, the field
            // is what stopScanNow later stops.
            final ScanCallback callback = scan = new ScanCallback() {
                @Override
                public void onScanResult(int type, ScanResult result) {
                    found(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) found(result);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan clears the field so that a later stopScanNow has nothing to
                    // stop.
                    scan = null;
                    nativeScanFailed(errorCode);
                }
            };
            try {
                scanner.startScan(filters, settings, callback);
            } catch (SecurityException e) {
                // Without permission no scan exists, so the field is cleared before saying why.
                scan = null;
                result[0] = "Bluetooth permission not granted.";
            }
        });
        return done ? result[0] : "Bluetooth did not answer.";
    }

    /** Stops the scan, if there is one. */
    public static void stopScan(Activity context) {
        final BluetoothAdapter adapter = adapter(context);
        // The adapter is looked up now, but the stop runs on the handler thread, after any
        // startScan task already posted.
        handler().post(() -> stopScanNow(adapter));
    }

    private static void stopScanNow(BluetoothAdapter adapter) {
        // Also the case after a failed scan or after Bluetooth went off.
        if (scan == null) return;
        try {
            // With Bluetooth off there may be no scanner; the field is still cleared below, so the
            // callback is dropped either way.
            final BluetoothLeScanner scanner = adapter != null
                    ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) scanner.stopScan(scan);
        } catch (Exception e) {
            Log.w(TAG, "stop scan: " + e);
        }
        scan = null;
    }

    /**
     * Turns one scan result into a nativeFound call unless it is a near repeat of the last report
     * for that address.
     */
    private static void found(ScanResult r) {
        final BluetoothDevice device = r.getDevice();
        final String address = device.getAddress();
        final int rssi = r.getRssi();
        final long now = SystemClock.elapsedRealtime();

        final long[] last = reported.get(address);
        // A result is dropped when it comes within a second of the last report and its signal
        // moved by less than 6. Example: reported at 5000 ms with -70; at 5400 ms, -73 is dropped
        // (3 apart) while -78 is reported (8 apart).
        if (last != null && now - last[0] < REPORT_INTERVAL_MS && Math.abs(last[1] - rssi) < 6)
            return;
        // Updated only when a result is reported, so the second is measured from the last report,
        // not the last sighting.
        reported.put(address, new long[]{now, rssi});

        final ScanRecord record = r.getScanRecord();
        // The advertised name comes first; the cached device name is the fallback and needs a
        // permission.
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) try {
            name = device.getName();
        } catch (SecurityException ignored) {
            // Without the permission the name stays unknown.
        }
        final StringBuilder uuids = new StringBuilder();
        // Advertised service UUIDs joined with commas, the same form startScan takes; empty when
        // none were advertised.
        if (record != null && record.getServiceUuids() != null) for (ParcelUuid uuid : record.getServiceUuids()) {
            if (uuids.length() > 0) uuids.append(',');
            uuids.append(uuid.toString());
        }
        // A missing name goes over as an empty string.
        nativeFound(address, name != null ? name : "", rssi, uuids.toString(), r.isConnectable());
    }

    /**
     * Runs on the handler thread after Bluetooth goes off; the scan is gone with the radio, so the
     * field is simply cleared.
     */
    private static void stopped() {
        scan = null;
        // Iterates over a copy of the keys because each entry is removed inside the loop; removing
        // first makes the connection's own later callbacks return early.
        for (final Integer id : new ArrayList<>(connections.keySet())) {
            final Connection connection = connections.remove(id);
            connection.close("Bluetooth turned off.");
        }
    }

    /** Connects to the device at the address. Returns the connection's id, or -1. */
    public static int connect(Activity context, String address) {
        final BluetoothAdapter adapter = adapter(context);
        // An invalid address fails at once with -1, before any id is used up.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return -1;
        final Context application = context.getApplicationContext();

        // Stays -1 if the task did not run within runAndWait's two seconds.
        final int[] id = {-1};
        runAndWait(() -> {
            id[0] = nextConnection++;
            final Connection connection = new Connection(id[0]);
            connections.put(id[0], connection);
            // Native code hears CONNECTING with the id before connectGatt, so any state change
            // that follows comes after it.
            nativeConnection(id[0], CONNECTING, 0);
            try {
                // No automatic reconnect, the low-energy transport, and callbacks delivered on the
                // handler thread, so they share one thread with the queue and the connections map.
                connection.gatt = adapter.getRemoteDevice(address).connectGatt(application,
                        false, connection, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M,
                        handler());
            } catch (SecurityException e) {
                // With permission missing, the entry is withdrawn and DISCONNECTED is reported
                // with status -1, yet the id is still returned.
                connections.remove(id[0]);
                nativeConnection(id[0], DISCONNECTED, -1);
            }
        });
        return id[0];
    }

    /** Closes the connection. */
    public static void disconnect(int id) {
        handler().post(() -> {
            // Removed before closing, so the stack's later disconnect callback finds the map no
            // longer holds it and reports nothing more.
            final Connection connection = connections.remove(id);
            if (connection != null) connection.close("Disconnected.");
        });
    }

    /** Reads a characteristic. */
    public static void read(int id, long request, String service, String characteristic) {
        // request is the caller's token; nativeDone hands it back when the operation ends.
        enqueue(id, new Op(READ, request, service, characteristic, null, false));
    }

    /** Writes a characteristic. */
    public static void write(int id, long request, String service, String characteristic,
                             byte[] value, boolean confirm) {
        // confirm picks a write the device acknowledges over one it does not.
        enqueue(id, new Op(WRITE, request, service, characteristic, value, confirm));
    }

    /** Switches a characteristic's notifications on or off. */
    public static void setNotify(int id, long request, String service, String characteristic, boolean on) {
        enqueue(id, new Op(NOTIFY, request, service, characteristic, null, on));
    }

    /**
     * Queues the operation on the handler thread; an unknown or closed id fails it at once with
     * "Not connected."
     */
    private static void enqueue(int id, Op op) {
        handler().post(() -> {
            final Connection connection = connections.get(id);
            if (connection == null) {
                nativeDone(op.request, false, "Not connected.", null);
                return;
            }
            connection.queue.add(op);
            // Starts it now if the connection is ready and idle; otherwise it waits its turn.
            connection.next();
        });
    }

    /**
     * Runs the task on the handler thread and waits up to two seconds, returning whether it
     * finished in time; a task that timed out may still run later.
     */
    private static boolean runAndWait(Runnable task) {
        // Already on the handler thread: waiting here would block the very thread that has to run
        // the task, so it runs inline.
        if (handler().getLooper().isCurrentThread()) {
            task.run();
            return true;
        }
        final Object lock = new Object();
        final boolean[] done = {false};
        handler().post(() -> {
            task.run();
            // Setting the flag under the lock makes the task's writes visible to the caller, which
            // reads results only after taking the same lock.
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        });
        synchronized (lock) {
            // Waits at most two seconds.
            final long until = SystemClock.uptimeMillis() + 2000;
            while (!done[0]) {
                final long left = until - SystemClock.uptimeMillis();
                // Time is up; the caller gets false even though the task may still be pending.
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // Interruption ends the wait early and counts as not done.
                    return false;
                }
            }
            return true;
        }
    }

    private static native void nativeFound(String address, String name, int rssi, String services, boolean connectable);
    private static native void nativeScanFailed(int errorCode);
    /**
     * status is 0 for a local close or a successful connection, -1 when permission is missing, and
     * the stack's own status on a remote disconnect.
     */
    private static native void nativeConnection(int id, int state, int status);
    private static native void nativeServices(int id, String catalogue);
    private static native void nativeValue(int id, String service, String characteristic, byte[] value);
    /**
     * value is non-null only for reads.
     */
    private static native void nativeDone(long request, boolean success, String message, byte[] value);
    private static native void nativeState(int state);

    /**
     * One GATT connection and its callbacks: operations wait in queue, at most one is current, and
     * ready holds them all back until services are known.
     */
    private static final class Connection extends BluetoothGattCallback {
        final int id;
        final ArrayDeque<Op> queue = new ArrayDeque<>();
        /**
         * The operation whose completion callback is awaited; null when idle.
         */
        Op current;
        /**
         * Set once services are discovered and cleared on disconnect; until then queued operations
         * just wait.
         */
        boolean ready;
        BluetoothGatt gatt;

        Connection(int id) {
            this.id = id;
        }

        /**
         * Callers remove the connection from the map first, so the stack's own disconnect callback
         * afterwards is ignored and DISCONNECTED is reported here instead.
         */
        void close(String reason) {
            // Pending requests fail with the reason before the link goes, so each one hears why.
            fail(reason);
            if (gatt != null) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (SecurityException ignored) {
                }
                gatt = null;
            }
            nativeConnection(id, DISCONNECTED, 0);
        }

        void fail(String reason) {
            // The current operation fails first, then the queue front to back, each with the same
            // reason.
            if (current != null) nativeDone(current.request, false, reason, null);
            current = null;
            for (Op op : queue) nativeDone(op.request, false, reason, null);
            queue.clear();
        }

        /** The stack does one thing at a time, so so does this. */
        void next() {
            // Loops because an operation can end at once, failed or FINISHED, and the next one may
            // then start; it stops as soon as one is under way.
            while (ready && current == null && !queue.isEmpty()) {
                final Op op = queue.poll();
                final String failure = start(op);
                if (failure == null) current = op;
                else if (failure == FINISHED) nativeDone(op.request, true, "", null);
                else nativeDone(op.request, false, failure, null);
            }
        }

        /** null: it is under way. FINISHED: nothing more had to happen. Anything else, why not. */
        String start(Op op) {
            // The service and characteristic are looked up from their strings each time, so a
            // malformed or unknown UUID fails only this operation.
            final BluetoothGattService service;
            try {
                service = gatt.getService(UUID.fromString(op.service));
            } catch (IllegalArgumentException e) {
                return "Not a UUID: " + op.service;
            }
            if (service == null) return "The device has no service " + op.service + ".";
            final BluetoothGattCharacteristic c;
            try {
                c = service.getCharacteristic(UUID.fromString(op.characteristic));
            } catch (IllegalArgumentException e) {
                return "Not a UUID: " + op.characteristic;
            }
            if (c == null) return "The service has no characteristic " + op.characteristic + ".";

            // Each branch returns null when the stack accepted the request; the answer comes later
            // in a callback that calls done.
            try {
                switch (op.kind) {
                    case READ:
                        return gatt.readCharacteristic(c) ? null : "Read refused.";
                    case WRITE: {
                        // With confirmation the device acknowledges the write; without, it does not.
                        final int type = op.flag ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                        // From API 33 the value goes with the call and a status code comes back;
                        // earlier versions store the value and write type on the characteristic
                        // first.
                        if (Build.VERSION.SDK_INT >= 33) {
                            final int code = gatt.writeCharacteristic(c, op.value, type);
                            return code == BluetoothStatusCodes.SUCCESS ? null
                                    : "Write refused (" + code + ").";
                        }
                        c.setWriteType(type);
                        c.setValue(op.value);
                        return gatt.writeCharacteristic(c) ? null : "Write refused.";
                    }
                    default: {
                        // Turns on local delivery of changes; the device only starts sending once
                        // its configuration descriptor is written below.
                        if (!gatt.setCharacteristicNotification(c, op.flag))
                            return "Notifications refused.";
                        final BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                        // Without that descriptor there is nothing to write, so the request
                        // succeeds at once.
                        if (d == null) return FINISHED;
                        // Indications are used only when the characteristic offers them and not
                        // notifications. Example: properties 0x20 alone give indications; 0x30,
                        // with both, gives notifications.
                        final boolean indicate = (c.getProperties()
                                & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                                && (c.getProperties()
                                & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                        // Switching off writes the disable value whatever the characteristic
                        // supports.
                        final byte[] value = !op.flag ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        if (Build.VERSION.SDK_INT >= 33) {
                            final int code = gatt.writeDescriptor(d, value);
                            return code == BluetoothStatusCodes.SUCCESS ? null
                                    : "Notifications refused (" + code + ").";
                        }
                        d.setValue(value);
                        return gatt.writeDescriptor(d) ? null : "Notifications refused.";
                    }
                }
            } catch (SecurityException e) {
                return "Bluetooth permission not granted.";
            }
        }

        /**
         * Clears current before reporting, so that next can begin another operation.
         */
        void done(boolean ok, String error, byte[] value) {
            final Op op = current;
            current = null;
            if (op != null) nativeDone(op.request, ok, error, value);
            next();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A callback for a connection already removed from the map, by disconnect or by
            // Bluetooth going off, is ignored.
            if (connections.get(id) != this) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // If requestMtu is refused, discovery starts at once; otherwise onMtuChanged
                // starts it.
                try {
                    // Ask for a larger MTU; services are discovered once it is settled.
                    if (!g.requestMtu(247)) g.discoverServices();
                } catch (SecurityException e) {
                    connections.remove(id);
                    close("Bluetooth permission not granted.");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Removing the entry and clearing ready keeps anything posted afterwards from
                // starting; pending requests then fail and the stack's status goes to native code.
                connections.remove(id);
                ready = false;
                fail("Disconnected.");
                try {
                    g.close();
                } catch (SecurityException ignored) {
                }
                gatt = null;
                nativeConnection(id, DISCONNECTED, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            try {
                // Discovery follows the MTU exchange whether or not it succeeded.
                g.discoverServices();
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (connections.get(id) != this) return;
            // A failed discovery closes the whole connection, failing whatever was queued while
            // connecting.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connections.remove(id);
                close("Service discovery failed (" + status + ").");
                return;
            }
            // One line per service: its UUID, a tab, then its characteristics joined by commas as
            // uuid:properties in decimal. Example: a notifying and a readable characteristic give
            // "<uuid>:16,<uuid>:2" after the tab.
            final StringBuilder catalogue = new StringBuilder();
            for (BluetoothGattService service : g.getServices()) {
                catalogue.append(service.getUuid()).append('\t');
                boolean first = true;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (!first) catalogue.append(',');
                    first = false;
                    catalogue.append(c.getUuid()).append(':').append(c.getProperties());
                }
                catalogue.append('\n');
            }
            nativeServices(id, catalogue.toString());
            // Services go to native code first, then ready and CONNECTED, then next starts
            // whatever was queued while connecting.
            ready = true;
            nativeConnection(id, CONNECTED, 0);
            next();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            done(status == BluetoothGatt.GATT_SUCCESS, "Read failed (" + status + ").", value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // On API 33 and later the overload above reports the read, so returning here keeps it
            // from being reported twice.
            if (Build.VERSION.SDK_INT >= 33) return;
            done(status == BluetoothGatt.GATT_SUCCESS, "Read failed (" + status + ").", c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A write has no value to hand back.
            done(status == BluetoothGatt.GATT_SUCCESS, "Write failed (" + status + ").", null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Ends a notification switch, since the descriptor write is the last step start issues
            // for one.
            done(status == BluetoothGatt.GATT_SUCCESS, "Notifications failed (" + status + ").", null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Notifications bypass the queue and never touch current; they are reported with their
            // service and characteristic.
            nativeValue(id, c.getService().getUuid().toString(), c.getUuid().toString(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The same guard as for reads: on API 33 and later the byte-array overload reports the
            // change.
            if (Build.VERSION.SDK_INT >= 33) return;
            nativeValue(id, c.getService().getUuid().toString(), c.getUuid().toString(), c.getValue());
        }
    }

    /**
     * One queued request: flag means confirm for a write and on or off for a notification switch,
     * reads ignore it, and value is set only for writes.
     */
    private static final class Op {
        final int kind;
        final long request;
        final String service;
        final String characteristic;
        final byte[] value;
        final boolean flag;

        Op(int kind, long request, String service, String characteristic, byte[] value, boolean flag) {
            this.kind = kind;
            this.request = request;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.flag = flag;
        }
    }
}
