/*
 * Robolectric tests of GpuiBluetooth as native code drives it: adapter state, scanning with repeat
 * filtering, and a GATT connection that reports services and connection states and answers reads.
 * setUp declares the BLE feature and turns the adapter on, so each test starts from state 2.
 * Results come from the calls NativeLibrary records, or from TestApp.awaitCall where the answer
 * arrives later.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import dev.zennolia.stubs.NativeLibrary;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Bluetooth LE, as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String RATE = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.launch(null).get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void stateFollowsTheFeatureAndTheSwitch() {
        // State is 2 with the feature and the adapter on, 1 with the adapter off, and 0 without
        // the feature whatever the switch.
        assertEquals(2, GpuiBluetooth.state(activity));
        shadowOf(adapter).setEnabled(false);
        assertEquals(1, GpuiBluetooth.state(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(0, GpuiBluetooth.state(activity));
    }

    @Test
    public void scanReportsDevicesAndDropsNearRepeats() {
        // Filters are comma-separated. An entry that is not a UUID makes startScan return an error
        // naming it, and a valid list returns null.
        assertEquals("Not a UUID: heart", GpuiBluetooth.startScan(activity, SERVICE + ",heart"));
        assertNull(GpuiBluetooth.startScan(activity, SERVICE));
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Each pair is milliseconds to advance, then RSSI. After -60 at 0 ms, -63 at 400 ms is
        // dropped as a near repeat. -66 at the same instant differs enough to pass, and -63 a
        // further 1000 ms later passes again, giving -60, -66, -63.
        int[][] sightings = {{0, -60}, {400, -63}, {0, -66}, {1000, -63}};
        for (int[] sighting : sightings) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(sighting[0]));
            // Each ScanResult has no scan record and a zero timestamp, so only the clock and the
            // RSSI vary between sightings.
            callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(device, null, sighting[1], 0));
        }
        assertEquals(List.of(-60, -66, -63), NativeLibrary.calls("nativeFound").stream()
                .map(c -> c.args().get(2)).toList());
        assertEquals(List.of(ADDRESS, "", -60, "", true), NativeLibrary.calls("nativeFound").get(0).args());
    }

    /** ScanSettings.CALLBACK_TYPE_ALL_MATCHES. */
    private interface ScanSettingsCallbackType {
        int ALL = 1;
    }

    @Test
    public void connectionReportsServicesThenConnectedAndReads() throws Exception {
        // An address that does not parse gives -1 rather than a connection id.
        assertEquals(-1, GpuiBluetooth.connect(activity, "not an address"));

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rate = new BluetoothGattCharacteristic(UUID.fromString(RATE),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        rate.setValue(new byte[] {72});
        service.addCharacteristic(rate);

        int id = GpuiBluetooth.connect(activity, ADDRESS);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        // The services string has one line per characteristic: service UUID, tab, characteristic
        // UUID, then a colon and its properties, here 2 for PROPERTY_READ, ending in a newline.
        assertEquals(List.of(id, SERVICE + "\t" + RATE + ":2\n"), TestApp.awaitCall("nativeServices"));
        assertEquals(List.of(List.of(id, 1, 0), List.of(id, 2, 0)), NativeLibrary.calls("nativeConnection")
                .stream().map(NativeLibrary.Call::args).toList());

        // Robolectric answers a read at once; the device answers later, on the Bluetooth thread.
        BluetoothGattCallback connection = shadowOf(gatt).getGattCallback();
        // Wrapping the callback delays each read answer by a looper post, so the read completes
        // from a later callback, as on a device.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                new Handler(Looper.myLooper()).post(() -> connection.onCharacteristicRead(g, c, value, status));
            }
        });
        GpuiBluetooth.read(id, 9, SERVICE, RATE);
        List<Object> done = TestApp.awaitCall("nativeDone");
        // The done arguments are the request id 9 as a long, then success, with the value bytes
        // fourth.
        assertEquals(List.of(9L, true), done.subList(0, 2));
        assertArrayEquals(new byte[] {72}, (byte[]) done.get(3));

        NativeLibrary.reset();
        // A read on an id that was never connected fails with "Not connected."; the reset above
        // cleared the earlier calls.
        GpuiBluetooth.read(id + 1, 10, SERVICE, RATE);
        assertEquals(List.of(10L, false, "Not connected."), TestApp.awaitCall("nativeDone").subList(0, 3));
    }
}
