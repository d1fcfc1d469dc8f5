/*
 * Turns NFC reader mode on while the activity is resumed and off when it pauses. Each discovered
 * tag is reported to native code as its id in lowercase hex plus a comma-joined list of its
 * technology class names. Both lifecycle calls go through adapter, which answers null when the NFC
 * permission is not granted or the device has no adapter, and then they do nothing.
 */
package dev.zennolia.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

/**
 * Reads NFC tags while the activity is in front (reader mode), handing each tag's id in hex and
 * its technologies to the native side.
 */
public final class GpuiNfc {
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A
            | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
            | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE;

    private GpuiNfc() {}

    static void resumed(Activity activity) {
        NfcAdapter adapter = adapter(activity);
        if (adapter == null) return;
        adapter.enableReaderMode(activity, GpuiNfc::discovered, READER_FLAGS, null);
    }

    static void paused(Activity activity) {
        NfcAdapter adapter = adapter(activity);
        if (adapter != null) adapter.disableReaderMode(activity);
    }

    /** The device's adapter, or null without NFC or without the permission. */
    private static NfcAdapter adapter(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.NFC)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return NfcAdapter.getDefaultAdapter(activity);
    }

    private static void discovered(Tag tag) {
        StringBuilder id = new StringBuilder();
        // Masking makes each byte 0 to 255 before formatting, so bytes 0x04 and 0xa1 give "04a1";
        // an id with no bytes gives an empty string.
        for (byte b : tag.getId()) id.append(String.format("%02x", b & 0xff));
        try {
            // Technologies are the class names of android.nfc.tech, joined by commas.
            nativeTag(id.toString(), String.join(",", tag.getTechList()));
        } catch (UnsatisfiedLinkError e) {
            Log.w("GpuiNfc", "nativeTag not available yet");
        }
    }

    private static native void nativeTag(String id, String technologies);
}
