/*
 * Builds the app's views in code from a fixed color palette. Static factories return configured
 * TextViews, LinearLayouts and drawables, with sizes converted from dp by dp(). Most factories
 * build on smaller ones: chip and button take their backgrounds from touchBox, which wraps box in
 * a ripple, and text creates the labels. FlowLayout wraps children into rows, and its onLayout
 * reuses the sizes and wrapping rule from onMeasure, so measuring must come first. Slider keeps
 * its own step and reports drags and releases through its Listener.
 */
package com.zalvenia.re4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class Ui {
    static final int ACCENT = 0xFF3369AD;
    static final int ACCENT_SUBTLE = 0xFF3369AD;
    static final int ACCENT_PRESSED = 0xFF4296FA;
    static final int DANGER_FILL = 0xFF1F3B5E;
    static final int DANGER_BORDER = 0xFF4A4A55;
    static final int DANGER_TEXT = 0xFFFF8080;
    static final int SELECTED = 0x504296FA;

    static final int BG = 0xFF0F0F0F;
    static final int TITLE = 0xFF294A7A;
    static final int PENDING_BG = 0x24F5B942;
    static final int PENDING = 0xFFF5B942;
    static final int SUCCESS = 0xFF6CC070;
    static final int WARNING = 0xFFFF6B6B;
    static final int ELEVATED = 0xFF0F0F0F;
    static final int WINDOW = 0xF00F0F0F;
    static final int SURFACE = 0xFF1D2F48;
    static final int ACTIVE = 0xFF1F3B5E;
    static final int BUTTON = 0xFF1F3B5E;
    static final int BUTTON_ON = 0xFF3369AD;
    static final int FRAME = 0xFF1D2F48;
    static final int BORDER = 0xFF4A4A55;
    static final int BORDER_STRONG = 0xFF4A4A55;
    static final int TEXT = 0xFFFFFFFF;
    static final int GRAB = 0xFF3D85E0;
    static final int GRAB_ON = 0xFF4296FA;
    static final int MUTED = 0xFF808080;
    static final int SECONDARY = 0xFFC8C8C8;

    /**
     * Roles for button(): PRIMARY picks the BUTTON_ON fill, DANGER tints the icon and text with
     * DANGER_TEXT, and any other value is drawn plainly.
     */
    static final int PLAIN = 0;
    static final int PRIMARY = 1;
    static final int DANGER = 2;

    static final Typeface MEDIUM = Typeface.DEFAULT;
    static final Typeface MONO = Typeface.MONOSPACE;

    private Ui() {
    }

    /**
     * Rounds to the nearest whole pixel, so at density 2.625 a value of 10 gives 26.25, stored as
     * 26.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable box(Context context, int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // A stroke color of 0 means no border; any other color draws a border 1 pixel wide, not
        // 1dp.
        if (stroke != 0) {
            drawable.setStroke(1, stroke);
        }
        return drawable;
    }

    static Drawable touchBox(Context context, int fill, int stroke, float radius) {
        // The opaque white layer acts as the ripple mask, so the ripple color 0x3C4296FA stays
        // within the view's bounds, drawn over the filled box.
        return new RippleDrawable(ColorStateList.valueOf(0x3C4296FA),
            box(context, fill, stroke, 0), box(context, 0xFFFFFFFF, 0, 0));
    }

    static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(true);
        return view;
    }

    static TextView caption(Context context, String value) {
        // Locale.ROOT keeps the uppercase mapping the same whatever the device locale is.
        return text(context, value.toUpperCase(Locale.ROOT), 11, MUTED);
    }

    static ImageView icon(Context context, int resource, int color, float dp) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setImageTintList(ColorStateList.valueOf(color));
        // The same dp value sets both width and height, and the params assume a LinearLayout
        // parent.
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, dp), dp(context, dp)));
        return view;
    }

    static TextView chip(Context context, String label, boolean selected, boolean enabled,
                         View.OnClickListener listener) {
        TextView view = text(context, label, 13, TEXT);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5));
        view.setMinWidth(dp(context, 30));
        view.setMinHeight(dp(context, 28));
        // A selected chip takes the ACCENT fill and other chips take BUTTON, both without a
        // border.
        view.setBackground(touchBox(context, selected ? ACCENT : BUTTON, 0, 0));
        // A disabled chip is dimmed to 40% opacity and never receives the listener, so tapping it
        // does nothing.
        if (!enabled) {
            view.setAlpha(0.4f);
        }
        if (enabled && listener != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    static View toggle(Context context, boolean on) {
        // The label is Tr.t applied to "On" or "Off", then uppercased; only the on state uses
        // ACCENT_PRESSED. No click listener is set here.
        TextView view = text(context, Tr.t(on ? "On" : "Off").toUpperCase(Locale.ROOT), 12,
            on ? ACCENT_PRESSED : TEXT);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setBackgroundColor(SURFACE);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 48), dp(context, 28)));
        return view;
    }

    static LinearLayout button(Context context, int glyph, String label, int role,
                               View.OnClickListener listener) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        view.setMinimumHeight(dp(context, 30));
        view.setBackground(touchBox(context, role == PRIMARY ? BUTTON_ON: BUTTON, 0, 0));
        int color = role == DANGER ? DANGER_TEXT : TEXT;
        if (glyph != 0) {
            view.addView(icon(context, glyph, color, 15));
        }
        TextView textView = text(context, label, 13, color);
        textView.setSingleLine(true);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 7dp margin separates the text from the icon, so it is 0 when glyph is 0 and no icon
        // was added.
        text.leftMargin = glyph != 0 ? dp(context, 7): 0;
        view.addView(textView, text);
        view.setClickable(true);
        view.setOnClickListener(listener);
        return view;
    }

    static View line(Context context) {
        View view = new View(context);
        view.setBackgroundColor(BORDER);
        // A height of 1 pixel, not 1dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // The 4dp margins above and below keep the rule clear of neighbouring views.
        params.setMargins(0, dp(context, 4), 0, dp(context, 4));
        view.setLayoutParams(params);
        return view;
    }

    static LinearLayout titleBar(Context context, String title, String contextLabel) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(TITLE);
        header.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
        TextView titleView = text(context, title, 14, TEXT);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all the space the context label leaves, so a
        // long title ellipsizes instead of pushing the label out.
        header.addView(titleView, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (contextLabel != null) {
            header.addView(text(context, contextLabel, 11, 0x8CFFFFFF));
        }
        return header;
    }

    static LinearLayout.LayoutParams matchWidth(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // topMargin is applied as given, in pixels, with no dp conversion.
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Places children left to right and starts a new row when the next child would pass the inner
     * width; gap is the pixel space between children in a row and between rows.
     */
    static final class FlowLayout extends ViewGroup {
        private final int gap;

        FlowLayout(Context context, int gap) {
            super(context);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int max = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            boolean bounded = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED;
            // The finished rows' heights plus one gap after each.
            int height = 0;
            int line = 0;
            int lineHeight = 0;
            int maxWidth = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                // When the width is bounded, each child may be at most the inner width, and its
                // height is never constrained.
                child.measure(MeasureSpec.makeMeasureSpec(bounded ? max: 0,
                    bounded ? MeasureSpec.AT_MOST: MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // For example, with max 100, gap 8 and widths 40, 40 and 30, line reaches 48, then
                // 96, and 96 + 30 > 100 wraps the third child. The line > 0 test keeps an
                // oversized first child on its own row.
                if (line > 0 && bounded && line + child.getMeasuredWidth() > max) {
                    height += lineHeight + gap;
                    lineHeight = 0;
                    line = 0;
                }
                line += child.getMeasuredWidth();
                // maxWidth is taken before the gap is added, so a row's trailing gap never counts
                // toward the width.
                maxWidth = Math.max(maxWidth, line);
                line += gap;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            height += lineHeight;
            // An unbounded width never wraps, so the reported width is the single row's width plus
            // padding.
            int measuredWidth = bounded ? MeasureSpec.getSize(widthSpec)
                : getPaddingLeft() + maxWidth + getPaddingRight();
            setMeasuredDimension(measuredWidth,
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // max is the inner right edge in local coordinates and x starts at paddingLeft, so
            // this wrap test decides exactly as onMeasure's does. If the two disagreed, the rows
            // placed here would not match the measured height.
            int max = right - left - getPaddingRight();
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int lineHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                // x > paddingLeft keeps a child wider than the row on the current empty row
                // instead of leaving that row blank.
                if (x > getPaddingLeft() && x + width > max) {
                    x = getPaddingLeft();
                    y += lineHeight + gap;
                    lineHeight = 0;
                }
                child.layout(x, y, x + width, y + height);
                x += width + gap;
                lineHeight = Math.max(lineHeight, height);
            }
        }
    }

    static final class Slider extends View {
        /**
         * changed fires each time a drag moves to a different step; released fires once per lift
         * or cancel, even if the step never changed.
         */
        interface Listener {
            void changed(int step);
            void released(int last);
        }

        private final int steps;
        private final float grab;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Listener listener;
        private String label = "";
        private int step;
        private boolean held;

        Slider(Context context, int steps, int step) {
            super(context);
            // At least one step keeps the divisions in onDraw and onTouchEvent valid, and the
            // starting step is clamped into 0..steps.
            this.steps = Math.max(steps, 1);
            this.step = Math.max(0, Math.min(step, this.steps));
            this.grab = dp(context, 24);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                context.getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void setListener(Listener listener) {
            this.listener = listener;
        }

        void setLabel(String label) {
            this.label = label;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(SURFACE);
            canvas.drawRect(0, 0, width, height, paint);
            // At width 224, grab 24, steps 10 and step 5, the grab starts at 2 + 196 * 5 / 10 =
            // 100, leaving a 2-pixel inset on both sides.
            float position = 2 + (width - 4 - grab) * step / steps;
            paint.setColor(held ? GRAB_ON: GRAB);
            canvas.drawRect(position, 2, position + grab, height - 2, paint);
            paint.setColor(TEXT);
            // Subtracting half of descent plus ascent puts the text's vertical center on the
            // view's center.
            canvas.drawText(label, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2,
                paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                // A disabled slider consumes nothing, so its touches go to the parent.
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    held = true;
                    // Stops a scrolling parent from taking over the drag once it has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Falls through so the grab jumps to the touch point.
                case MotionEvent.ACTION_MOVE:
                    // Clamped to 1 so a view narrower than the grab still divides without error.
                    float travel = Math.max(getWidth() - grab, 1);
                    // The grab's center follows the finger. At width 224, grab 24 and steps 10, a
                    // touch at x 112 gives (112 - 12) / 200 * 10 = 5.
                    int next = Math.round((event.getX() - grab / 2f) / travel * steps);
                    next = Math.max(0, Math.min(steps, next));
                    if (next != step) {
                        step = next;
                        if (listener != null) {
                            listener.changed(step);
                        }
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    held = false;
                    invalidate();
                    // The listener and step are captured now, so the posted call reports the value
                    // at release. Posting delivers it after this touch event has finished.
                    Listener current = listener;
                    if (current != null) {
                        int last = step;
                        post(() -> current.released(last));
                    }
                    return true;
                default:
                    // Other actions are still consumed so the slider keeps receiving the rest of
                    // the gesture.
                    return true;
            }
        }
    }

}
