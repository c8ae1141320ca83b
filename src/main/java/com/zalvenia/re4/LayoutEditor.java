/*
 * Builds a full-screen overlay holding a three-row panel for editing the on-screen touch controls,
 * and keeps it in sync with TouchControlsView in both directions. Slider, step-button and chip
 * actions write straight to the view, while the view's edit callbacks for selection, drag and
 * pinch flow back through refresh and showSize to update the readouts. open snapshots layout,
 * stick mode and opacity from the host's settings. save copies the view's current values into
 * those settings, and cancel pushes the snapshot back into the view; both end in close, which
 * hides the overlay and notifies the host.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Overlay panel that drives {@link TouchControlsView}'s edit mode. Changes go
 * straight to the view; {@link #save} stores them in the settings and
 * {@link #cancel} restores the values captured when the editor was opened.
 */
final class LayoutEditor implements TouchControlsView.EditListener {
    /**
     * Slider ranges are percentages that move in STEP increments: the size bar has (200 - 50) / 5
     * = 30 ticks and the opacity bar (100 - 10) / 5 = 18, and tick p maps to MIN + p * STEP.
     */
    private static final int SIZE_MIN = 50;
    private static final int SIZE_MAX = 200;
    private static final int OPACITY_MIN = 10;
    private static final int OPACITY_MAX = 100;
    private static final int STEP = 5;

    /**
     * Supplies the settings that open reads and save writes, and is notified once the overlay has
     * been hidden after a save or cancel.
     */
    interface Host {
        AppSettings settings();

        void onEditorClosed();
    }

    private final Activity activity;
    private final TouchControlsView touch;
    private final Host host;

    private final FrameLayout root;
    private final LinearLayout panel;
    private final TextView selection;
    private final SeekBar size;
    private final TextView sizeValue;
    private final SeekBar opacity;
    private final TextView opacityValue;
    private final TextView stickChip;
    private final TextView resetChip;
    private final TextView hideChip;

    private boolean open;
    // Set while the editor itself moves the size slider so the change is not
    // read back as a user adjustment.
    private boolean quiet;

    /**
     * Snapshot taken in open and replayed by cancel. cancel only runs while the editor is open, so
     * these defaults are replaced before they are ever used.
     */
    private String savedLayout = "";
    private boolean savedFixed;
    private float savedOpacity = 0.6f;

    // Which edge the panel currently sits on; it flips so it does not cover
    // the selected control.
    private boolean atBottom;

    LayoutEditor(Activity activity, TouchControlsView touch, Host host) {
        this.activity = activity;
        this.touch = touch;
        this.host = host;

        // Full-screen container, hidden until open. The panel is positioned inside it by gravity,
        // which lets place switch it between edges.
        root = new FrameLayout(activity);
        root.setVisibility(View.GONE);

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(10), dp(14), dp(10));
        panel.setBackground(Ui.box(activity, Color.argb(242, 14, 16, 20), Ui.BORDER, 14));
        panel.setElevation(dp(6));
        // Because the panel is clickable, it consumes touches on its own area instead of passing
        // them to the controls beneath.
        panel.setClickable(true);

        // Row 1 — what is being edited, hint, and the quick action.
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(Ui.icon(activity, R.drawable.ic_move, Ui.TEXT, 16));
        TextView title = Ui.text(activity, Tr.t("Edit Layout"), 14, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        heading.addView(title, margins(dp(8), 0));
        selection = Ui.text(activity, "", 12, Ui.TEXT);
        selection.setTypeface(Ui.MEDIUM);
        selection.setPadding(dp(10), dp(3), dp(10), dp(3));
        selection.setBackground(Ui.box(activity, Ui.ACTIVE, Ui.BORDER, 10));
        heading.addView(selection, margins(dp(10), 0));
        // Only controls that canHide accepts can be toggled. refresh then relabels the chip Show
        // or Hide, and removes it when nothing hideable is selected.
        hideChip = chip(Tr.t("Hide"), v -> {
            String id = touch.selected();
            if (!TouchControlsView.canHide(id)) return;
            touch.setHidden(id, !touch.isHidden(id));
            refresh();
        });
        hideChip.setPadding(dp(10), dp(3), dp(10), dp(3));
        heading.addView(hideChip, margins(dp(6), 0));
        TextView hint = Ui.text(activity, Tr.t("Drag to move · Pinch to resize"), 11, Ui.MUTED);
        hint.setGravity(Gravity.END);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the hint the leftover space and lets it ellipsize, which
        // keeps the flip button at the end of the row.
        heading.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Manual switch between the top and bottom edges, separate from the automatic move in
        // placeAwayFrom.
        TextView flip = chip("⇅", v -> place(!atBottom));
        flip.setTextSize(15);
        flip.setPadding(dp(10), dp(2), dp(10), dp(2));
        flip.setContentDescription(Tr.t("Move panel"));
        heading.addView(flip, margins(dp(10), 0));
        panel.addView(heading, Ui.matchWidth(0));

        // Row 2 — size and opacity sliders side by side.
        LinearLayout sliders = new LinearLayout(activity);
        sliders.setGravity(Gravity.CENTER_VERTICAL);
        size = slider(SIZE_MIN, SIZE_MAX);
        sizeValue = value();
        opacity = slider(OPACITY_MIN, OPACITY_MAX);
        opacityValue = value();
        sliders.addView(sliderGroup(Tr.t("Size"), size, sizeValue),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        second.leftMargin = dp(16);
        sliders.addView(sliderGroup(Tr.t("Opacity"), opacity, opacityValue), second);
        panel.addView(sliders, Ui.matchWidth(dp(8)));

        size.setOnSeekBarChangeListener(new Listener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Example: tick 10 gives 50 + 10 * 5 = 100%. The label always follows the bar, but
                // only a user drag outside a quiet update resizes anything.
                int percent = SIZE_MIN + progress * STEP;
                sizeValue.setText(percent + "%");
                if (fromUser && !quiet) applySize(percent);
            }
        });
        opacity.setOnSeekBarChangeListener(new Listener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int percent = OPACITY_MIN + progress * STEP;
                opacityValue.setText(percent + "%");
                // Opacity reaches the view as a fraction, so tick 10 becomes 60% and
                // setOpacity(0.6).
                if (fromUser) touch.setOpacity(percent / 100f);
            }
        });

        // Row 3 — reset options on the left, cancel and save on the right.
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        stickChip = chip("", v -> {
            touch.setFixedStick(!touch.fixedStick());
            refresh();
        });
        actions.addView(stickChip);
        resetChip = chip(Tr.t("Reset Control"), v -> {
            String id = touch.selected();
            if (id == null) return;
            touch.resetElement(id);
            refresh();
        });
        actions.addView(resetChip, margins(dp(6), 0));
        // Resets with a null id, then calls beginScaleAll, the same call open and
        // onEditSelect(null) make.
        actions.addView(chip(Tr.t("Reset All"), v -> {
            touch.resetElement(null);
            touch.beginScaleAll();
            refresh();
        }), margins(dp(6), 0));
        View spring = new View(activity);
        actions.addView(spring, new LinearLayout.LayoutParams(0, 1, 1));
        actions.addView(Ui.button(activity, 0, Tr.t("Cancel"), Ui.PLAIN, v -> cancel()));
        actions.addView(Ui.button(activity, R.drawable.ic_save, Tr.t("Save"), Ui.PRIMARY,
            v -> save()), margins(dp(8), 0));
        panel.addView(actions, Ui.matchWidth(dp(8)));

        root.addView(panel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        activity.addContentView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Registered last, after every widget field is assigned, because callbacks go straight
        // into refresh and showSize.
        touch.setEditListener(this);
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Settings are captured before they are applied to the view, so cancel can restore exactly
     * what was stored when the editor opened.
     */
    void open() {
        AppSettings settings = host.settings();
        savedLayout = settings.touchLayout();
        savedFixed = settings.fixedStick();
        savedOpacity = settings.touchOpacity();

        touch.setOpacity(savedOpacity);
        touch.setFixedStick(savedFixed);
        touch.setEditMode(true);
        touch.beginScaleAll();

        // Panel width is 72% of the screen width, capped at dp(620). For example, a
        // 1000-pixel-wide screen gives 720 px unless dp(620) is smaller.
        panel.getLayoutParams().width =
            Math.min(dp(620), Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.72f));
        place(false);
        panel.setAlpha(1);
        root.setVisibility(View.VISIBLE);
        open = true;
        refresh();
    }

    /**
     * Reads layout, stick mode and opacity back from the view rather than from the widgets. Does
     * nothing when the editor is not open.
     */
    void save() {
        if (!open) return;
        AppSettings settings = host.settings();
        settings.setTouchLayout(touch.layout());
        settings.setFixedStick(touch.fixedStick());
        settings.setTouchOpacity(touch.opacity());
        close();
    }

    /**
     * Edit mode is switched off, then the opening snapshot is pushed back into the view. Nothing
     * is written to settings.
     */
    void cancel() {
        if (!open) return;
        touch.setEditMode(false);
        touch.setLayout(savedLayout);
        touch.setFixedStick(savedFixed);
        touch.setOpacity(savedOpacity);
        close();
    }

    private void close() {
        // open is cleared before the host callback, so the host sees isOpen() as false when
        // onEditorClosed runs.
        open = false;
        touch.setEditMode(false);
        root.setVisibility(View.GONE);
        host.onEditorClosed();
    }

    @Override
    public void onEditSelect(String id) {
        // A null id means no single control is selected, so the panel edits all controls and the
        // size readout shows 100%.
        if (id == null) touch.beginScaleAll();
        refresh();
        if (id != null) placeAwayFrom(id);
    }

    @Override
    public void onEditDrag(boolean active) {
        // Fades the panel to 15% during a drag so the control being moved stays visible, and
        // restores it to full when the drag ends.
        panel.animate().alpha(active ? 0.15f : 1f).setDuration(120).start();
        // A drag can leave the control under the panel, so the edge is rechecked when the drag
        // stops.
        if (!active && touch.selected() != null) placeAwayFrom(touch.selected());
    }

    @Override
    public void onEditScaled(String id) {
        // The scale arrives as a factor, so 1.25 becomes 125%. showSize moves the slider without
        // applying the value back to the view.
        showSize(Math.round(touch.scaleOf(id) * 100));
    }

    private void applySize(int percent) {
        String id = touch.selected();
        // With a selection, only that control is scaled. Otherwise the factor goes to every
        // control through scaleAll.
        if (id != null) touch.setScale(id, percent / 100f);
        else touch.scaleAll(percent / 100f);
    }

    /** Pulls every visible readout back in line with the view's current state. */
    private void refresh() {
        String id = touch.selected();
        selection.setText(id != null ? TouchControlsView.nameOf(id) : Tr.t("All Controls"));
        showSize(id != null ? Math.round(touch.scaleOf(id) * 100) : 100);
        quiet = true;
        // Converts opacity back to a tick with integer division: 0.6 gives (60 - 10) / 5 = 10. A
        // value between steps, such as 63%, lands on the lower tick.
        opacity.setProgress((Math.round(touch.opacity() * 100) - OPACITY_MIN) / STEP);
        quiet = false;
        stickChip.setText(Tr.t(touch.fixedStick() ? "Left Stick: Fixed" : "Left Stick: Floating"));
        resetChip.setEnabled(id != null);
        resetChip.setAlpha(id != null ? 1f : 0.4f);
        boolean hideable = TouchControlsView.canHide(id);
        hideChip.setText(Tr.t(hideable && touch.isHidden(id) ? "Show" : "Hide"));
        hideChip.setVisibility(hideable ? View.VISIBLE : View.GONE);
        touch.invalidate();
    }

    private void showSize(int percent) {
        quiet = true;
        // The bar is clamped to 50..200% but the label keeps the real value, so 230% puts the bar
        // at tick 30 and the text at 230%. The label is set after setProgress so that it
        // overwrites the clamped text written by the listener.
        size.setProgress((Math.max(SIZE_MIN, Math.min(SIZE_MAX, percent)) - SIZE_MIN) / STEP);
        sizeValue.setText(percent + "%");
        quiet = false;
    }

    /** Flips the panel to whichever edge the given control is not sitting under. */
    private void placeAwayFrom(String id) {
        // A zero height means the panel has not been laid out yet, so there are no bounds to
        // compare.
        if (panel.getHeight() == 0) return;
        // The bounds are read as centre x, centre y and a half-size. The panel is taken to be
        // horizontally centred, matching its gravity.
        float[] box = touch.bounds(id);
        int width = root.getWidth();
        int height = root.getHeight();
        float panelLeft = (width - panel.getWidth()) / 2f;
        float panelRight = panelLeft + panel.getWidth();
        // A control overlaps the top slot when its horizontal span meets the panel's span and its
        // upper edge is above dp(8) plus the panel height. For example, a root width of 1000 and a
        // panel width of 600 give a panel span of 200..800.
        boolean underTop = box[0] + box[2] > panelLeft
            && box[0] - box[2] < panelRight
            && box[1] - box[2] < dp(8) + panel.getHeight();
        boolean underBottom = box[0] + box[2] > panelLeft
            && box[0] - box[2] < panelRight
            && box[1] + box[2] > height - dp(8) - panel.getHeight();
        // The panel moves only when its current edge is covered. The other edge is not checked for
        // being clear.
        if (atBottom && underBottom) place(false);
        else if (!atBottom && underTop) place(true);
    }

    private void place(boolean bottom) {
        atBottom = bottom;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        params.gravity = (bottom ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
        // Both margins are set so that the dp(8) gap applies on whichever edge gravity chooses.
        // placeAwayFrom's overlap tests use the same gap.
        params.topMargin = dp(8);
        params.bottomMargin = dp(8);
        panel.setLayoutParams(params);
    }

    // ── widgets ──────────────────────────────────────────────────

    private LinearLayout sliderGroup(String name, SeekBar bar, TextView valueView) {
        LinearLayout group = new LinearLayout(activity);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.addView(Ui.caption(activity, name));
        LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(dp(30), dp(30));
        equal.leftMargin = dp(8);
        group.addView(stepButton("\u2212", bar, -1), equal);
        group.addView(bar, new LinearLayout.LayoutParams(0, dp(32), 1));
        group.addView(stepButton("+", bar, 1), new LinearLayout.LayoutParams(dp(30), dp(30)));
        group.addView(valueView, margins(dp(4), 0));
        return group;
    }

    /** Nudges a slider one tick at a time. */
    private TextView stepButton(String glyph, SeekBar bar, int direction) {
        TextView button = Ui.text(activity, glyph, 16, Ui.TEXT);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(Ui.touchBox(activity, Ui.SURFACE, Ui.BORDER, 15));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(30), dp(30)));
        button.setOnClickListener(v -> {
            // Clamps the target to 0..max, and returns early when the bar is already at that end.
            int target = Math.max(0, Math.min(bar.getMax(), bar.getProgress() + direction));
            if (target == bar.getProgress()) return;
            bar.setProgress(target);
            // A programmatic setProgress reports fromUser as false, so the slider listener only
            // updates the label. The new value is therefore applied to the view here.
            if (bar == size) applySize(SIZE_MIN + target * STEP);
            else touch.setOpacity((OPACITY_MIN + target * STEP) / 100f);
        });
        return button;
    }

    private SeekBar slider(int min, int max) {
        SeekBar bar = new SeekBar(activity);
        // Progress counts STEP-sized ticks above min, not percent.
        bar.setMax((max - min) / STEP);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.BORDER));
        return bar;
    }

    private TextView value() {
        TextView view = Ui.text(activity, "", 12, Ui.TEXT);
        view.setTypeface(Ui.MONO);
        view.setGravity(Gravity.END);
        // A minimum width keeps the slider from shifting when the label changes between two and
        // three digits.
        view.setMinWidth(dp(40));
        return view;
    }

    private TextView chip(String label, View.OnClickListener click) {
        TextView view = Ui.text(activity, label, 12, Ui.TEXT);
        view.setTypeface(Ui.MEDIUM);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(dp(10), dp(7), dp(10), dp(7));
        view.setBackground(Ui.touchBox(activity, Ui.SURFACE, Ui.BORDER, 8));
        view.setOnClickListener(click);
        return view;
    }

    private LinearLayout.LayoutParams margins(int left, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    private int dp(float value) {
        return Ui.dp(activity, value);
    }

    /**
     * Empty tracking callbacks, so the slider listeners above only need to override
     * onProgressChanged.
     */
    private static abstract class Listener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }
}
