package com.zalvenia.re4;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A themed modal dialog: a title bar, a scrollable body and a set of actions, at 90% of the screen
 * width (capped for large screens).
 */
final class Sheet {
  /** The headline color of the warning box (see {@link #warning}). */
  static final int WARNING_TEXT = 0xFFFF8080;
  /** The fill of that box. */
  static final int WARNING_FILL = 0xFF1D2F48;

  private final Activity activity;
  private final Dialog dialog;
  private final LinearLayout window, body, actions, inner;
  private LinearLayout bar;
  private ScrollView scroll;

  /**
   * @param title  the headline in the title bar.
   * @param intro  the explanation under the bar, or null for none.
   */
  Sheet(Activity activity, String title, String intro) {
    this.activity = activity;
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    if (intro != null) body.addView(text(intro, 13, Ui.SECONDARY));
    actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.VERTICAL);

    // Built once and kept in fields because pinActions regroups these same views; inner holds body
    // above actions.
    inner = new LinearLayout(activity);
    inner.setOrientation(LinearLayout.VERTICAL);
    inner.setPadding(dp(10), dp(8), dp(10), dp(10));
    inner.addView(body);
    inner.addView(actions, matchWidth(0));

    // The scroll view lets a tall body scroll instead of the dialog growing off the screen; short
    // bodies simply do not scroll. The pinned variant below moves the action buttons out from
    // under this view so that they stay put while the text above them scrolls.
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(inner);

    window = new LinearLayout(activity);
    window.setOrientation(LinearLayout.VERTICAL);
    window.setBackground(Ui.box(activity, Ui.WINDOW, Ui.BORDER, 0));
    // A 1px padding so the window's drawn border is not covered by its content.
    window.setPadding(1, 1, 1, 1);
    window.addView(Ui.titleBar(activity, title, null), matchWidth(0));
    window.addView(scroll, matchWidth(0));

    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(window);
    // May be null, and then the dialog is shown without the dim or the width.
    Window wnd = dialog.getWindow();
    if (wnd != null) {
      wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      wnd.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      wnd.setDimAmount(0.65f);
      // For example, 1080 px wide at density 3 gives 972 px, under the 1560 px cap. 2560 px at
      // density 2 gives 2304 px, capped to 1040.
      int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
      // Clamped for large screens.
      wnd.setLayout(Math.min(width, dp(520)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // The activity's immersive mode is per-window and does not reach this one.
    dialog.setOnShowListener(d -> SystemBars.hide(wnd));
  }

  /**
   * One numbered step with a title and an optional detail line, on its own tinted block. A single
   * digit gets a trailing dot.
   */
  Sheet step(String number, String title, String detail) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(dp(8), dp(6), dp(8), dp(6));
    row.setBackgroundColor(WARNING_FILL);
    // "3" becomes "3.", while "10" or "A" stay as given. The fixed 18dp column keeps the titles of
    // all steps aligned.
    row.addView(text(number.length() == 1 && Character.isDigit(number.charAt(0)) ? number + "."
        : number, 13, Ui.ACCENT_PRESSED), new LinearLayout.LayoutParams(dp(18), ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout texts = new LinearLayout(activity);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.addView(text(title, 13, Ui.TEXT));
    if (detail != null) texts.addView(text(detail, 12, Ui.MUTED));
    row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    body.addView(row, matchWidth(dp(6)));
    return this;
  }

  /** A caption over a rule: the name of what follows. */
  Sheet heading(String label) {
    TextView t = Ui.caption(activity, label);
    t.setPadding(0, dp(10), 0, 0);
    body.addView(t);
    body.addView(Ui.line(activity));
    return this;
  }

  /** A boxed warning (see {@link #warningBox}). */
  Sheet warning(String title, String detail) {
    body.addView(warningBox(activity, title, detail), matchWidth(dp(6)));
    return this;
  }

  /**
   * The warning box as a standalone view for callers that splice it into their own layout. See
   * {@link #warning}.
   */
  static LinearLayout warningBox(Activity activity, String title, String detail) {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
    box.setBackground(Ui.box(activity, WARNING_FILL, 0, 0));
    box.addView(Ui.text(activity, "! " + title, 13, WARNING_TEXT));
    if (detail != null) box.addView(Ui.text(activity, detail, 12, Ui.SECONDARY));
    return box;
  }

  /**
   * Keeps the action buttons visible while the body above them scrolls. By default the body and
   * the buttons scroll together, so in a long dialog the buttons can end up out of view.
   */
  Sheet pinActions() {
    // Call at most once, before show. Afterwards body already sits in the new scroll view, so a
    // second call would add it to another parent, and addView throws for that.
    window.removeView(scroll);
    scroll.removeView(inner);
    inner.removeView(body);
    inner.removeView(actions);
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(body);
    // Weight 1 lets the scroll view shrink to whatever height the actions leave, so the actions
    // stay below it on screen.
    inner.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    inner.addView(actions, matchWidth(0));
    window.addView(inner, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return this;
  }

  /** Adds a caller-built view to the body. */
  Sheet view(View v) {
    body.addView(v, matchWidth(dp(6)));
    return this;
  }

  /** A plain text block that wraps. */
  Sheet paragraph(String s) {
    TextView t = text(s, 13, Ui.TEXT);
    t.setPadding(0, dp(6), 0, 0);
    body.addView(t);
    return this;
  }

  /** Whether back and a tap outside close the dialog. */
  Sheet cancelable(boolean touchToo) {
    // One flag drives both, so back cannot be blocked while outside taps still close, or the other
    // way round.
    dialog.setCancelable(touchToo);
    dialog.setCanceledOnTouchOutside(touchToo);
    return this;
  }

  /** Scrolls the body back to its top. */
  void scrollToTop() {
    // Acts on whichever scroll view holds body now, including the one pinActions created.
    scroll.scrollTo(0, 0);
  }

  /** Removes the dialog without running anything. */
  void dismiss() {
    dialog.dismiss();
  }

  /** A button that keeps the dialog open and hands itself to {@code then} when tapped. */
  View actionStay(String label, boolean danger, java.util.function.Consumer<TextView> then) {
    TextView b = button(label, false, danger);
    // The dialog stays open; then gets the button so it can, for instance, change its label.
    b.setOnClickListener(v -> then.accept(b));
    addToBar(b);
    return b;
  }

  /** Small gray footnote in the body. */
  Sheet note(String s) {
    TextView t = text(s, 11, Ui.MUTED);
    t.setPadding(0, dp(8), 0, 0);
    body.addView(t);
    return this;
  }

  /** An action button; a non-null subtitle makes it a two-line choice instead. */
  Sheet action(String label, String subtitle, boolean primary, boolean danger, Runnable then) {
    // Dismisses before then runs; a null then only closes the dialog.
    View.OnClickListener click = v -> {
      dialog.dismiss();
      if (then != null) then.run();
    };
    if (subtitle != null) {
      // A stack of rows above the button bar, each with a subtitle saying what it does.
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(dp(10), dp(6), dp(10), dp(6));
      row.setBackground(Ui.touchBox(activity, primary ? Ui.BUTTON_ON : Ui.BUTTON, 0, 0));
      row.setClickable(true);
      row.setOnClickListener(click);
      row.addView(text(label, 13, danger ? WARNING_TEXT : Ui.TEXT));
      row.addView(text(subtitle, 11, primary ? 0xD2FFFFFF : Ui.SECONDARY));
      // Subtitle rows go in above the rule and the button bar once they exist, so they always
      // stack over them whatever the call order.
      int at = bar == null ? actions.getChildCount() : actions.indexOfChild(bar) - 1;
      actions.addView(row, at, matchWidth(dp(4)));
      return this;
    }
    TextView b = button(label, primary, danger);
    b.setOnClickListener(click);
    addToBar(b);
    return this;
  }

  private void addToBar(View b) {
    // The bar and the rule above it are created with the first button; a sheet with only subtitle
    // rows has neither.
    if (bar == null) {
      actions.addView(Ui.line(activity));
      bar = new LinearLayout(activity);
      bar.setOrientation(LinearLayout.HORIZONTAL);
      bar.setGravity(Gravity.END);
      actions.addView(bar, matchWidth(0));
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
    lp.leftMargin = dp(4);
    // Index 0 puts each new button left of the earlier ones. With END gravity, the first button
    // added ends up rightmost.
    bar.addView(b, 0, lp);
  }

  private TextView button(String label, boolean primary, boolean danger) {
    // Locale.ROOT keeps the uppercase form the same on every device locale, so it does not follow
    // Turkish dotted-i rules.
    TextView b = text(label.toUpperCase(java.util.Locale.ROOT), 13, danger ? WARNING_TEXT : Ui.TEXT);
    b.setGravity(Gravity.CENTER);
    b.setSingleLine(true);
    b.setMinWidth(dp(80));
    b.setPadding(dp(10), 0, dp(10), 0);
    b.setBackground(Ui.touchBox(activity, primary ? Ui.BUTTON_ON : Ui.BUTTON, 0, 0));
    b.setClickable(true);
    return b;
  }

  /** Keeps a tap outside the dialog from closing it. */
  Sheet ignoreOutsideTaps() {
    // Back still cancels; only outside taps are ignored.
    dialog.setCanceledOnTouchOutside(false);
    return this;
  }

  /** Runs {@code then} when the dialog is canceled. */
  Sheet onCancel(Runnable then) {
    dialog.setOnCancelListener(d -> { if (then != null) then.run(); });
    return this;
  }

  /**
   * Routes controller keys to {@code keys}, and offers every generic motion event to
   * {@code takeover}; an event it accepts is consumed before the window sees it.
   */
  Sheet onGamepad(DialogInterface.OnKeyListener keys, java.util.function.Predicate<MotionEvent> takeover) {
    dialog.setOnKeyListener(keys);

    // Generic motion events do not pass through the key listener, so they are intercepted at the
    // window callback instead.
    Window wnd = dialog.getWindow();
    if (wnd != null && takeover != null) {
      // The window's current callback, which shadows the field; everything the proxy does not
      // swallow is forwarded to it.
      Window.Callback inner = wnd.getCallback();
      wnd.setCallback((Window.Callback) java.lang.reflect.Proxy.newProxyInstance(
          Window.Callback.class.getClassLoader(),
          new Class<?>[] {Window.Callback.class},
          (proxy, method, args) -> {
            // Only a generic motion event that takeover accepts is swallowed. Every other call,
            // including rejected motion events, reaches the original callback.
            if (method.getName().equals("dispatchGenericMotionEvent")
                && takeover.test((MotionEvent) args[0])) return true;
            // Unwrapping keeps the callback's own exception type, not the reflection wrapper.
            try { return method.invoke(inner, args); }
            catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
          }));
    }
    return this;
  }

  Sheet onDismiss(Runnable then) {
    dialog.setOnDismissListener(d -> { if (then != null) then.run(); });
    return this;
  }

  void show() {
    dialog.show();
  }

  private TextView text(String s, int sp, int color) {
    return Ui.text(activity, s, sp, color);
  }

  private static LinearLayout.LayoutParams matchWidth(int top) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = top;
    return lp;
  }

  private int dp(int v) {
    // For example, 520 at density 2.75 is 1430 px.
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }
}
