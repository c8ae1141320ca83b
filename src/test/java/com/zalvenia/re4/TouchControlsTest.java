/*
 * Opens the game activity, finds its touch controls view in the view tree and sends it hand-built
 * MotionEvents. Button and stick touches are checked against the engine log, taken from a mark as
 * in the other tests. The layout string is round-tripped through setLayout and layout(), the
 * layout editor reached from the pause menu is used to move, scale and save a control, and with
 * the engine state set to menu a tap is checked to arrive as a pointer.
 */
package com.zalvenia.re4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private final Start app = new Start();

    /**
     * Each call opens a new GameActivity, so calling it again after saving shows what a fresh game
     * loads.
     */
    private TouchControlsView game() throws Exception {
        app.open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        return find(app.activity().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first touch controls view it meets, or null when the
     * tree has none.
     */
    private static TouchControlsView find(View view) {
        if (view instanceof TouchControlsView) return (TouchControlsView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TouchControlsView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * xy holds x,y pairs, one per pointer, so count is half its length; for example (10, 20, 30,
     * 40) gives pointer 0 at (10, 20) and pointer 1 at (30, 40).
     */
    private static void touch(View view, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time and event time are both now; meta state, button state, device, edge flags,
        // source and flags are 0, and precision is 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    @Test
    public void buttonAndStickReachTheEngine() throws Exception {
        TouchControlsView touch = game();
        int mark = Start.engine().length();
        // The first two values of a control's bounds are used as the point to touch.
        float[] a = touch.bounds("a");
        touch(touch, MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(touch, MotionEvent.ACTION_UP, a[0], a[1]);
        float[] stick = touch.bounds("stick");
        touch(touch, MotionEvent.ACTION_DOWN, stick[0], stick[1]);
        // The stick is pushed to the right by its third bounds value, which the log must show as
        // nativeSetTouchSticks(1, 0, 0, 0).
        touch(touch, MotionEvent.ACTION_MOVE, stick[0] + stick[2], stick[1]);
        String engine = Start.engine().substring(mark);
        int pressed = engine.indexOf("nativeSetTouchState(16)");
        // The search for state 0 starts at the press, so the release must come after state 16 in
        // the log.
        assertTrue(engine, pressed >= 0 && engine.indexOf("nativeSetTouchState(0)", pressed) > 0);
        assertTrue(engine, engine.contains("nativeSetTouchSticks(1, 0, 0, 0)"));
    }

    @Test
    public void layoutRoundTripsAndBadLayoutGivesDefault() throws Exception {
        TouchControlsView touch = game();
        // A layout left at its defaults reads back as the empty string.
        assertEquals("", touch.layout());
        touch.setScale("b", 1.5f);
        touch.setHidden("x", true);
        touch.setHidden("menu", true);
        String layout = touch.layout();
        touch.setLayout("");
        assertEquals("", touch.layout());
        touch.setLayout(layout);
        assertEquals(layout, touch.layout());
        assertTrue(touch.isHidden("x"));
        assertEquals(1.5f, touch.scaleOf("b"), 0.001f);
        // One entry without "=" rejects the whole string, so even the valid b=0.5 is dropped and
        // the default layout returns.
        touch.setLayout("b=0.5,nonsense");
        assertEquals("", touch.layout());
    }

    @Test
    public void layoutEditorMovesScalesAndSaves() throws Exception {
        TouchControlsView touch = game();
        // Back opens the pause menu, where Layout starts the editor over the same touch view.
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.tap("Layout"));
        float[] before = touch.bounds("y");
        touch(touch, MotionEvent.ACTION_DOWN, before[0], before[1]);
        // In the editor, touching a control selects it.
        assertEquals("y", touch.selected());
        touch(touch, MotionEvent.ACTION_MOVE, before[0] - 60, before[1] - 40);
        touch(touch, MotionEvent.ACTION_UP, before[0] - 60, before[1] - 40);
        float[] moved = touch.bounds("y");
        // The control's x must follow the 60 px drag to the left, within 1 px.
        assertEquals(before[0] - 60, moved[0], 1f);
        touch(touch, MotionEvent.ACTION_DOWN, moved[0], moved[1]);
        // The pointer index 1 is packed into the action's index bits, so this is the second finger
        // going down.
        touch(touch, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                moved[0] - 20, moved[1], moved[0] + 20, moved[1]);
        // The fingers start 40 px apart (±20) and end 80 px apart (±40); this doubling is expected
        // to give the scale 2 asserted below.
        touch(touch, MotionEvent.ACTION_MOVE, moved[0] - 40, moved[1], moved[0] + 40, moved[1]);
        touch(touch, MotionEvent.ACTION_UP, moved[0] - 40, moved[1]);
        assertEquals(2f, touch.scaleOf("y"), 0.01f);
        // A tap near the left edge, at mid height, is expected to clear the selection.
        touch(touch, MotionEvent.ACTION_DOWN, 2, 2 + touch.getHeight() / 2f);
        touch(touch, MotionEvent.ACTION_UP, 2, 2 + touch.getHeight() / 2f);
        assertNull(touch.selected());
        assertTrue(app.tap("Save"));
        // Save should store a layout that isn't the default empty string.
        String saved = new AppSettings(app.activity()).touchLayout();
        assertNotEquals("", saved);
        TouchControlsView again = game();
        assertEquals(saved, again.layout());
        // The reopened game must place y at the moved x, so the saved layout holds the position.
        assertEquals(moved[0], again.bounds("y")[0], 1f);
    }

    @Test
    public void menuModeTapBecomesPointer() throws Exception {
        // The engine's state file is set to menu; the finally block clears it for later tests.
        Start.engineState("menu");
        try {
            TouchControlsView touch = game();
            int mark = Start.engine().length();
            touch(touch, MotionEvent.ACTION_DOWN, touch.getWidth() / 2f, touch.getHeight() / 2f);
            touch(touch, MotionEvent.ACTION_UP, touch.getWidth() / 2f, touch.getHeight() / 2f);
            String engine = Start.engine().substring(mark);
            // A tap at the centre is expected as 0.5, 0.5, the touch divided by the view's width
            // and height.
            assertTrue(engine, engine.contains("nativePointer(0.5, 0.5, true)"));
        } finally {
            Start.engineState("");
        }
    }
}
