/*
 * Turns multi-touch events into game input and paints the controls each frame. Each finger gets a
 * Grab keyed by its pointer id. down picks what the finger works: a control, a floating stick, the
 * menu pointer or a camera look. move turns the finger's travel into stick deflections, d-pad bits
 * or look deltas, and up lets go of what the finger held and may report a tap or knife swipe. The
 * held buttons and the four stick axes live in buttons and sticks, which setButtons and setSticks
 * change and report, and onDraw reads the same state and grabs to draw pressed and engaged looks.
 * In edit mode every event goes to editTouch, which selects, drags and pinch-scales the Elements
 * whose places layout and setLayout save and restore.
 */
package com.zalvenia.re4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The on-screen controls over the game: buttons, the two sticks and the d-pad, drawn by
 * {@link TouchIcons} with the {@link TouchGlyphs} paths. Held buttons reach the listener as one
 * bit set, the sticks as deflections from -1 to 1. In edit mode the controls are moved, scaled
 * and hidden instead of pressed.
 *
 * The layout string holds one entry per control that differs from the default layout,
 * "id=x,y,scale,hidden" with x and y as fractions of the view, joined by ';'. "" is the default.
 */
final class TouchControlsView extends View {

    /**
     * Gameplay callbacks, made from within touch handling; positions are fractions of the view's
     * width and height.
     */
    interface Listener {
        /**
         * Reported when a finger off the controls, or a floating-stick touch, lifts within 300 ms
         * without having moved more than 12 dp from where it landed.
         */
        void onTap(float x, float y);

        /**
         * Only with knife swipe on, for a quick swipe of over 48 dp that is more than twice as
         * tall as it is wide.
         */
        void onKnifeSwipe(int direction);

        /**
         * Menu-mode pointer: down is true while the finger is on, and false when it lifts or
         * release runs.
         */
        void onPointer(float x, float y, boolean down);

        void onMenu();

        /**
         * Gets the whole bit set after each change, never single presses.
         */
        void onTouchInput(int buttons);

        /**
         * Left then right stick axes, each from -1 to 1 and kept inside the unit circle; the right
         * pair arrives already negated when invertCamera is on.
         */
        void onTouchSticks(float lsx, float lsy, float csx, float csy);

        /**
         * Swipe look: dx and dy are the finger's movement in dp times the current sensitivity;
         * ended comes with zeros when the finger lifts or release runs.
         */
        void onTouchLook(float dx, float dy, boolean ended);
    }

    /**
     * Edit-mode callbacks.
     */
    interface EditListener {
        /**
         * id is null for a touch on no control; called only when the selection changes.
         */
        void onEditSelect(String id);

        /**
         * true once a finger on the selected control moves more than 8 dp, false when that gesture
         * ends.
         */
        void onEditDrag(boolean active);

        /**
         * id is null when the pinch scaled every control at once.
         */
        void onEditScaled(String id);
    }

    // The bits onTouchInput reports: the d-pad and face keys as TouchIcons names them.
    static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8;
    static final int A = 16, B = 32, X = 64, L = 128, R = 256, Y = 512;
    /**
     * Each bit is a distinct power of two, so any mix of held buttons fits in one int.
     */
    static final int ZR = 1024, PLUS = 2048, MINUS = 4096, ZL = 8192, HOME = 16384;

    /**
     * Element kinds: STICK is the left stick, CAMERA the right stick, PAD the d-pad; bit is used
     * only by BUTTON.
     */
    private static final int BUTTON = 0, STICK = 1, CAMERA = 2, PAD = 3, MENU = 4;

    /** One control: its kind, bit, drawing and default place (fractions) and radius (dp). */
    private static final class Element {
        final String id, name, letter;
        /**
         * bead goes only to the classic button drawing.
         */
        final int kind, bit, bead;
        final Path glyph;
        /**
         * homeX and homeY are fractions of the view; radius is in dp, before density and scale are
         * applied.
         */
        final float homeX, homeY, radius;
        /**
         * The place and scale in use; isDefault compares them with the home values to decide what
         * layout writes out.
         */
        float x, y, scale = 1f;
        boolean hidden;

        Element(String id, String name, int kind, int bit, Path glyph, String letter, int bead,
                float homeX, float homeY, float radius) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.bit = bit;
            this.glyph = glyph;
            this.letter = letter;
            this.bead = bead;
            this.homeX = homeX;
            this.homeY = homeY;
            this.radius = radius;
            reset();
        }

        void reset() {
            x = homeX;
            y = homeY;
            scale = 1f;
            hidden = false;
        }

        boolean isDefault() {
            // Exact float comparison: a control dragged back by hand counts as default only if it
            // lands on identical values.
            return x == homeX && y == homeY && scale == 1f && !hidden;
        }
    }

    /**
     * Builds new Elements on each call, so nameOf never touches the live ones. The order is the
     * draw order, the order layout writes in, and the winner when two controls are exactly as
     * close in hit.
     */
    private static Element[] defaults() {
        return new Element[] {
            new Element("stick", "Left Stick", STICK, 0, null, null, 0, 0.14f, 0.70f, 62),
            new Element("camera", "Right Stick", CAMERA, 0, null, null, 0, 0.64f, 0.78f, 50),
            new Element("dpad", "D-pad", PAD, 0, null, null, 0, 0.08f, 0.36f, 36),
            new Element("a", "A · Action / Fire", BUTTON, A, TouchGlyphs.FIRE, "A", 1, 0.91f, 0.62f, 32),
            new Element("b", "B · Run / Cancel", BUTTON, B, TouchGlyphs.RUN, "B", 2, 0.83f, 0.80f, 30),
            new Element("x", "X · Ashley", BUTTON, X, TouchGlyphs.ASHLEY, "X", 3, 0.83f, 0.44f, 26),
            new Element("y", "Y · Inventory", BUTTON, Y, TouchGlyphs.CASE, "Y", 4, 0.75f, 0.62f, 26),
            new Element("l", "L · Ready Knife", BUTTON, L, TouchGlyphs.KNIFE, "L", 0, 0.30f, 0.14f, 28),
            new Element("r", "R · Ready Weapon", BUTTON, R, TouchGlyphs.AIM, "R", 0, 0.92f, 0.30f, 32),
            new Element("zr", "ZR · Map", BUTTON, ZR, TouchGlyphs.MAP, "ZR", 0, 0.72f, 0.14f, 24),
            new Element("minus", "\u2212 · Inventory", BUTTON, MINUS, null, "\u2212", 0, 0.42f, 0.08f, 20),
            new Element("home", "HOME", BUTTON, HOME, TouchGlyphs.HOME, "HOME", 0, 0.50f, 0.08f, 20),
            new Element("plus", "+ · Options / Skip", BUTTON, PLUS, TouchGlyphs.OPTIONS, "+", 0, 0.58f, 0.08f, 20),
            new Element("menu", "Menu", MENU, 0, TouchGlyphs.MENU, null, 0, 0.05f, 0.09f, 20),
        };
    }

    /** What one finger is doing. */
    private static final class Grab {
        Element element;  // null for a drag or tap on the picture
        /**
         * start is where the finger landed, last its previous position, and centre the point stick
         * deflections are measured from.
         */
        float startX, startY, lastX, lastY, centreX, centreY;
        long startTime;
        /**
         * look marks a camera touch on the right half; moved turns true once the finger gets more
         * than 12 dp from start, and stays true.
         */
        boolean look, moved;
    }

    private final Element[] elements = defaults();
    /**
     * Holds the same objects as elements, so a change through either is seen by both.
     */
    private final Map<String, Element> byId = new LinkedHashMap<>();
    private final SparseArray<Grab> grabs = new SparseArray<>();
    private final TouchIcons icons = new TouchIcons();
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private Listener listener;
    private EditListener editListener;
    private int buttons;
    /**
     * Left x, left y, right x, right y, as last sent to onTouchSticks.
     */
    private final float[] sticks = new float[4];
    private float leftX, leftY;  // where the floating stick sits while held

    /**
     * gamepadHidden is set by gamepadUsed and cleared by the next touch down or by turning
     * auto-hide off.
     */
    private boolean visible = true, autoHide, gamepadHidden, menuMode, editMode;
    private boolean knifeSwipe, mousePassThrough, haptics, touchCamera, swipeCamera = true;
    private boolean invertCamera, fixedStick;
    /**
     * 0 draws the default icons; any other value draws the classic set.
     */
    private int style;
    private float cameraSensitivity = 1f, aimSensitivity = 1f, opacity = 0.6f;

    private String selected;
    /**
     * Scales captured when a pinch starts: one per element for a pinch over all controls, or a
     * single entry for the selected control.
     */
    private float[] scaleBase;
    /**
     * Finger spread when the second finger landed; 0 while no pinch is running.
     */
    private float pinchStart;
    private boolean dragging;

    TouchControlsView(Context context) {
        super(context);
        // The dp-to-pixel factor that every size and distance threshold below is multiplied by.
        density = context.getResources().getDisplayMetrics().density;
        for (Element e : elements) byId.put(e.id, e);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2f * density);
        icons.setOpacity(opacity);
    }

    void setListener(Listener listener) { this.listener = listener; }

    void setEditListener(EditListener editListener) { this.editListener = editListener; }

    // ── settings ─────────────────────────────────────────────────

    void setControlsVisible(boolean on) { visible = on; invalidate(); }

    void setAutoHide(boolean on) {
        autoHide = on;
        // With auto-hide off, controls hidden by a gamepad come back at once.
        if (!on) gamepadHidden = false;
        invalidate();
    }

    void setKnifeSwipe(boolean on) { knifeSwipe = on; }

    void setMousePassThrough(boolean on) { mousePassThrough = on; }

    void setHaptics(boolean on) { haptics = on; }

    void setTouchCamera(boolean on) { touchCamera = on; invalidate(); }

    void setSwipeCamera(boolean on) { swipeCamera = on; }

    void setStyle(int style) { this.style = style; invalidate(); }

    void setInvertCamera(boolean on) { invertCamera = on; }

    void setCameraSensitivity(float value) { cameraSensitivity = value; }

    void setAimSensitivity(float value) { aimSensitivity = value; }

    void setOpacity(float value) {
        // Kept in 0.1 to 1: 1.5 becomes 1 and 0 becomes 0.1.
        opacity = Math.max(0.1f, Math.min(1f, value));
        icons.setOpacity(opacity);
        invalidate();
    }

    float opacity() { return opacity; }

    void setFixedStick(boolean on) { fixedStick = on; invalidate(); }

    boolean fixedStick() { return fixedStick; }

    /** Menu mode: touches off the controls become the game's pointer. */
    void setMenuMode(boolean on) {
        // No repaint when nothing changes.
        if (on == menuMode) return;
        menuMode = on;
        invalidate();
    }

    /** A gamepad is in use: with auto-hide the controls go until the next touch. */
    void gamepadUsed() {
        // Does nothing unless auto-hide is on and the controls are still shown.
        if (!autoHide || gamepadHidden) return;
        gamepadHidden = true;
        // Lets go of anything still held, so no button or stick stays reported as pressed while
        // the controls are gone.
        release();
        invalidate();
    }

    /** The aim button is held, or the engine keeps aim latched (Toggle Aim). */
    boolean aiming() {
        return (buttons & (R | L)) != 0 || GameActivity.aimLatched() != 0;
    }

    /** Lets go of every control and reports it. */
    void release() {
        // Each finger is closed the way up would close it: a look finger ends its swipe look, and
        // a free finger in menu mode lifts the pointer.
        for (int i = 0; i < grabs.size(); i++) {
            Grab g = grabs.valueAt(i);
            if (g.look && swipeCamera && listener != null) listener.onTouchLook(0f, 0f, true);
            if (g.element == null && menuMode && listener != null)
                listener.onPointer(g.lastX / width(), g.lastY / height(), false);
        }
        // Then every state is zeroed and reported, whether or not anything was held.
        grabs.clear();
        buttons = 0;
        java.util.Arrays.fill(sticks, 0f);
        if (listener != null) {
            listener.onTouchInput(0);
            listener.onTouchSticks(0f, 0f, 0f, 0f);
        }
        invalidate();
    }

    // ── layout ───────────────────────────────────────────────────

    String layout() {
        // Writes only changed controls, position to four decimals and scale to three. Locale.ROOT
        // keeps '.' as the decimal point so parseFloat in setLayout can read it back; A moved to
        // the middle at scale 1.2 gives "a=0.5000,0.5000,1.200,0".
        StringBuilder sb = new StringBuilder();
        for (Element e : elements) {
            if (e.isDefault()) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(String.format(Locale.ROOT, "%s=%.4f,%.4f,%.3f,%d",
                    e.id, e.x, e.y, e.scale, e.hidden ? 1 : 0));
        }
        return sb.toString();
    }

    /** Reads a layout; one that can't be read gives the default layout. */
    void setLayout(String layout) {
        // Resetting first makes every control missing from the string fall back to its default.
        for (Element e : elements) e.reset();
        if (layout != null && !layout.isEmpty()) {
            try {
                // Any bad entry throws and the catch resets all controls, so a partly read layout
                // never stays. An entry without '=' fails on kv[1], an unknown id or a count other
                // than four throws here, and a non-number throws from parseFloat.
                for (String entry : layout.split(";")) {
                    String[] kv = entry.split("=", 2);
                    String[] v = kv[1].split(",");
                    Element e = byId.get(kv[0]);
                    if (e == null || v.length != 4) throw new IllegalArgumentException(entry);
                    // Positions outside the view are pulled to its edge rather than refused.
                    e.x = clamp01(Float.parseFloat(v[0]));
                    e.y = clamp01(Float.parseFloat(v[1]));
                    e.scale = Float.parseFloat(v[2]);
                    // Only "1" hides, and never for the menu control.
                    e.hidden = canHide(e.id) && "1".equals(v[3]);
                    // The negated test also refuses NaN, since every comparison with NaN is false.
                    if (!(e.scale > 0f)) throw new IllegalArgumentException(entry);
                }
            } catch (RuntimeException bad) {
                for (Element e : elements) e.reset();
            }
        }
        invalidate();
    }

    static boolean canHide(String id) {
        // The menu control can never be hidden; a null id counts as not hideable.
        return id != null && !"menu".equals(id);
    }

    static String nameOf(String id) {
        // Searches a new default set, so it works without a view; an unknown id comes back
        // unchanged.
        for (Element e : defaults()) if (e.id.equals(id)) return Tr.t(e.name);
        return id;
    }

    String selected() { return selected; }

    boolean isHidden(String id) {
        Element e = byId.get(id);
        return e != null && e.hidden;
    }

    void setHidden(String id, boolean hidden) {
        Element e = byId.get(id);
        // Unknown ids and the menu control are ignored.
        if (e != null && canHide(id)) e.hidden = hidden;
        invalidate();
    }

    /** Puts one control, or all with null, back where the default layout has it. */
    void resetElement(String id) {
        // null matches every control.
        for (Element e : elements) if (id == null || e.id.equals(id)) e.reset();
        invalidate();
    }

    void beginScaleAll() {
        // Captures the starting scales so that each scaleAll factor applies to them rather than
        // compounding: 1.5 twice gives 1.5 times the start, not 2.25.
        scaleBase = new float[elements.length];
        for (int i = 0; i < elements.length; i++) scaleBase[i] = elements[i].scale;
    }

    void scaleAll(float factor) {
        // A call without beginScaleAll captures the scales on first use.
        if (scaleBase == null) beginScaleAll();
        for (int i = 0; i < elements.length; i++) elements[i].scale = scaleBase[i] * factor;
        invalidate();
    }

    float scaleOf(String id) {
        Element e = byId.get(id);
        // An unknown id reports scale 1.
        return e != null ? e.scale : 1f;
    }

    void setScale(String id, float scale) {
        Element e = byId.get(id);
        // Unknown ids are ignored.
        if (e != null) e.scale = scale;
        invalidate();
    }

    /** {centre x, centre y, half size} of a control in view pixels. */
    float[] bounds(String id) {
        Element e = byId.get(id);
        // An unknown id gives all zeros.
        if (e == null) return new float[] { 0f, 0f, 0f };
        return new float[] { e.x * width(), e.y * height(), size(e) };
    }

    void setEditMode(boolean on) {
        if (on == editMode) return;
        // Releasing before the switch lets go of every held control and clears the grabs, so no
        // play finger is read as an edit finger or the reverse.
        release();
        editMode = on;
        selected = null;
        invalidate();
    }

    // ── geometry ─────────────────────────────────────────────────

    private float width() { return Math.max(1, getWidth()); }

    private float height() { return Math.max(1, getHeight()); }

    /**
     * In pixels: radius 32 dp at density 2 and scale 1.5 gives 96.
     */
    private float size(Element e) { return e.radius * density * e.scale; }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    private boolean shown(Element e) {
        // Edit mode shows every control, hidden ones too, which onDraw fades.
        if (editMode) return true;
        if (!visible || gamepadHidden || e.hidden) return false;
        // With touch camera on, the right stick gives way to the look area on the right half.
        return e.kind != CAMERA || !touchCamera;
    }

    /** The shown control under a point; a fixed stick also counts its knob's reach. */
    private Element hit(float x, float y) {
        // Of all controls the point falls within, the one whose centre is nearest wins.
        Element best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Element e : elements) {
            if (!shown(e)) continue;
            // Outside edit mode a floating stick is never hit here; down places it where the thumb
            // lands instead.
            if (e.kind == STICK && !fixedStick && !editMode) continue;
            float reach = size(e) + (e.kind == STICK ? TouchIcons.knobHalf(size(e)) : 0f);
            float d = (float) Math.hypot(x - e.x * width(), y - e.y * height());
            if (d <= reach && d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    /** A deflection from -1 to 1 per axis, kept inside the unit circle. */
    private static float[] deflection(float dx, float dy, float travel) {
        float x = dx / travel, y = dy / travel;
        float length = (float) Math.hypot(x, y);
        if (length > 1f) {
            x /= length;
            y /= length;
        }
        return new float[] { x, y };
    }

    private static int padBits(float dx, float dy, float size) {
        // A dead zone of a quarter of the pad size. Each axis counts when it is more than half the
        // other, so diagonals give two bits: dx 20, dy -15 at size 40 is 25 from centre, past 10,
        // and gives RIGHT | UP.
        if (Math.hypot(dx, dy) < size * 0.25f) return 0;
        int bits = 0;
        if (Math.abs(dx) > Math.abs(dy) * 0.5f) bits |= dx < 0 ? LEFT : RIGHT;
        if (Math.abs(dy) > Math.abs(dx) * 0.5f) bits |= dy < 0 ? UP : DOWN;
        return bits;
    }

    // ── touch ────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves mouse events to other handlers.
        if (mousePassThrough && !editMode && event.isFromSource(InputDevice.SOURCE_MOUSE))
            return false;
        if (editMode) return editTouch(event);
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any new finger brings back controls hidden by a gamepad.
                if (gamepadHidden) {
                    gamepadHidden = false;
                    invalidate();
                }
                down(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each grab is updated.
                for (int i = 0; i < event.getPointerCount(); i++)
                    move(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                up(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void down(int pointer, float x, float y) {
        Grab g = new Grab();
        // Start, last and centre all begin where the finger lands.
        g.startX = g.lastX = g.centreX = x;
        g.startY = g.lastY = g.centreY = y;
        g.startTime = SystemClock.uptimeMillis();
        g.element = hit(x, y);
        grabs.put(pointer, g);
        Element e = g.element;
        // A finger on no control is, in order: the menu pointer, a floating stick on the left
        // half, or a camera look on the right half.
        if (e == null) {
            if (menuMode) {
                listener.onPointer(x / width(), y / height(), true);
            } else if (!fixedStick && visible && !gamepadHidden && x < width() / 2f
                    && !byId.get("stick").hidden) {
                // The grab's centre is already the landing point, so the stick measures deflection
                // from where the thumb came down.
                g.element = byId.get("stick");  // a floating stick takes the thumb where it lands
                leftX = x;
                leftY = y;
            } else if (touchCamera && x >= width() / 2f) {
                g.look = true;
            }
            invalidate();
            return;
        }
        if (e.kind == STICK) {
            // A fixed stick measures from its drawn centre, and the immediate move makes an
            // off-centre touch deflect at once.
            g.centreX = leftX = e.x * width();
            g.centreY = leftY = e.y * height();
            move(pointer, x, y);
        } else if (e.kind == CAMERA) {
            g.centreX = e.x * width();
            g.centreY = e.y * height();
            move(pointer, x, y);
        } else if (e.kind == MENU) {
            // Menu fires on press, not on release.
            buzz();
            listener.onMenu();
        } else if (e.kind == PAD) {
            move(pointer, x, y);
        } else {
            buzz();
            // Added to the held set, which sends the new set only if the bit was not already held.
            setButtons(buttons | e.bit);
        }
        invalidate();
    }

    private void move(int pointer, float x, float y) {
        Grab g = grabs.get(pointer);
        if (g == null) return;
        // dx and dy are since the last move, for swipe look; the stick cases use the distance from
        // start or centre instead.
        float dx = x - g.lastX, dy = y - g.lastY;
        g.lastX = x;
        g.lastY = y;
        if (Math.hypot(x - g.startX, y - g.startY) > 12f * density) g.moved = true;
        Element e = g.element;
        // Aim sensitivity replaces camera sensitivity while aiming.
        float sensitivity = aiming() ? aimSensitivity : cameraSensitivity;
        if (e == null) {
            if (menuMode) {
                listener.onPointer(x / width(), y / height(), true);
            } else if (g.look && swipeCamera) {
                // Deltas are in dp: 10 px at density 2 with sensitivity 1.5 gives 7.5.
                listener.onTouchLook(dx * sensitivity / density, dy * sensitivity / density, false);
            } else if (g.look) {
                // Without swipe look the finger acts as a right stick centred where it landed;
                // full deflection takes 60 dp divided by sensitivity, so a higher sensitivity
                // needs less travel.
                float[] d = deflection(x - g.startX, y - g.startY, 60f * density / sensitivity);
                setSticks(sticks[0], sticks[1], d[0], d[1]);
            }
            return;
        }
        // The knob's offset at full deflection along x, taken as the travel that maps to 1.
        float travel = TouchIcons.knobAt(0f, 0f, size(e), 1f, 0f)[0];
        if (e.kind == STICK) {
            float[] d = deflection(x - g.centreX, y - g.centreY, travel);
            setSticks(d[0], d[1], sticks[2], sticks[3]);
        } else if (e.kind == CAMERA) {
            // Dividing the travel by sensitivity makes the right stick reach full deflection
            // sooner.
            float[] d = deflection(x - g.centreX, y - g.centreY, travel / sensitivity);
            float sign = invertCamera ? -1f : 1f;
            setSticks(sticks[0], sticks[1], sign * d[0], sign * d[1]);
        } else if (e.kind == PAD) {
            // Measured from the pad's centre, so sliding the finger switches directions without
            // lifting.
            int bits = padBits(x - e.x * width(), y - e.y * height(), size(e));
            // Other held buttons are kept; only the four direction bits are replaced.
            int next = (buttons & ~(LEFT | RIGHT | UP | DOWN)) | bits;
            // Haptics only when a direction comes on, not on every move.
            if ((bits & ~buttons) != 0) buzz();
            setButtons(next);
        }
        invalidate();
    }

    private void up(int pointer, float x, float y) {
        Grab g = grabs.get(pointer);
        if (g == null) return;
        // The last position is applied before the grab goes, so a final jump still counts.
        move(pointer, x, y);
        grabs.remove(pointer);
        Element e = g.element;
        boolean quick = SystemClock.uptimeMillis() - g.startTime < 300L;
        // Taps and swipes come from free fingers and from floating-stick touches that never moved,
        // so a tap on the left half still taps.
        if (e == null || (e.kind == STICK && !fixedStick && !g.moved)) {
            if (menuMode && e == null) {
                listener.onPointer(x / width(), y / height(), false);
            } else if (quick && !g.moved) {
                listener.onTap(x / width(), y / height());
            } else if (quick && knifeSwipe && Math.abs(y - g.startY) > 48f * density
                    && Math.abs(y - g.startY) > Math.abs(x - g.startX) * 2f) {
                listener.onKnifeSwipe(y < g.startY ? -1 : 1);  // -1 up (high), 1 down (low)
            }
        }
        if (g.look) {
            if (swipeCamera) listener.onTouchLook(0f, 0f, true);
            else setSticks(sticks[0], sticks[1], 0f, 0f);
        }
        // Each kind clears only its own part of the state, leaving other fingers' input alone.
        if (e != null) {
            if (e.kind == STICK) setSticks(0f, 0f, sticks[2], sticks[3]);
            else if (e.kind == CAMERA) setSticks(sticks[0], sticks[1], 0f, 0f);
            else if (e.kind == PAD) setButtons(buttons & ~(LEFT | RIGHT | UP | DOWN));
            else if (e.kind == BUTTON) setButtons(buttons & ~e.bit);
        }
        invalidate();
    }

    private void setButtons(int next) {
        // Reports only real changes.
        if (next == buttons) return;
        buttons = next;
        listener.onTouchInput(buttons);
    }

    private void setSticks(float lx, float ly, float cx, float cy) {
        sticks[0] = lx;
        sticks[1] = ly;
        sticks[2] = cx;
        sticks[3] = cy;
        // Unlike setButtons, always reports, even when the values are unchanged.
        listener.onTouchSticks(lx, ly, cx, cy);
    }

    private void buzz() {
        if (haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // ── edit mode ────────────────────────────────────────────────

    private boolean editTouch(MotionEvent event) {
        // The selection as it is before this event.
        Element e = byId.get(selected);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                Grab g = new Grab();
                g.startX = g.lastX = event.getX();
                g.startY = g.lastY = event.getY();
                // Edit mode tracks only the first finger as a grab.
                grabs.put(event.getPointerId(0), g);
                // Hidden controls and the floating stick can be hit here, since every control is
                // shown in edit mode.
                Element under = hit(g.startX, g.startY);
                String id = under != null ? under.id : null;
                // Compares the new hit with the old selection, null included, so onEditSelect
                // fires only on a change.
                if (id == null ? selected != null : !id.equals(selected)) {
                    selected = id;
                    if (editListener != null) editListener.onEditSelect(id);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; later fingers do not restart it.
                if (event.getPointerCount() == 2) {
                    pinchStart = spread(event);
                    if (e == null) beginScaleAll();
                    else scaleBase = new float[] { e.scale };
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && pinchStart > 0f) {
                    // Example: spread 100 px at the start and 150 now gives factor 1.5. A single
                    // control is kept at 0.25 or more; scaling all controls has no floor.
                    float factor = spread(event) / pinchStart;
                    if (e == null) scaleAll(factor);
                    else e.scale = Math.max(0.25f, scaleBase[0] * factor);
                    if (editListener != null) editListener.onEditScaled(selected);
                } else if (e != null) {
                    Grab g = grabs.get(event.getPointerId(0));
                    if (g == null) break;
                    float x = event.getX(), y = event.getY();
                    // A drag starts only after 8 dp, so a touch that just selects does not nudge
                    // the control.
                    if (!dragging && Math.hypot(x - g.startX, y - g.startY) > 8f * density) {
                        dragging = true;
                        if (editListener != null) editListener.onEditDrag(true);
                    }
                    if (dragging) {
                        // Moves by the finger's step as a fraction of the view, kept on screen.
                        e.x = clamp01(e.x + (x - g.lastX) / width());
                        e.y = clamp01(e.y + (y - g.lastY) / height());
                    }
                    g.lastX = x;
                    g.lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either pinch finger ends the pinch.
                pinchStart = 0f;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                grabs.clear();
                pinchStart = 0f;
                if (dragging) {
                    dragging = false;
                    if (editListener != null) editListener.onEditDrag(false);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private static float spread(MotionEvent event) {
        // Uses the first two pointers only.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    // ── drawing ──────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        // Aim latch is drawn only outside edit mode.
        boolean latched = !editMode && GameActivity.aimLatched() != 0;
        for (Element e : elements) {
            if (!shown(e)) continue;
            // Hidden controls show at 35% of the opacity in edit mode.
            icons.setOpacity(editMode && e.hidden ? opacity * 0.35f : opacity);
            float cx = e.x * width(), cy = e.y * height(), size = size(e);
            boolean pressed = (buttons & e.bit) != 0;
            switch (e.kind) {
                case STICK: {
                    // While held, the stick is drawn where the thumb landed rather than at its
                    // home place.
                    boolean engaged = held(e);
                    float wx = engaged ? leftX : cx, wy = engaged ? leftY : cy;
                    icons.stickWell(canvas, wx, wy, size, engaged);
                    float[] at = TouchIcons.knobAt(wx, wy, size, sticks[0], sticks[1]);
                    icons.stickKnob(canvas, at[0], at[1], size, engaged);
                    break;
                }
                case CAMERA: {
                    // sticks already holds the negated values when inverted, so negating again
                    // puts the knob under the finger.
                    float sign = invertCamera ? -1f : 1f;
                    icons.stick(canvas, cx, cy, size, sign * sticks[2], sign * sticks[3], held(e));
                    break;
                }
                case PAD:
                    if (style == 0) icons.pad(canvas, cx, cy, size, buttons);
                    else icons.classicPad(canvas, cx, cy, size, buttons);
                    break;
                default:
                    // A button looks pressed while any finger holds it; R looks held while aim is
                    // latched.
                    drawButton(canvas, e, cx, cy, size, pressed || held(e),
                            e.bit == R && latched);
                    break;
            }
            if (editMode && e.id.equals(selected)) {
                outline.setColor(Color.argb(230, 245, 185, 66));
                // The selection ring is 4 dp outside the control.
                canvas.drawCircle(cx, cy, size + 4f * density, outline);
            }
        }
        // Puts back the full opacity after fading hidden controls.
        icons.setOpacity(opacity);
    }

    private void drawButton(Canvas canvas, Element e, float cx, float cy, float size,
                            boolean pressed, boolean held) {
        // PLUS, MINUS, HOME and the menu control use the classic system look.
        boolean system = e.bit == PLUS || e.bit == MINUS || e.bit == HOME || e.kind == MENU;
        if (style == 0) {
            // The letter is shown only when there is no glyph, and always for the menu control.
            String tag = e.glyph == null || e.kind == MENU ? e.letter : null;
            icons.button(canvas, e.bit, e.glyph, null, tag, cx, cy, size, pressed, held, true);
        } else if (system) {
            icons.classicSystem(canvas, e.bit, e.kind == MENU ? "\u2261" : e.letter,
                    e.kind == MENU ? e.glyph : null, cx, cy, size, pressed);
        } else if (e.bit == L || e.bit == R || e.bit == ZR) {
            // L, R and ZR use the pill shape, its first size scaled by PILL_RATIO.
            icons.classicPill(canvas, e.bit, e.letter, null, cx, cy,
                    size * TouchIcons.PILL_RATIO, size, pressed, held);
        } else {
            icons.classic(canvas, e.bit, e.letter, null, cx, cy, size, pressed, held, e.bead);
        }
    }

    private boolean held(Element e) {
        // True while any finger's grab is on this control.
        for (int i = 0; i < grabs.size(); i++) if (grabs.valueAt(i).element == e) return true;
        return false;
    }
}
