/*
 * Edits the mapping from each Classic Controller button to a button or axis on the user's gamepad,
 * kept in AppSettings as one comma-separated key=source string. show lists every CLASSIC entry
 * with its current source, parsed fresh from settings; tapping one opens ask, which waits for a
 * gamepad press and passes the resulting source name to assign. assign swaps any clash, rewrites
 * the whole string in CLASSIC order and runs the changed callback. The listing is rebuilt whenever
 * the ask sheet is dismissed, so it shows the saved state.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Lets the user choose which button on their own gamepad drives each Classic Controller button.
 * Stored as a single "button=source" list; an empty list means {@link #DEFAULT}.
 */
final class GamepadButtons {
    /**
     * Default = position-based (a=b, b=a, x=y, y=x): the buttons sit like on a Wii Classic
     * Controller, so the gamepad's face buttons are swapped by position rather than by name.
     */
    static final String DEFAULT =
            "a=b,b=a,x=y,y=x,"
            + "l=lefttrigger,r=righttrigger,zl=leftshoulder,zr=rightshoulder,"
            + "plus=start,minus=back,home=guide,"
            + "up=dpup,down=dpdown,left=dpleft,right=dpright";

    // Classic Controller button key, label, and what it does in the game (null for nothing shown).
    private static final String[][] CLASSIC = {
        {"a", "A", "Action / Fire"}, {"b", "B", "Run / Cancel"},
        {"x", "X", "Ashley"}, {"y", "Y", "Inventory"},
        {"l", "L", "Ready Knife"}, {"r", "R", "Ready Weapon"},
        {"zl", "ZL", "Map"}, {"zr", "ZR", "Map"},
        {"plus", "+", "Options / Skip"}, {"minus", "\u2212", "Inventory"},
        {"home", "HOME", null},
        {"up", "D-pad Up", null}, {"down", "D-pad Down", null},
        {"left", "D-pad Left", null}, {"right", "D-pad Right", null},
    };

    /** Says whether the default layout or the user's own is in use. */
    static String summary(AppSettings settings) {
        // An empty stored map is what parse reads as DEFAULT, so empty here means the default
        // layout.
        return settings.gamepadMap().isEmpty()
                ? Tr.t("Default: by position, like a Wii Classic Controller (A right, B bottom, X top, Y left).")
                : Tr.t("Set by you.");
    }

    private final Activity activity;
    private final AppSettings settings;
    private final Runnable changed;

    /**
     * changed runs after every save, including a reset, so callers can apply the new mapping.
     */
    GamepadButtons(Activity activity, AppSettings settings, Runnable changed) {
        this.activity = activity;
        this.settings = settings;
        this.changed = changed;
    }

    /** Lists every button with its source; reads the saved map each time it is shown. */
    void show() {
        // A button missing from the parsed map is shown as not on the gamepad.
        Map<String, String> map = parse(settings.gamepadMap());
        Sheet sheet = new Sheet(activity, Tr.t("Gamepad Buttons"),
                Tr.t("Tap a button, then press the gamepad button you want for it."));
        for (String[] b : CLASSIC) {
            String real = map.get(b[0]);
            sheet.action(title(b), real == null ? Tr.t("Not on the gamepad") : sourceName(real),
                    false, false, () -> ask(b));
        }
        // Storing the empty string returns to DEFAULT; the list is then rebuilt to show it.
        sheet.action(Tr.t("Reset to Default"), null, false, true, () -> {
            settings.setGamepadMap("");
            changed.run();
            show();
        });
        sheet.action(Tr.t("Done"), null, true, false, null);
        sheet.show();
    }

    /**
     * Waits for the button the user presses: digital buttons arrive as a gamepad key (triggers
     * included), analog ones as an axis motion.
     */
    private void ask(String[] b) {
        Sheet sheet = new Sheet(activity, Tr.t("Press a gamepad button"), title(b));
        // Held in an array so the lambdas can change it; both key and motion events can fire many
        // times, and only the first press is taken.
        boolean[] done = {false};
        Consumer<String> pick = source -> {
            if (done[0]) return;
            done[0] = true;
            assign(b[0], source);
            sheet.dismiss();
        };
        sheet.onGamepad(
                (d, keyCode, event) -> {
                    // Events from devices that are neither gamepad nor joystick, by event or
                    // device source, are left to normal handling.
                    if (!fromGamepad(event.getSource())
                            && !fromGamepad(sources(event.getDevice()))) return false;
                    String source = keySource(keyCode);
                    if (source != null) {
                        // Assigns on key down only, but known gamepad keys are consumed on key up
                        // as well.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) pick.accept(source);
                        return true;
                    }
                    return false;
                },
                event -> {
                    if (!fromGamepad(event.getSource())
                            && !fromGamepad(sources(event.getDevice()))) return false;
                    if (event.getAction() != MotionEvent.ACTION_MOVE) return false;
                    String source = motionSource(event);
                    if (source != null) pick.accept(source);
                    // Every gamepad move is consumed, even when no axis has passed its threshold
                    // yet.
                    return true;
                });
        // Stores null for this button, which removes it from the saved string.
        sheet.action(Tr.t("Not on the gamepad"), null, false, false, () -> assign(b[0], null));
        sheet.action(Tr.t("Cancel"), null, false, false, null);
        // Runs on every dismissal (a pick, no button or cancel), reopening the list with fresh
        // data.
        sheet.onDismiss(this::show);
        sheet.show();
    }

    /** Gives "real" to {@code pad}, handing the button that had it the source {@code pad} had before. */
    private void assign(String pad, String real) {
        Map<String, String> map = parse(settings.gamepadMap());
        String old = map.get(pad);
        // Swap rule: any other button already using this source takes pad's old source. Example
        // from DEFAULT: assigning a to "a" gives b the old "b", so a=b,b=a becomes a=a,b=b. If old
        // is null, the other button gets null and drops out.
        if (real != null) for (Map.Entry<String, String> e : map.entrySet())
            if (!e.getKey().equals(pad) && real.equals(e.getValue())) e.setValue(old);
        map.put(pad, real);
        StringBuilder out = new StringBuilder();
        // Written in CLASSIC order; keys outside CLASSIC and buttons with null are dropped.
        for (String[] b : CLASSIC) {
            String value = map.get(b[0]);
            if (value == null) continue;
            if (out.length() > 0) out.append(',');
            out.append(b[0]).append('=').append(value);
        }
        // With every button removed, an empty string would mean DEFAULT again, so a placeholder
        // pair that no CLASSIC key reads keeps the map user-set with nothing assigned.
        settings.setGamepadMap(out.length() == 0 ? "none=none" : out.toString());
        changed.run();
    }

    private static Map<String, String> parse(String value) {
        Map<String, String> map = new LinkedHashMap<>();
        // Pairs without an '=' or with it first (empty key) are skipped; keys and values are
        // trimmed.
        for (String pair : (value.isEmpty() ? DEFAULT : value).split(",")) {
            int index = pair.indexOf('=');
            if (index > 0) map.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
        }
        return map;
    }

    private static String title(String[] b) {
        // Appends the translated game action after a middle dot when CLASSIC has one.
        return b[2] == null ? b[1] : b[1] + "  \u00b7  " + Tr.t(b[2]);
    }

    private static int sources(InputDevice device) {
        return device == null ? 0 : device.getSources();
    }

    /** True for gamepad or joystick sources. */
    private static boolean fromGamepad(int source) {
        // Both masks are matched in full, so a source with only part of a mask's bits does not
        // count.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** Maps an Android keycode to its source name, or null if it is not a gamepad button. */
    private static String keySource(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return "a";
            case KeyEvent.KEYCODE_BUTTON_B: return "b";
            case KeyEvent.KEYCODE_BUTTON_X: return "x";
            case KeyEvent.KEYCODE_BUTTON_Y: return "y";
            case KeyEvent.KEYCODE_BUTTON_L1: return "leftshoulder";
            case KeyEvent.KEYCODE_BUTTON_R1: return "rightshoulder";
            case KeyEvent.KEYCODE_BUTTON_L2: return "lefttrigger";
            case KeyEvent.KEYCODE_BUTTON_R2: return "righttrigger";
            case KeyEvent.KEYCODE_BUTTON_START: return "start";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "back";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "dpleft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "dpright";
            case KeyEvent.KEYCODE_DPAD_UP: return "dpup";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "dpdown";
            case KeyEvent.KEYCODE_BACK: return "back";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "leftstick";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "rightstick";
            case KeyEvent.KEYCODE_BUTTON_MODE: return "guide";
            default:
                // Generic buttons 1 to 16 (keycodes 188..203) become joy20..joy35.
                if (keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16)
                    return "joy" + (keyCode - 168);
                return null;
        }
    }

    /** Maps an analog motion to the same name, once it has passed the press threshold. */
    private static String motionSource(MotionEvent event) {
        // Triggers are read from both their own axes and the brake/gas axes some pads use instead,
        // and need more than 0.6 to count.
        float l2 = Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE));
        if (l2 > 0.6f) return "lefttrigger";
        float r2 = Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS));
        if (r2 > 0.6f) return "righttrigger";
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat is checked after the triggers and vertical before horizontal, so a diagonal
        // counts as up or down.
        if (hatY < -0.5f) return "dpup";
        if (hatY > 0.5f) return "dpdown";
        if (hatX < -0.5f) return "dpleft";
        if (hatX > 0.5f) return "dpright";
        return null;
    }

    private static String sourceName(String source) {
        switch (source) {
            case "a": return "A / Cross (bottom)";
            case "b": return "B / Circle (right)";
            case "x": return "X / Square (left)";
            case "y": return "Y / Triangle (top)";
            case "leftshoulder": return "LB / L1";
            case "rightshoulder": return "RB / R1";
            case "lefttrigger": return "LT / L2";
            case "righttrigger": return "RT / R2";
            case "start": return "Start";
            case "back": return "Select / Back";
            case "guide": return "Home / Guide";
            case "leftstick": return "L3 (left stick press)";
            case "rightstick": return "R3 (right stick press)";
            case "dpup": return "D-pad Up";
            case "dpdown": return "D-pad Down";
            case "dpleft": return "D-pad Left";
            case "dpright": return "D-pad Right";
            default:
                if (source.startsWith("joy")) {
                    try {
                        // Reverses the keycode offset: joy20, from generic button 1, shows as
                        // Button 1.
                        return Tr.t("Button") + " " + (Integer.parseInt(source.substring(3)) - 19);
                    } catch (NumberFormatException ignored) { }
                }
                // Unknown names, and joy names whose number does not parse, are shown as stored.
                return source;
        }
    }
}
