/*
 * Builds a sheet that lists the connected input devices and reports, live, the last button pressed
 * or axis moved on a gamepad, plus a hint about which axis pair the right stick uses. show() fills
 * three text views and keeps the device list current through an InputDeviceListener that it
 * removes when the sheet is dismissed. Key and motion events reach the sheet's gamepad callbacks,
 * which classify the device with isGamepad and turn raw values into text with strongestAxis and
 * rightStickTip. envValue returns a one-line summary of the same gamepads, with vendor, product
 * and source bits.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/** Shows which gamepads are connected and what buttons and axes they report. */
final class GamepadCheck {

    /**
     * Only static members, so the private constructor keeps it from being instantiated.
     */
    private GamepadCheck() {}

    static void show(Activity a) {
        final Sheet d = new Sheet(a, Tr.t("Check Gamepad"),
                Tr.t("Press any button or move a stick. Every connected gamepad controls Leon."));
        final TextView devices = Ui.text(a, "", 13, Ui.TEXT);
        final TextView last = Ui.text(a, Tr.t("Waiting for a button\u2026"), 15, Ui.TEXT);
        final TextView sticks = Ui.text(a, Tr.t(
                "Move both sticks. If a stick shows nothing here, the gamepad sends no analog values: "
                        + "switch it to its analog or X-input mode (often a Mode, Analog or Home + X button)."),
                13, Ui.TEXT);
        d.view(devices).view(last).view(sticks);
        // The list is filled once here and then rebuilt by the listener below on every add, remove
        // or change of a device.
        devices.setText(listDevices());

        final InputManager im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
        final InputManager.InputDeviceListener listener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { devices.setText(listDevices()); }
            @Override public void onInputDeviceRemoved(int id) { devices.setText(listDevices()); }
            @Override public void onInputDeviceChanged(int id) { devices.setText(listDevices()); }
        };
        // The listener runs on the main looper, so its setText calls happen on the UI thread;
        // without an InputManager the list simply stays as first shown.
        if (im != null) im.registerInputDeviceListener(listener, new Handler(Looper.getMainLooper()));

        // Gamepad keys are consumed while the sheet is open.
        d.onGamepad((kd, code, e) -> {
            // Back from a device that is not a gamepad is left to the sheet, so it can close.
            if (code == KeyEvent.KEYCODE_BACK && !isGamepad(e.getDevice()))
                return false;
            // Only the first down event counts, so a held button is not reported again on each
            // repeat; up events and repeats still return true and are consumed.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                String k = KeyEvent.keyCodeToString(code).replace("KEYCODE_", "");
                last.setText(String.format(Tr.t("%1$s on %2$s"), k, name(e.getDevice())));
            }
            return true;
        }, e -> {
            // Motion from non-gamepad devices, or any action other than a move, returns false and
            // is left to the sheet.
            if (e.getAction() == MotionEvent.ACTION_MOVE && isGamepad(e.getDevice())) {
                String best = strongestAxis(e);
                if (best != null) last.setText(String.format(Tr.t("%1$s on %2$s"), best,
                        name(e.getDevice())));
                String tip = rightStickTip(e);
                // The stick tip is only replaced when a right stick axis passes 0.5, so the last
                // hint stays on screen after the stick is released.
                if (tip != null) sticks.setText(tip);
                return true;
            }
            return false;
        });
        d.action(Tr.t("Done"), null, true, false, null);
        // Unregistering here pairs with the registration above; without it the listener would keep
        // updating views of a closed sheet.
        d.onDismiss(() -> {
            if (im != null) im.unregisterInputDeviceListener(listener);
        });
        d.show();
    }

    private static String listDevices() {
        StringBuilder sb = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            // Null devices (gone between the two calls) and virtual devices are skipped.
            if (dev == null || dev.isVirtual()) continue;
            // Gamepads, or an external keyboard-like device with buttons.
            int s = dev.getSources();
            String kind;
            // Gamepads are checked first, so a device that matches both cases is labelled gamepad.
            // The other case needs every bit of SOURCE_KEYBOARD and an external device.
            if (isGamepad(dev)) kind = Tr.t("gamepad");
            else if ((s & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                    && dev.isExternal())
                kind = Tr.t("buttons only");
            else continue;
            // A newline goes only between entries, so the text has no trailing line break.
            if (sb.length() > 0) sb.append('\n');
            sb.append("\u2022 ").append(dev.getName())
                    .append(String.format(" (%04x:%04x) \u2014 ",
                            dev.getVendorId(), dev.getProductId()))
                    .append(kind);
        }
        // When no device qualified, the pairing hint is shown instead of an empty list.
        return sb.length() > 0 ? sb.toString()
                : Tr.t("No gamepad found. Pair it in Android's Bluetooth settings "
                + "(or plug it in), then open this again.");
    }

    /** The connected gamepads as one line. Empty string when there are none. */
    static String envValue() {
        StringBuilder sb = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            // Unlike listDevices, keyboard-like button devices are left out; only gamepads and
            // joysticks appear.
            if (dev == null || dev.isVirtual() || !isGamepad(dev)) continue;
            if (sb.length() > 0) sb.append("; ");
            // Each entry shows vendor and product as four zero-padded hex digits and the full
            // source bits in hex, joined by "; ".
            sb.append(dev.getName())
                    .append(String.format(" (%04x:%04x, sources 0x%x)",
                            dev.getVendorId(), dev.getProductId(), dev.getSources()));
        }
        return sb.toString();
    }

    private static boolean isGamepad(InputDevice d) {
        if (d == null) return false;
        int s = d.getSources();
        // SOURCE_GAMEPAD or SOURCE_JOYSTICK.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static String name(InputDevice d) {
        return d != null ? d.getName() : Tr.t("an unknown device");
    }

    /** Which axes the right stick uses, or null while no right stick axis is pushed far enough. */
    private static String rightStickTip(MotionEvent e) {
        // The larger magnitude of each pair is compared, e.g. Z 0.7 and RX 0.2 gives the Z / RZ
        // tip, while equal values fall to RX / RY.
        float z = Math.max(Math.abs(e.getAxisValue(MotionEvent.AXIS_Z)),
                Math.abs(e.getAxisValue(MotionEvent.AXIS_RZ)));
        float rx = Math.max(Math.abs(e.getAxisValue(MotionEvent.AXIS_RX)),
                Math.abs(e.getAxisValue(MotionEvent.AXIS_RY)));
        float best = Math.max(z, rx);
        if (best < 0.5f) return null;
        if (z > rx)
            return Tr.t("This gamepad's right stick is Z / RZ. If the camera does not turn in "
                    + "the game, set Settings > Controls > Right Stick Axes to Z / RZ.");
        return Tr.t("This gamepad's right stick is RX / RY. If the camera does not turn in "
                + "the game, set Settings > Controls > Right Stick Axes to RX / RY.");
    }

    private static String strongestAxis(MotionEvent e) {
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
                MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        String[] names = {"Left stick X", "Left stick Y", "Right stick X (Z)", "Right stick Y (RZ)",
                "Right stick X (RX)", "Right stick Y (RY)", "Left trigger", "Right trigger",
                "Left trigger (brake)", "Right trigger (gas)", "D-pad X", "D-pad Y"};
        int best = -1;
        // Starting at 0.3 ignores stick drift: only an axis above 0.3 in magnitude can win, and a
        // strictly larger value is needed, so ties keep the earlier axis. With X 0.4 and RZ -0.9,
        // RZ wins and the text reads "Right stick Y (RZ) -0.90".
        float v = 0.3f;
        for (int i = 0; i < axes.length; i++) {
            float av = Math.abs(e.getAxisValue(axes[i]));
            if (av > v) {
                v = av;
                best = i;
            }
        }
        // The signed value is shown with two decimals and an explicit sign; null when no axis
        // passed the threshold.
        return best < 0 ? null
                : String.format("%s %+.2f", names[best], e.getAxisValue(axes[best]));
    }
}
