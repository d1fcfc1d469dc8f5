package dev.zennolia.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dynamic and pinned launcher shortcuts via {@link ShortcutManager}.
 *
 * <p>The active set arrives as a JSON array whose {@code iconOffset} fields index into one
 * concatenated RGBA buffer.
 */
public final class GpuiShortcuts {

  private GpuiShortcuts() {}

  /** The active set, handed to the OS. Throws on a malformed or oversized set. */
  public static void set(Activity activity, String specsJson, byte[] iconRgba) throws Exception {
    // Checking the count first means no icon bitmaps are built for a set that will be rejected
    // anyway.
    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
    JSONArray specs = new JSONArray(specsJson);
    int max = manager.getMaxShortcutCountPerActivity();
    if (specs.length() > max) {
      throw new IllegalArgumentException("the launcher shows at most " + max + " shortcuts");
    }
    List<ShortcutInfo> infos = new ArrayList<>();
    for (int index = 0; index < specs.length(); index++) {
      // The array index doubles as the rank, so the JSON order is the order the launcher shows.
      infos.add(info(activity, specs.getJSONObject(index), iconRgba, index));
    }
    // This replaces the whole dynamic set; a false return means nothing changed.
    if (!manager.setDynamicShortcuts(infos)) {
      throw new IllegalStateException("the system rate-limited shortcut updates");
    }
  }

  /** Requests a pinned shortcut; returns false when the launcher doesn't support pinning. */
  public static boolean pin(Activity activity, String specJson, byte[] iconRgba) throws Exception {
    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
    if (!manager.isRequestPinShortcutSupported()) return false;
    // Pinned shortcuts get rank 0, and the null callback means no confirmation is delivered back.
    ShortcutInfo info = info(activity, new JSONObject(specJson), iconRgba, 0);
    return manager.requestPinShortcut(info, null);
  }

  /** Reports the shortcut with this id as used. */
  public static void reportUsed(Activity activity, String id) {
    activity.getSystemService(ShortcutManager.class).reportShortcutUsed(id);
  }

  /**
   * Builds one {@link ShortcutInfo}: a VIEW intent with the destination URL as data, aimed at
   * the launcher component.
   */
  private static ShortcutInfo info(Context context, JSONObject spec, byte[] iconRgba, int rank)
      throws Exception {
    String id = spec.getString("id");
    Intent intent =
        new Intent(Intent.ACTION_VIEW, Uri.parse(spec.getString("url")))
            .setComponent(launcher(context));
    ShortcutInfo.Builder builder =
        new ShortcutInfo.Builder(context, id)
            .setShortLabel(spec.getString("label"))
            .setIntent(intent)
            .setRank(rank);
    // An empty long label counts as absent, so only the short label is shown.
    String longLabel = spec.optString("longLabel", "");
    if (!longLabel.isEmpty()) builder.setLongLabel(longLabel);

    // A missing or zero iconEdge falls back to the app icon, and iconOffset is then never read.
    int edge = spec.optInt("iconEdge", 0);
    if (edge > 0) {
      Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
      // This reads edge * edge * 4 bytes from iconOffset, 4 bytes per pixel; edge 48 reads 9216
      // bytes, and a buffer too short for that throws.
      bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(iconRgba, spec.getInt("iconOffset"), edge * edge * 4));
      builder.setIcon(Icon.createWithAdaptiveBitmap(bitmap));
    } else {
      builder.setIcon(
          Icon.createWithResource(context, context.getApplicationInfo().icon));
    }
    return builder.build();
  }

  /** The package's launch activity, falling back to {@link GpuiActivity}. */
  static ComponentName launcher(Context context) {
    Intent launch =
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // getLaunchIntentForPackage returns null when the package declares no launcher activity.
    return launch != null
        ? launch.getComponent()
        : new ComponentName(context, GpuiActivity.class);
  }
}
