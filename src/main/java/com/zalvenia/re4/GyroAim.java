package com.zalvenia.re4;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/** Turns the phone's rotation rate into aim input. The phone is a window: tilt it and the view pans, hold it still
    and the view rests. Normalised output (-1..1), shaped by a noise floor, a smoothing filter, and a response curve. */
final class GyroAim implements SensorEventListener {
    /** Smallest output magnitude once the rotation rate passes the noise floor. */
    private static final float GAME_DEAD_ZONE = 0.10f;
    /** Below this the smoothed rotation rate is treated as sensor noise and nothing is emitted. Above it the output
        starts at GAME_DEAD_ZONE, so the view turns immediately from rest. */
    private static final float NOISE_RATE = 0.08f;
    /** Lower = smoother, higher = snappier. Applied to both axes. */
    private static final float SMOOTHING = 0.30f;
    /** Rad/sec that count as a full flick (before the user's sensitivity multiplier). */
    private static final float FULL_RATE = 2.0f;

    interface Listener { void onGyroAim(float dx, float dy); }

    private final Activity activity;
    private final SensorManager sensors;
    private final Sensor gyro;
    private final Listener listener;
    private boolean running;
    private boolean invertY;
    private float sensitivity = 1f;
    private float rateX, rateY;

    GyroAim(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        sensors = activity.getSystemService(SensorManager.class);
        gyro = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    static boolean supported(Activity activity) {
        SensorManager sm = activity.getSystemService(SensorManager.class);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /**
     * Settings are stored before the sensor check, so a later start() reuses them even when the
     * gyroscope is missing or disabled.
     */
    void start(boolean enabled, float gyroSensitivity, boolean invert) {
        sensitivity = gyroSensitivity;
        invertY = invert;
        if (enabled && gyro != null) {
            // The running guard keeps a repeated start() from registering twice; if registration
            // fails, running stays false and stop() will not unregister.
            if (!running) running = sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        } else {
            stop();
        }
    }

    void stop() {
        if (running) sensors.unregisterListener(this);
        running = false;
        rateX = rateY = 0f;
        // Always sends a zero so the view stops instead of holding the last rate.
        listener.onGyroAim(0f, 0f);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // rotation about the device's own axes
        float wx = e.values[0], wy = e.values[1];
        // re-express in screen space for the current orientation
        int rot = activity.getWindowManager().getDefaultDisplay().getRotation();
        float swx, swy;
        // Maps device axes to screen axes so the same physical tilt pans the same way in every
        // orientation.
        switch (rot) {
            case Surface.ROTATION_90:  swx = wx; swy = -wy; break;
            case Surface.ROTATION_180: swx = -wy; swy = -wx; break;
            case Surface.ROTATION_270: swx = -wx; swy = wy; break;
            default:                   swx = wy; swy = wx; break;
        }
        // yaw runs opposite to the screen-space X rate; pitch is flipped only if the user wants it inverted
        float yaw = -swx;
        float pitch = swy;
        if (invertY) pitch = -pitch;

        // Exponential smoothing: each event moves 30% of the way to the new reading. The state
        // carries across events until stop() clears it.
        rateX += (yaw - rateX) * SMOOTHING;
        rateY += (pitch - rateY) * SMOOTHING;
        float mag = (float) Math.hypot(rateX, rateY);
        // Sends an explicit zero on every quiet event, so the view comes to rest.
        if (mag < NOISE_RATE) {
            listener.onGyroAim(0f, 0f);
            return;
        }
        // map the rate above the noise floor onto GAME_DEAD_ZONE..1, clamped at a full flick, keeping the direction
        float shaped = Math.min(1f, (mag - NOISE_RATE) * sensitivity / FULL_RATE);
        shaped = GAME_DEAD_ZONE + shaped * (1f - GAME_DEAD_ZONE);
        // mag is at least NOISE_RATE here, so the division is never by zero. Scaling both axes by
        // one factor keeps the direction.
        float scale = shaped / mag;
        listener.onGyroAim(rateX * scale, rateY * scale);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) { }
}
