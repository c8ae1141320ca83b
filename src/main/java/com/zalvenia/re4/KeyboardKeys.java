package com.zalvenia.re4;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lets the user bind their own hardware keyboard keys to game actions. Each action keeps up to two keys ("None" for
    either). */
final class KeyboardKeys {
    /** Game-facing action id, shown label, default keys (SDL names, comma separated). */
    private static final String[][] ACTIONS = {
        {"lstick_up",    "Move Forward",        "W"},
        {"lstick_down",  "Move Back",           "S"},
        {"lstick_left",  "Move Left",           "A"},
        {"lstick_right", "Move Right",          "D"},
        {"classic_a",    "A · Action / Fire",   "Space,J"},
        {"classic_b",    "B · Run / Cancel",    "Left Shift,Backspace"},
        {"classic_x",    "X · Ashley",          "Q"},
        {"classic_y",    "Y · Inventory",       "Tab,I"},
        {"classic_r",    "R · Ready Weapon",    "K,Right Shift"},
        {"classic_l",    "L · Ready Knife",     "L,C"},
        {"reload",       "Reload (R + B)",      "R"},
        {"classic_zl",   "ZL · Map",            "N"},
        {"classic_zr",   "ZR · Map",            "M"},
        {"plus",         "+ · Options / Skip",  "Return,Escape"},
        {"minus",        "\u2212 · Inventory",  "-"},
        {"classic_home", "HOME",                "H"},
        {"rstick_up",    "Camera Up",           "Up"},
        {"rstick_down",  "Camera Down",         "Down"},
        {"rstick_left",  "Camera Left",         "Left"},
        {"rstick_right", "Camera Right",        "Right"},
        {"up",           "D-pad Up",            "Keypad 8"},
        {"down",         "D-pad Down",          "Keypad 2"},
        {"left",         "D-pad Left",          "Keypad 4"},
        {"right",        "D-pad Right",         "Keypad 6"},
    };

    private final Activity activity;
    private final AppSettings settings;
    private final Runnable changed;

    KeyboardKeys(Activity activity, AppSettings settings, Runnable changed) {
        this.activity = activity;
        this.settings = settings;
        this.changed = changed;
    }

    /**
     * An empty setting means nothing is stored, so every action still uses its default keys.
     */
    static String summary(AppSettings settings) {
        return settings.keyboardKeys().isEmpty()
                ? Tr.t("Default: WASD move, arrows camera, Space A, Shift B, K aim, L or C knife, R reload.")
                : Tr.t("Set by you.");
    }

    void show() {
        Map<String, List<String>> map = parse(settings.keyboardKeys());
        Sheet s = new Sheet(activity, Tr.t("Keyboard Keys"),
                Tr.t("Tap an action, then press the key you want for it. Each action takes up to two keys."));
        for (String[] a : ACTIONS) {
            List<String> v = map.get(a[0]);
            // parse() puts an entry for every action, so v is never null.
            String key = v.isEmpty() ? Tr.t("No key") : String.join("  /  ", v);
            s.action(Tr.t(a[1]), key, false, false, () -> ask(a));
        }
        // Clearing to an empty string restores every default, because parse() falls back to the
        // defaults for absent actions.
        s.action(Tr.t("Reset to Default"), null, false, true, () -> { settings.setKeyboardKeys(""); changed.run(); show(); });
        s.action(Tr.t("Done"), null, true, false, null);
        s.show();
    }

    /** A picked key replaces the action's keys; "Add as a second key" asks again and keeps the first key beside it. */
    private void ask(String[] action) {
        ask(action, false);
    }

    private void ask(String[] action, boolean toSecond) {
        Sheet s = new Sheet(activity, Tr.t("Press a key"), Tr.t(action[1]));
        // One-element arrays let the lambdas change these flags. captured stops a second press or
        // key repeat from assigning again before the sheet closes.
        final boolean[] captured = {false};
        final boolean[] openedSecond = {false};
        s.onGamepad((btn, code, ev) -> {
            if (!fromKeyboard(ev)) return false;  // only a hardware keyboard binds a key
            String name = sdlName(code);
            if (name == null) return false;  // not a key we understand, keep waiting
            // assign on the press only; the release is still consumed
            if (ev.getAction() == KeyEvent.ACTION_DOWN && !captured[0]) {
                captured[0] = true;
                assign(action[0], name, toSecond);
                s.dismiss();
            }
            // The release and other events of a named keyboard key are consumed, so they do not
            // reach the sheet.
            return true;
        }, null);
        // mouse buttons are offered as picks
        String[][] picks = {{"Left Click", "Mouse Left"}, {"Right Click", "Mouse Right"}, {"Middle Click", "Mouse Middle"}};
        for (String[] p : picks) s.action(Tr.t(p[0]), null, false, false, () -> assign(action[0], p[1], toSecond));
        if (!toSecond) {
            s.action(Tr.t("Add as a second key"), null, false, false, () -> { openedSecond[0] = true; ask(action, true); });
            s.action(Tr.t("No key"), null, false, false, () -> assign(action[0], null, false));
        }
        s.action(Tr.t("Cancel"), null, false, false, null);
        // When the second-key prompt opens, this sheet closes without reopening the list. The
        // second prompt reopens it when it closes.
        s.onDismiss(() -> { if (!openedSecond[0]) show(); });
        s.show();
    }

    private void assign(String id, String key, boolean second) {
        Map<String, List<String>> map = parse(settings.keyboardKeys());
        // one key, one action: binding it here takes it from any other action
        if (key != null) for (Map.Entry<String, List<String>> e : map.entrySet()) {
            if (!e.getKey().equals(id)) e.getValue().removeIf(k -> key.equalsIgnoreCase(k));
        }
        List<String> v = map.get(id);
        if (key == null) v.clear();
        else if (second) { v.removeIf(k -> key.equalsIgnoreCase(k)); if (v.size() >= 2) v.remove(1); v.add(key); }
        else { v.clear(); v.add(key); }
        // Every action is written, with "None" for an empty list. After the first assign no action
        // falls back to its default, and a cleared slot stays empty.
        StringBuilder sb = new StringBuilder();
        for (String[] a : ACTIONS) {
            if (sb.length() > 0) sb.append('|');
            List<String> keys = map.get(a[0]);
            sb.append(a[0]).append('=').append(keys.isEmpty() ? "None" : String.join(",", keys));
        }
        settings.setKeyboardKeys(sb.toString());
        changed.run();
    }

    /** Every action present; stored lists overlay the defaults. */
    private static Map<String, List<String>> parse(String s) {
        Map<String, String> stored = new LinkedHashMap<>();
        // Pairs with no '=' or an empty name are ignored, so an empty string stores nothing.
        for (String pair : s.split("\\|")) {
            int eq = pair.indexOf('=');
            if (eq > 0) stored.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Default (absent) and "None" differ: a slot you removed stays free instead of snapping back to its default.
        // Keys bound to stored actions are taken away from actions still on their defaults.
        List<String> taken = new ArrayList<>();
        for (String[] a : ACTIONS) {
            String raw = stored.containsKey(a[0]) ? stored.get(a[0]) : a[2];
            List<String> v = new ArrayList<>();
            // "None" matches in any case, and empty entries are dropped.
            if (!raw.equalsIgnoreCase("None")) for (String k : splitKeys(raw)) if (!k.isEmpty()) v.add(k);
            if (stored.containsKey(a[0])) taken.addAll(v);
            out.put(a[0], v);
        }
        // Example: a stored "classic_x=W" removes W from the default Move Forward, which then
        // shows "No key".
        if (!stored.isEmpty()) for (String[] a : ACTIONS) {
            if (!stored.containsKey(a[0])) out.get(a[0]).removeIf(k -> taken.stream().anyMatch(t -> k.equalsIgnoreCase(t)));
        }
        return out;
    }

    /** Full form for the game: every action listed with its keys, "None" where it has none. Empty when nothing is set. */
    static String forGame(String s) {
        if (s == null || s.isEmpty()) return "";
        // A partial string is expanded so the game always receives every action.
        Map<String, List<String>> map = parse(s);
        StringBuilder sb = new StringBuilder();
        for (String[] a : ACTIONS) {
            if (sb.length() > 0) sb.append('|');
            List<String> keys = map.get(a[0]);
            sb.append(a[0]).append('=').append(keys.isEmpty() ? "None" : String.join(",", keys));
        }
        return sb.toString();
    }

    /** Splits on commas while keeping the "," key itself: a comma that starts an entry is the key name. */
    private static List<String> splitKeys(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int c = s.indexOf(',', i);
            if (c < 0) { out.add(s.substring(i).trim()); break; }
            // A comma at the start of an entry is a key and not a separator. So "Space,J" gives
            // [Space, J], "," gives [","], ",,J" gives [",", "J"], and "J,," gives [J, ","].
            boolean isSep = c != i;
            if (isSep) { out.add(s.substring(i, c).trim()); i = c + 1; }
            else {
                out.add(s.substring(i, c + 1).trim());
                i = (c + 1 < s.length() && s.charAt(c + 1) == ',') ? c + 2 : c + 1;
            }
        }
        return out;
    }

    private static boolean fromKeyboard(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) return false;  // Back never binds, it is left to the sheet
        InputDevice d = e.getDevice();
        // Only a physical, full alphabetic keyboard qualifies. Virtual devices and numeric-only
        // keypads are rejected.
        return d != null && !d.isVirtual()
                && (e.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                && d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    /** SDL key name for an Android key code, or null if the key has no name here. */
    static String sdlName(int code) {
        // Relies on the key codes running in order within each range: KEYCODE_A + 2 gives "C",
        // NUMPAD_0 + 8 gives "Keypad 8", and F1 + 11 gives "F12".
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return String.valueOf((char) ('A' + code - KeyEvent.KEYCODE_A));
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return String.valueOf((char) ('0' + code - KeyEvent.KEYCODE_0));
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) return "Keypad " + (code - KeyEvent.KEYCODE_NUMPAD_0);
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) return "F" + (code - KeyEvent.KEYCODE_F1 + 1);
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:       return "Up";
            case KeyEvent.KEYCODE_DPAD_DOWN:     return "Down";
            case KeyEvent.KEYCODE_DPAD_LEFT:     return "Left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:    return "Right";
            case KeyEvent.KEYCODE_SPACE:         return "Space";
            case KeyEvent.KEYCODE_ENTER:         return "Return";
            case KeyEvent.KEYCODE_TAB:           return "Tab";
            case KeyEvent.KEYCODE_ESCAPE:        return "Escape";
            case KeyEvent.KEYCODE_DEL:           return "Backspace";  // KEYCODE_DEL is backspace, FORWARD_DEL is "Delete" below
            case KeyEvent.KEYCODE_FORWARD_DEL:   return "Delete";
            case KeyEvent.KEYCODE_INSERT:        return "Insert";
            case KeyEvent.KEYCODE_MOVE_HOME:     return "Home";
            case KeyEvent.KEYCODE_MOVE_END:      return "End";
            case KeyEvent.KEYCODE_MINUS:         return "-";
            case KeyEvent.KEYCODE_EQUALS:        return "=";
            case KeyEvent.KEYCODE_LEFT_BRACKET:  return "[";
            case KeyEvent.KEYCODE_RIGHT_BRACKET: return "]";
            case KeyEvent.KEYCODE_BACKSLASH:     return "\\";
            case KeyEvent.KEYCODE_SEMICOLON:     return ";";
            case KeyEvent.KEYCODE_APOSTROPHE:    return "'";
            case KeyEvent.KEYCODE_GRAVE:         return "`";
            case KeyEvent.KEYCODE_COMMA:         return ",";
            case KeyEvent.KEYCODE_PERIOD:        return ".";
            case KeyEvent.KEYCODE_SLASH:         return "/";
            case KeyEvent.KEYCODE_CTRL_LEFT:     return "Left Ctrl";
            case KeyEvent.KEYCODE_CTRL_RIGHT:    return "Right Ctrl";
            case KeyEvent.KEYCODE_SHIFT_LEFT:    return "Left Shift";
            case KeyEvent.KEYCODE_SHIFT_RIGHT:   return "Right Shift";
            case KeyEvent.KEYCODE_ALT_LEFT:      return "Left Alt";
            case KeyEvent.KEYCODE_ALT_RIGHT:     return "Right Alt";
            case KeyEvent.KEYCODE_CAPS_LOCK:     return "CapsLock";
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return "Keypad /";
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return "Keypad *";
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return "Keypad -";
            case KeyEvent.KEYCODE_NUMPAD_ADD:    return "Keypad +";
            case KeyEvent.KEYCODE_NUMPAD_ENTER:  return "Keypad Enter";
            case KeyEvent.KEYCODE_NUMPAD_DOT:    return "Keypad .";
            case KeyEvent.KEYCODE_PAGE_UP:       return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN:     return "PageDown";
        }
        // A null return makes the key prompt ignore the key and keep waiting.
        return null;
    }
}
