package com.zalvenia.re4;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where the right stick's axes sit in a joystick's axis list, as SDL orders it. */
final class StickAxes {
  /** No claim about the right stick. */
  static final int AUTO = 0;
  /** The right stick on AXIS_Z/AXIS_RZ. */
  static final int Z_RZ = 1;
  /** The right stick on AXIS_RX/AXIS_RY. */
  static final int RX_RY = 2;

  /**
   * The right stick as {@code {rightX, rightY}}: indices into the first joystick's axes (hats left
   * out) that has both axes of {@code mode}, in the order SDL sees them. {@code {-1, -1}} for
   * {@link #AUTO} or when no attached device has both.
   */
  static int[] right(int mode) {
    final int[] none = {-1, -1};
    if (mode != Z_RZ && mode != RX_RY) return none;
    int x = mode == Z_RZ ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX;
    int y = mode == Z_RZ ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY;
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice d = InputDevice.getDevice(id);
      // The first matching device in getDeviceIds order wins; later ones are not looked at.
      if (d == null || (d.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) continue;
      List<Integer> axes = new ArrayList<>();
      for (InputDevice.MotionRange r : d.getMotionRanges()) {
        if ((r.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) continue;
        int axis = r.getAxis();
        if (axis == MotionEvent.AXIS_HAT_X || axis == MotionEvent.AXIS_HAT_Y) continue;
        axes.add(axis);
      }
      // Indices only line up with SDL's axis numbers when the list is sorted by the same key.
      Collections.sort(axes, (a, b) -> Integer.compare(sdlOrder(a), sdlOrder(b)));
      int mx = axes.indexOf(x), my = axes.indexOf(y);
      if (mx >= 0 && my >= 0) return new int[] {mx, my};
    }
    return none;  // no attached joystick has both axes
  }

  /** Sort key for the order SDL enumerates axes in. */
  private static int sdlOrder(int axisId) {
    // BRAKE sorts before GAS. Z takes RY's place and RX, RY move down one, so X, Y, Z, RZ, RX, RY
    // sort as X, Y, RX, RY, Z, RZ. Keys stay unique.
    if (axisId == MotionEvent.AXIS_GAS) return MotionEvent.AXIS_BRAKE;
    if (axisId == MotionEvent.AXIS_BRAKE) return MotionEvent.AXIS_GAS;
    if (axisId == MotionEvent.AXIS_Z) return MotionEvent.AXIS_RY;
    if (axisId > MotionEvent.AXIS_Z && axisId < MotionEvent.AXIS_RZ) return axisId - 1;
    return axisId;
  }
}
