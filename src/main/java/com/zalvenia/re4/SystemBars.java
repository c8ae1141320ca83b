package com.zalvenia.re4;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Hides and shows the system bars and reads their insets, with the API 30 calls and the older
 * system UI flags side by side.
 */
final class SystemBars {
  /** For releases below API 30. */
  private static final int LAYOUT_EDGE_TO_EDGE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

  private SystemBars() {}

  /**
   * Immersive full screen: bars hidden, swipe to reclaim them. A new window does not inherit it,
   * so each window calls this itself.
   */
  static void hide(Window w) {
    if (w == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Content draws under the bars; the bars are then hidden over it.
      w.setDecorFitsSystemWindows(false);
      WindowInsetsController c = w.getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.systemBars());
        // A swipe shows the bars only briefly, and they hide again by themselves.
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared first.
      w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // IMMERSIVE_STICKY has effect only together with the HIDE_NAVIGATION and FULLSCREEN flags
      // set here.
      w.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | LAYOUT_EDGE_TO_EDGE
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  /** Bars back, still laid out edge-to-edge. */
  static void show(Window w) {
    if (w == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      w.setDecorFitsSystemWindows(false);
      WindowInsetsController c = w.getInsetsController();
      if (c != null) c.show(WindowInsets.Type.systemBars());
    } else {
      w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Replaces the whole visibility, dropping the hide flags. The layout flags stay, so content
      // does not move when the bars return.
      w.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | LAYOUT_EDGE_TO_EDGE);
    }
  }

  /**
   * Lay out edge-to-edge without hiding: the bars stay, and the caller reads {@link #bars} to keep
   * clear of them.
   */
  static void edgeToEdge(Window w) {
    if (w == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      w.setDecorFitsSystemWindows(false);
    } else {
      View d = w.getDecorView();
      // ORed into the current value so that flags already set, such as hide flags, are kept.
      d.setSystemUiVisibility(d.getSystemUiVisibility() | LAYOUT_EDGE_TO_EDGE);
    }
  }

  /** The insets with everything consumed, so they do not travel on to child views. */
  static WindowInsets consumed(WindowInsets insets) {
    // WindowInsets.CONSUMED exists only from API 30; older releases consume each kind separately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return WindowInsets.CONSUMED;
    return insets.consumeSystemWindowInsets()
        .consumeDisplayCutout()
        .consumeStableInsets();
  }

  /**
   * What the system bars take, and optionally the display cut-out.
   *
   * @param cutout whether the display cut-out should be included
   */
  static Insets bars(WindowInsets insets, boolean cutout) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int types = WindowInsets.Type.systemBars();
      if (cutout) types |= WindowInsets.Type.displayCutout();
      return insets.getInsets(types);
    }
    Insets sys = insets.getSystemWindowInsets();
    DisplayCutout c = cutout ? insets.getDisplayCutout() : null;
    // Per side, the larger of the bar inset and the cut-out safe inset wins: left 0 with a 80 px
    // cut-out gives 80.
    return c == null ? sys : Insets.max(sys, Insets.of(c.getSafeInsetLeft(), c.getSafeInsetTop(),
        c.getSafeInsetRight(), c.getSafeInsetBottom()));
  }
}
