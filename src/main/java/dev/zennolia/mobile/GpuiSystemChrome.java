/*
 * Applies bar colors, a light status-bar icon tone and sticky immersive hiding to an activity's
 * window. Each public method posts its work to the UI thread, re-reads the window there and does
 * nothing if it is null. Below API 30 both methods edit the decor view's system UI visibility
 * flags by read-modify-write; from API 30 on they use the window's insets controller.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * System chrome APIs: status and navigation bar colors, bar icon tone and immersive mode.
 */
public class GpuiSystemChrome {

  /** This window's bar colors and icon tone. */
  public static void apply(
      Activity activity,
      boolean setStatusColor,
      int statusBarColor,
      boolean setNavigationColor,
      int navigationBarColor,
      boolean lightBarIcons) {
    // The change runs later on the UI thread, so a call from another thread returns before it
    // takes effect.
    activity.runOnUiThread(
        () -> {
          Window window = activity.getWindow();
          if (window == null) return;

          // The boolean flags let a caller change one bar color while leaving the other as it is.
          if (setStatusColor) window.setStatusBarColor(statusBarColor);
          if (setNavigationColor) window.setNavigationBarColor(navigationBarColor);

          if (Build.VERSION.SDK_INT < 30) {
            View decor = window.getDecorView();
            int visibility = decor.getSystemUiVisibility();
            // Only the light-status bit is toggled; other bits, such as the immersive flags from
            // setSystemBarsHidden, are kept.
            visibility =
                lightBarIcons
                    ? visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(visibility);
          } else {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
              // The mask limits the change to the light-status appearance bit, so passing 0 clears
              // just that bit and navigation bar icons stay untouched.
              controller.setSystemBarsAppearance(
                  lightBarIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                  WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
          }
        });
  }

  /**
   * Hides default status bar + navigation bar for immersive fullscreen mode.
   * Sticky immersive: bars appear transiently on edge swipe then auto-hide.
   */
  public static void setSystemBarsHidden(Activity activity, boolean hidden) {
    activity.runOnUiThread(() -> {
      Window window = activity.getWindow();
      if (window == null) return;

      if (Build.VERSION.SDK_INT < 30) {
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        if (hidden) {
          // 0x1006 = HIDE_NAVIGATION | FULLSCREEN | IMMERSIVE_STICKY
          decor.setSystemUiVisibility(
              visibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
          // This clears exactly the three bits the hidden branch sets and keeps every other flag.
          decor.setSystemUiVisibility(
              visibility & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
      } else {
        WindowInsetsController controller = window.getInsetsController();
        // With no controller, the bars stay as they are.
        if (controller == null) return;
        if (hidden) {
          // The behavior is set before hiding, so an edge swipe shows the bars only transiently.
          controller.setSystemBarsBehavior(
              WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          controller.hide(WindowInsets.Type.systemBars());
        } else {
          // Showing leaves the swipe behavior in place for the next hide.
          controller.show(WindowInsets.Type.systemBars());
        }
      }
    });
  }
}
