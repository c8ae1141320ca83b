package com.zalvenia.re4;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/*
 * The SDL activity that hosts the game, plus the phone-side input layered onto
 * SDL's own: on-screen touch surface, gyro aim, the pause menu and its system
 * rows, app lifecycle, and gamepad buttons.
 *
 * Settings the engine has to honor at startup are handed across through the
 * environment in {@link #onCreate}, before the engine starts.
 */
public final class GameActivity extends SDLActivity implements
        TouchControlsView.Listener, GyroAim.Listener {

    /* How long onPause waits for the game to report itself paused. */
    private static final long SUSPEND_WAIT_MS = 1500L;
    private static final String TAG = "RE4";

    private AppSettings settings;

    /*
     * The game file, opened in onCreate and held open for the whole run so the
     * engine can read it through /proc/self/fd.
     */
    private static ParcelFileDescriptor gameFile;
    private TouchControlsView touch;
    private LayoutEditor layoutEditor;
    private GyroAim gyro;
    private WifiManager.MulticastLock multicastLock;

    private int touchButtons;
    private final float[] touchSticks = new float[4];

    /*
     * False once the bridge turned out to be missing from libmain.so, so later
     * calls answer 0 instead of throwing again.
     */
    private static volatile boolean aimLatchBridge = true;

    static int aimLatched() {
        if (!aimLatchBridge) return 0;
        try {
            return nativeAimLatched();
        } catch (UnsatisfiedLinkError e) {
            aimLatchBridge = false;
            return 0;
        }
    }
    private float gyroX, gyroY;

    /* Whether the pause menu (or the layout editor) is open. */
    private boolean menuOpen;

    /* The sustained performance mode last handed to the engine. */
    private boolean appliedSustained;

    private final Handler menuPoll = new Handler(Looper.getMainLooper());

    /* When the game last asked for the touch layer's menu mode. */
    private long lastTapScreen;

    /* When the battery state was last pushed to the game. */
    private long lastBattery = -100000L;
    /**
     * Polls the game every 100 ms while the activity is resumed: onResume starts the chain and
     * onPause removes it. lastBattery starts far below any uptime, so the first poll with a ready
     * library pushes the battery at once, and after that the push repeats every 10 s.
     */
    private final Runnable pollMenu = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (nativeReady) {
                float[] fromGame = nativeTakeSettings();
                /*
                 * Settings changed from the game's own menu come back here and
                 * are written to the stored settings; the later elements are
                 * optional.
                 */
                if (fromGame != null) {
                    // The first two elements are read without a length check, so any non-null
                    // answer has to carry at least the resolution scale and the FPS flag. A flag
                    // element counts as on above 0.5.
                    settings.setResolutionScale(fromGame[0]);
                    settings.setShowFps(fromGame[1] > 0.5F);
                    /*
                     * The game reports 2 for the 4:3 mode and 0 for the
                     * stretched 4:3 mode, so those answers keep the stored
                     * mode.
                     */
                    if (fromGame.length > 2) {
                        int mode = Math.round(fromGame[2]);
                        // Example: a stored mode 3 with the game reporting 2 stays 3, while a
                        // stored mode 1 with the game reporting 2 becomes 2.
                        boolean stale = (mode == 2 && settings.aspectMode() == 3)
                                || (mode == 0 && settings.aspectMode() == 4);
                        if (!stale) settings.setAspectMode(mode);
                    }
                    if (fromGame.length > 3) settings.setSpinningCoins(fromGame[3] > 0.5F);
                    if (fromGame.length > 4) settings.setFrameGraph(fromGame[4] > 0.5F);
                    if (fromGame.length > 5) settings.setVSync(fromGame[5] > 0.5F);
                }
            }
            if (nativeReady && now - lastBattery > 10000L) {
                lastBattery = now;
                pushBattery();
            }
            // Menu mode stays on while the game keeps asking and drops 600 ms after the last ask,
            // so a few missed 100 ms polls do not make it flicker. Without a ready library
            // lastTapScreen stays 0, and every poll switches menu mode off.
            if (nativeReady && nativeTapScreen()) {
                lastTapScreen = now;
                touch.setMenuMode(true);
            } else if (now - lastTapScreen > 600L) {
                touch.setMenuMode(false);
            }
            menuPoll.postDelayed(this, 100);
        }
    };

    /*
     * Renders at the chosen number of display lines by fixing the surface size;
     * a value close to the screen's own height leaves the surface alone.
     */
    private void applyDisplayResolution() {
        // mSurface is null until SDL has built the surface, which is why onCreate calls this only
        // after super.onCreate.
        if (mSurface == null) return;
        int lines = settings.displayLines();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int longEdge = Math.max(dm.widthPixels, dm.heightPixels);
        int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
        // This guards the division below, and a zero or negative setting leaves the surface as it
        // is.
        if (shortEdge <= 0 || lines <= 0) return;
        // On a 1080-line screen, any setting of 1026 lines or more counts as native.
        if (lines >= shortEdge * 0.95f) return; /* close enough to the native height */
        /* Width follows the aspect, rounded down to an even number. */
        int width = Math.round((float) longEdge * lines / shortEdge) & ~1;
        mSurface.getHolder().setFixedSize(width, lines);
        Log.i(TAG, "display resolution: " + width + "x" + lines + " on a "
                + longEdge + "x" + shortEdge + " screen");
    }

    /**
     * Width, height, resizable and hint are all ignored.
     */
    @Override public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        /* The game runs in landscape only, whatever SDL asks for. */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /* Logs a failed preparation step and adds it to the collected report. */
    private static void notePrepareError(StringBuilder sb, String step, Exception e) {
        Log.e(TAG, "could not prepare the game's files (" + step + ")", e);
        sb.append(step).append(": ").append(e).append('\n')
                .append(Log.getStackTraceString(e)).append('\n');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This comes first, before any step below can throw.
        CrashReport.installJavaHandler(this);
        CrashReport.testCrashIfAsked();
        settings = new AppSettings(this); /* read by getLibraries */
        Tr.init(this);
        // Each preparation step below has its own try, so one failing step is recorded here and
        // the next one still runs.
        StringBuilder prepareErrors = new StringBuilder();
        File runLog = null;
        try {
            runLog = AppFiles.newRunLogDir();
        } catch (Exception e) {
            notePrepareError(prepareErrors, "newRunLogDir", e);
        }
        try {
            AppFiles.prepareRuntime(this);
        } catch (Exception e) {
            notePrepareError(prepareErrors, "prepareRuntime", e);
        }
        try {
            /* A warning about how the last start ended, if there is one. */
            String gpuLost = GpuDrivers.checkLastStart(this, settings);
            if (gpuLost != null) Toast.makeText(this, gpuLost, Toast.LENGTH_LONG).show();
            GpuDrivers.applyToGame(this, settings);
        } catch (Exception e) {
            notePrepareError(prepareErrors, "gpu drivers", e);
        }
        try {
            AppFiles.writeConfig(this, settings);
        } catch (Exception e) {
            notePrepareError(prepareErrors, "writeConfig", e);
        }
        // The restore runs before the backup, so the backup copies what is on disk after any
        // restore.
        if (SaveData.autoRestore(this)) {
            Toast.makeText(this,
                    Tr.t("Your save was restored from RE4Wii/Saves/Auto."),
                    Toast.LENGTH_LONG).show();
        }
        SaveData.autoBackup(this);
        try {
            DevTools.onGameStart(this);
        } catch (Exception e) {
            notePrepareError(prepareErrors, "DevTools", e);
        }
        // The toast shows only the first line of the report, the "step: exception" line of the
        // first failure. The full report with stack traces goes to prepare_errors.txt when the run
        // log folder exists, and a failure to write it is dropped.
        if (prepareErrors.length() > 0) {
            Toast.makeText(this,
                    "Could not prepare the game's files: "
                            + prepareErrors.toString().split("\n", 2)[0],
                    Toast.LENGTH_LONG).show();
            if (runLog != null) try {
                try (FileOutputStream out =
                             new FileOutputStream(new File(runLog, "prepare_errors.txt"))) {
                    out.write(prepareErrors.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {}
        }
        // One failing setenv skips every variable after it in this block; the engine still starts,
        // with the earlier ones set.
        try {
            /* The engine reads these from the process environment at startup. */
            Os.setenv("WIICOMPILED_RUNTIME_DIR", AppFiles.runtimeDir(this).getAbsolutePath(), true);
            Os.setenv("WIICOMPILED_DATA_DIR", AppFiles.dataDir(this).getAbsolutePath(), true);
            /*
             * The game file travels as /proc/self/fd/N of a descriptor this
             * process keeps open; -1 when it could not be opened.
             */
            Uri gameSource = AppFiles.gameSource(this);
            // With no game source the variable stays unset. gameFile is static and never closed
            // here, so the /proc/self/fd path stays valid for the whole process; closing it would
            // leave the engine a dead path.
            if (gameSource != null) {
                try {
                    gameFile = getContentResolver().openFileDescriptor(gameSource, "r");
                } catch (Exception e) {
                    Log.e(TAG, "could not open the game file " + gameSource, e);
                }
                Os.setenv("RE4_DVD_IMAGE", "/proc/self/fd/"
                        + (gameFile != null ? gameFile.getFd() : -1), true);
            }
            Os.setenv("AURORA_GPU_LOST_FILE", GpuDrivers.gpuLostFile(this).getAbsolutePath(), true);
            if (runLog != null) {
                Os.setenv("RE4_LOG_DIR", runLog.getAbsolutePath(), true);
            }
            Os.setenv("RE4_AUTO_SAVE", settings.autoSave() ? "1" : "0", true);
            Os.setenv("RE4_ANDROID_PADS", GamepadCheck.envValue(), true);
            // Passing false keeps a value already in the environment, so these defaults give way
            // to one set earlier; the calls with true always overwrite.
            if (settings.serialPipelines()) {
                Os.setenv("AURORA_VK_SERIAL_PIPELINES", "1", false);
            }
            /*
             * Custom textures come from the texture folder; otherwise the HD
             * cache, when HD textures are on, serves as the texture folder.
             */
            File hdCacheDir = null;
            if (settings.hdTextures() != 0) {
                hdCacheDir = AppFiles.hdCacheDir();
            }
            // Custom textures take the texture folder even when the HD cache is on, and the HD
            // cache still gets its own variable below.
            File textureSetupDir = settings.customTextures() ? AppFiles.textureDir() : hdCacheDir;
            if (textureSetupDir != null) {
                Os.setenv("RE4_TEXTURE_DIR", textureSetupDir.getAbsolutePath(), true);
            }
            if (settings.customTextures() && textureSetupDir != null) {
                Os.setenv("RE4_TEXTURE_PACKS",
                        TexturePacks.envValue(TexturePacks.load(settings, textureSetupDir),
                                textureSetupDir), true);
            }
            if (hdCacheDir != null) {
                Os.setenv("RE4_HD_CACHE_DIR", hdCacheDir.getAbsolutePath(), true);
            }
            // The assignment records the mode the engine starts with, so applyNativeSettings later
            // sends sustained mode only when it changes.
            if (appliedSustained = sustainedMode()) {
                Os.setenv("RE4_CPU_BOOST", "0", false);
            }
            if (settings.recordingAudio()) {
                Os.setenv("RE4_AUDIO_RECORDABLE", "1", false);
            }
            /* A smaller replacement texture cache on phones with little memory. */
            long ramMb = DeviceProfile.ramMb(this);
            // 4608 MB is 4.5 GB. A zero or negative reading sets no limit here.
            if (ramMb > 0L && ramMb < 4608L) {
                Os.setenv("AURORA_REPLACEMENT_CACHE_MB",
                        settings.hdTextures() != 0 ? "192" : "512", false);
            }
            if (settings.uploadMemory() != 0) {
                // 0 leaves the variable unset, 2 sets it to 1, and any other value sets it to 0.
                Os.setenv("AURORA_VK_CACHED_STAGING",
                        settings.uploadMemory() == 2 ? "1" : "0", false);
            }
            if (GpuDrivers.useRenderer10(this, settings)) {
                Os.setenv("RE4_GX_FRAME_SYNC", "2", false);
            }
            /* The display's refresh rate, after asking for a 60 Hz mode. */
            try {
                // The 60 Hz request is made before the rate is read. The value is the rounded rate
                // plus any suffix, for example "60, 60 Hz mode asked", or "120" when no 60 Hz mode
                // matched. Any failure here only leaves RE4_DISPLAY_HZ unset.
                String modeState = preferSixtyHzMode();
                Os.setenv("RE4_DISPLAY_HZ",
                        Math.round((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                ? getDisplay() : getWindowManager().getDefaultDisplay())
                                .getRefreshRate()) + modeState, true);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e(TAG, "could not prepare the game's files", e);
            Toast.makeText(this, "Could not prepare the game's files: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        // SDL loads the native library here through loadLibraries and getLibraries, so every
        // variable set above has to be in the environment by this point.
        super.onCreate(savedInstanceState);
        applyDisplayResolution();
        // nativeReady gates the native calls from here on; it is also cleared later when a touch
        // bridge turns out to be missing.
        nativeReady = !SDLActivity.mBrokenLibraries;
        if (nativeReady) nativeSetDeviceName(deviceName());

        /* LAN play needs the multicast packets the system drops otherwise. */
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("re4-lan");
            // The lock is not reference counted, so the single release in onDestroy drops it
            // however often it was acquired.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // touch has to exist before applyControlSettings, which uses it without a check;
        // layoutEditor is still null at that point, which that method allows for.
        touch = new TouchControlsView(this);
        touch.setListener(this);
        applyControlSettings();
        addContentView(touch, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (nativeReady && settings.waitShaders()) showShaderWait();

        gyro = new GyroAim(this, this);
        layoutEditor = new LayoutEditor(this, touch, new LayoutEditor.Host() {
            @Override public AppSettings settings() { return settings; }
            @Override public void onEditorClosed() { resumeFromMenu(); }
        });
    }

    /* A full-screen notice shown while the game prepares or loads its shaders. */
    private void showShaderWait() {
        // The overlay is added after the touch layer, so it sits on top, and because it is
        // clickable it takes the taps that would otherwise reach the controls.
        LinearLayout wait = new LinearLayout(this);
        wait.setOrientation(LinearLayout.VERTICAL);
        wait.setGravity(Gravity.CENTER);
        wait.setBackgroundColor(Ui.BG);
        wait.setClickable(true);

        // prepareShaders runs before the wait is marked running. Its answer only picks the wording
        // and the progress format.
        boolean shipped = settings.prepareShaders(this);
        settings.setShaderWaitRunning();
        TextView title = Ui.text(this,
                Tr.t(shipped ? "Preparing shaders\u2026" : "Loading shaders\u2026"),
                18.0f, Ui.TEXT);
        ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        TextView progress = Ui.text(this, "", 13.0f, Ui.SECONDARY);
        TextView note = Ui.text(this,
                Tr.t(shipped
                        ? "Only after installing or updating. The game will not stutter while they compile."
                        : "The shaders prepared earlier. The game will not lag while they load."),
                12.0f, Ui.MUTED);
        title.setGravity(Gravity.CENTER);
        progress.setGravity(Gravity.CENTER);
        note.setGravity(Gravity.CENTER);
        note.setMaxWidth(Ui.dp(this, 360));
        int pad = Ui.dp(this, 32);
        wait.setPadding(pad, pad, pad, pad);

        wait.addView(title, centered(0));
        LinearLayout.LayoutParams barLp = centered(Ui.dp(this, 16));
        barLp.width = Ui.dp(this, 320);
        wait.addView(bar, barLp);
        wait.addView(progress, centered(Ui.dp(this, 4)));
        wait.addView(note, centered(Ui.dp(this, 24)));

        addContentView(wait, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Handler main = new Handler(Looper.getMainLooper());
        // This polls the engine every 200 ms on the main thread until it reports done.
        main.post(new Runnable() {
            @Override public void run() {
                int[] w = null;
                // A missing bridge leaves w null, which ends the wait below.
                try { w = nativeShaderWait(); } catch (UnsatisfiedLinkError e) {}
                /* 2 means done; no answer at all also ends the wait. */
                if (w == null || w[0] == 2) {
                    // Only a real "done" marks the wait finished; a null answer just clears the
                    // running mark.
                    if (w != null) settings.setShaderWaitDone(GameActivity.this);
                    else settings.clearShaderWaitRunning();
                    // The overlay is removed only while it is still attached.
                    if (wait.getParent() != null)
                        ((ViewGroup) wait.getParent()).removeView(wait);
                    return;
                }
                // Progress is shown only for state 1 with a positive total, as w[1] of w[2]; other
                // states keep the spinner.
                if (w[0] == 1 && w[2] > 0) {
                    bar.setIndeterminate(false);
                    bar.setMax(w[2]);
                    bar.setProgress(w[1]);
                    // Example: 150 of 600 shows "25%" when shaders ship, or "150 / 600" otherwise.
                    // The long cast keeps w[1]*100 from overflowing int.
                    progress.setText(shipped
                            ? String.format(Locale.ROOT, "%d%%",
                            (long) w[1] * 100 / w[2])
                            : String.format(Locale.ROOT, "%d / %d", w[1], w[2]));
                }
                main.postDelayed(this, 200);
            }
        });
    }

    /** Layout params for a horizontally centred child with the given top margin. */
    private static LinearLayout.LayoutParams centered(int topPx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = topPx;
        return lp;
    }

    /* Opens the touch layout editor with the game paused. */
    private void startLayoutEdit() {
        // Released first so no touch control stays held while the game is paused.
        touch.release();
        menuOpen = true;
        setMenuPause(true);
        layoutEditor.open();
    }

    /**
     * This runs more than once: from SDL's load path and from loadLibraries and
     * getMainSharedObject below, each time setting the two variables again. The same useRenderer10
     * check in onCreate decides RE4_GX_FRAME_SYNC, so the two places agree only while that check
     * gives the same answer.
     */
    @Override
    protected String[] getLibraries() {
        /* May run before onCreate has built the settings. */
        AppSettings s = settings != null ? settings : new AppSettings(this);
        String lib = GpuDrivers.useRenderer10(this, s) ? "main10" : "main";
        /* These have to be in the environment before the library loads. */
        try {
            Os.setenv("RE4_60FPS", s.sixtyFpsEnv(), true);
            Os.setenv("RE4_STRETCH_43",
                    s.aspectMode() == AppSettings.ASPECT_4_3_FULL ? "1" : "0", true);
        } catch (ErrnoException e) {
            Log.e(TAG, "RE4_60FPS not set", e);
        }
        Log.i(TAG, "loading lib" + lib + ".so");
        return new String[]{ lib };
    }

    @Override
    public void loadLibraries() {
        // Only libmain can be packed; libmain10 always goes through SDL's own loader. An unpack
        // failure is thrown as a link error so it takes the same path as a library that failed to
        // load.
        if ("main".equals(getLibraries()[0]) && NativeLib.packed(this)) {
            /* A packed libmain.so is unpacked first and loaded from its path. */
            String problem = NativeLib.prepare(this);
            if (problem != null) {
                throw new UnsatisfiedLinkError("could not unpack libmain.so: " + problem);
            }
            System.load(NativeLib.path(this));
        } else {
            super.loadLibraries();
        }
    }

    @Override
    protected String getMainSharedObject() {
        // This must name the same file that loadLibraries loaded for libmain.
        return "main".equals(getLibraries()[0])
                ? NativeLib.path(this) : super.getMainSharedObject();
    }

    /** False when the native library failed to load. */
    private boolean nativeReady;

    /**
     * A missing bridge is logged on every call but, unlike the touch bridges, leaves nativeReady
     * set.
     */
    private void setMenuPause(boolean paused) {
        if (!nativeReady) return;
        try {
            nativeSetMenuPause(paused);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "menu pause bridge missing from libmain.so", e);
        }
    }

    /* Hands the battery level (percent, -1 if unknown) and temperature to the game. */
    private void pushBattery() {
        // A null receiver only reads the last sticky battery broadcast. Nothing is registered, so
        // there is nothing to unregister.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return;
        // Example: level 45 on scale 50 gives 90 percent, and a missing level or a zero scale
        // gives -1. Temperature arrives in tenths of a degree, so 315 becomes 31.5, and a missing
        // value becomes -1.0.
        int level = battery.getIntExtra("level", -1);
        int scale = battery.getIntExtra("scale", 100);
        int temperature = battery.getIntExtra("temperature", -10);
        try {
            nativeSetBattery(level >= 0 && scale > 0 ? level * 100 / scale : -1,
                    temperature / 10.0f);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "battery bridge missing from libmain.so", e);
        }
    }

    @Override
    public void onTap(float x, float y) {
        if (!nativeReady) return;
        // nativeTap has no catch of its own; only the QTE tap may be absent.
        nativeTap(x, y);
        if (settings.tapQte()) {
            try {
                nativeQteTap();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "QTE tap bridge missing from libmain.so", e);
            }
        }
    }

    @Override
    public void onKnifeSwipe(int direction) {
        if (nativeReady && settings.knifeSwipe()) {
            try {
                nativeKnifeSwipe(direction);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "knife swipe bridge missing from libmain.so", e);
            }
        }
    }

    @Override
    public void onPointer(float x, float y, boolean down) {
        if (nativeReady) nativePointer(x, y, down);
    }

    @Override
    protected void onResume() {
        // Settings are read again from storage, since they may have changed while paused, and the
        // menu pause is sent again if the menu was left open.
        super.onResume();
        if (nativeReady) {
            nativeSetBackground(false);
            if (menuOpen) setMenuPause(true);
            settings = new AppSettings(this);
            applyNativeSettings();
        }
        applyControlSettings();
        getWindow().setSustainedPerformanceMode(sustainedMode());
        // Removing first keeps a single poll chain even if onResume runs twice without an onPause
        // between.
        menuPoll.removeCallbacks(pollMenu);
        menuPoll.post(pollMenu);
        hideSystemBars();
        startGyro();
    }

    @Override
    protected void onPause() {
        // This blocks the main thread in 10 ms steps until the game reports itself paused, for at
        // most 1.5 s. An interrupt ends the wait early.
        if (nativeReady) {
            nativeSetBackground(true);
            /* Give the game a moment to reach its paused state. */
            long deadline = SystemClock.uptimeMillis() + SUSPEND_WAIT_MS;
            while (!nativeGamePaused() && SystemClock.uptimeMillis() < deadline) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // The backup runs on its own thread with the application context, so it neither holds this
        // activity nor delays onPause.
        Context appContext = getApplicationContext();
        new Thread(() -> SaveData.autoBackup(appContext), "save-copy").start();
        menuPoll.removeCallbacks(pollMenu);
        if (gyro != null) gyro.stop();
        if (touch != null) touch.release();
        super.onPause();
    }

    /* The user setting, where the device supports sustained performance mode. */
    private boolean sustainedMode() {
        return settings.sustainedPerformance() && AppSettings.sustainedSupported(this);
    }

    /* Asks for a 60 Hz mode at the current resolution; the result is for the log. */
    private String preferSixtyHzMode() {
        // The first supported mode of the same physical size within 1 Hz of 60 is chosen, so 59.94
        // Hz qualifies. A RuntimeException only costs the request, and "" is returned.
        try {
            android.view.Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getDisplay() : getWindowManager().getDefaultDisplay();
            android.view.Display.Mode current = display.getMode();
            for (android.view.Display.Mode m : display.getSupportedModes()) {
                if (m.getPhysicalWidth() == current.getPhysicalWidth()
                        && m.getPhysicalHeight() == current.getPhysicalHeight()
                        && Math.abs(m.getRefreshRate() - 60.0f) < 1.0f) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.preferredDisplayModeId = m.getModeId();
                    getWindow().setAttributes(lp);
                    return ", 60 Hz mode asked";
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "display mode", e);
        }
        return "";
    }

    private int dp(int v) { return Ui.dp(this, v); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
        } else if (touch != null) {
            /* Losing focus mid-hold would otherwise leave a control held. */
            touch.release();
        }
    }

    @Override
    public void onBackPressed() {
        onMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key down from a gamepad or joystick source tells the touch layer that a pad is in
        // use, before the key is routed.
        if (touch != null && event.getAction() == KeyEvent.ACTION_DOWN
                && fromGamepad(event.getSource()))
            touch.gamepadUsed();
        // Back is consumed on both down and up, and a canceled release does not open the menu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            /* Back opens the menu on release and never reaches SDL. */
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onMenu();
            return true;
        }
        if (buttonsPadKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /*
     * Buttons from a physical device that does not report itself as a gamepad
     * or joystick are handed to the game directly; true when the key was taken.
     */
    private boolean buttonsPadKey(KeyEvent event) {
        // Only down and up are handled; every other action goes on to SDL.
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
        InputDevice device = event.getDevice();
        // Virtual devices, and anything reporting itself as a gamepad or joystick, are left to
        // SDL.
        if (device == null || device.isVirtual() || fromGamepad(device.getSources())) return false;
        int code = event.getKeyCode();
        boolean hatCode = code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER;
        /* D-pad keys count only on a device that also has an A button. */
        if (!KeyEvent.isGamepadButton(code)
                && !(hatCode && device.hasKeys(KeyEvent.KEYCODE_BUTTON_A)[0]))
            return false;
        // These are the slot numbers nativeButtonsPad takes; DPAD_CENTER shares slot 0 with A.
        int index;
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_A:      index = 0;  break;
            case KeyEvent.KEYCODE_BUTTON_B:      index = 1;  break;
            case KeyEvent.KEYCODE_BUTTON_X:      index = 2;  break;
            case KeyEvent.KEYCODE_BUTTON_Y:      index = 3;  break;
            case KeyEvent.KEYCODE_DPAD_UP:       index = 11; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:     index = 12; break;
            case KeyEvent.KEYCODE_DPAD_LEFT:     index = 13; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:    index = 14; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:   index = 0;  break;
            case KeyEvent.KEYCODE_BUTTON_L1:     index = 9;  break;
            case KeyEvent.KEYCODE_BUTTON_R1:     index = 10; break;
            case KeyEvent.KEYCODE_BUTTON_L2:     index = 30; break;
            case KeyEvent.KEYCODE_BUTTON_R2:     index = 31; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: index = 7;  break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: index = 8;  break;
            case KeyEvent.KEYCODE_BUTTON_START:  index = 6;  break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: index = 4;  break;
            case KeyEvent.KEYCODE_BUTTON_MODE:   index = 5;  break;
            default:
                /* Other gamepad buttons are taken and dropped. */
                return true;
        }
        if (touch != null && action == KeyEvent.ACTION_DOWN)
            touch.gamepadUsed();
        boolean down = action == KeyEvent.ACTION_DOWN;
        // The detail reads like "Name (1234:abcd)", with vendor and product as four hex digits
        // each.
        String name = device.getName() + String.format(" (%04x:%04x)",
                device.getVendorId(), device.getProductId());
        // Without the bridge the key goes back to SDL's normal path.
        try { nativeButtonsPad(index, down, name); } catch (UnsatisfiedLinkError e) { return false; }
        return true;
    }

    /** A clearly moved gamepad stick counts as gamepad use for the touch layer. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only a move past half deflection on X or Y counts, so a resting stick does not.
        if (touch != null && fromGamepad(event.getSource())
            && event.getAction() == MotionEvent.ACTION_MOVE
            && (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.5f
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.5f))
            touch.gamepadUsed();
        return super.dispatchGenericMotionEvent(event);
    }

    /** The system picker's answer for Back Up or Import goes to SaveData. */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        SaveData.onResult(this, request, result, data, null);
    }

    /** Opens the launcher for the given action, such as "disc" or "update". */
    void toLauncher(String action, String file) {
        Intent i = new Intent(this, LauncherActivity.class)
                .putExtra("action", action);
        if (file != null) i.putExtra("file", file);
        startActivity(i);
    }

    /** Restart confirm, listing the changes that wait for a restart. */
    private void confirmRestart(Runnable onCancel) {
        // onCancel may be null, both for the Cancel button and for a cancelled sheet.
        StringBuilder body = new StringBuilder(
                Tr.t("Restart the game? Progress since your last save is lost."));
        Map<String, String> waiting = SettingsMenu.pendingRestarts();
        if (!waiting.isEmpty()) {
            body.append("\n\n").append(Tr.t("Will change:"));
            for (Map.Entry<String, String> row : waiting.entrySet())
                body.append("\n\u2022 ").append(row.getKey()).append(": ")
                        .append(row.getValue());
        }
        new Sheet(this, Tr.t("Restart"), body.toString())
                .action(Tr.t("Restart"), null, true, false, this::restartGame)
                .action(Tr.t("Cancel"), null, false, false, onCancel)
                .onCancel(onCancel)
                .show();
    }

    private void confirmQuit() {
        new Sheet(this, Tr.t("Quit"),
                Tr.t("Quit the game? Progress since your last save is lost."))
                .action(Tr.t("Quit"), null, true, false, this::quitApp)
                .action(Tr.t("Cancel"), null, false, false, null)
                .show();
    }

    void restartGame() {
        // Leaving is prepared only while a LAN session is live; restartForSession runs either way.
        if (nativeReady && nativeSessionActive()) nativePrepareToLeave();
        restartForSession();
    }

    /* The rows of the menu's system section. */
    private void systemRows(SettingsMenu menu) {
        boolean changed = AppFiles.discDifferences(this) != null;
        menu.valueRow(Tr.t("Game File"), changed ? Tr.t("RB4E08, changed") : "RB4E08",
                Tr.t("Change"),
                () -> new Sheet(this, Tr.t("Choose another game file?"),
                        Tr.t("The game closes without saving; it starts again from the new file."))
                        .action(Tr.t("Choose"), null, true, false, () -> toLauncher("disc", null))
                        .action(Tr.t("Cancel"), null, false, false, null)
                        .show());
        menu.valueRow(Tr.t("Check for Updates"), Updater.displayVersion(this), Tr.t("Check"),
                () -> toLauncher("update", null));
        menu.toggleRow(Tr.t("Auto Update"), Tr.t("Update on launch"), settings.autoUpdate(), true,
                on -> settings.setAutoUpdate(on));
        menu.actionRow(Tr.t("What's New"), Tr.t("What each version brought."), Tr.t("Open"),
                () -> ReleaseNotes.showAll(this));
        menu.reportRows(true);
        menu.valueRow(Tr.t("Credits"), "kiro@portdev \u00b7 mina@uidesign", Tr.t("Open"),
                () -> new Sheet(this, Tr.t("Credits"), null)
                        .paragraph(Tr.t("Port by kiro@portdev, with the help of WiiCompiled's code."))
                        .paragraph(Tr.t("Menu and touch button design, and the Unlock All idea, by mina@uidesign."))
                        .paragraph(Tr.t("Methods and ideas (the minimap above all, Play As and 60 FPS) from CubeEvil4-Android by Torvane (torvane.example/CubeEvil4-Android)."))
                        .paragraph(Tr.t("Function and structure names from the brenlow/re4 decompilation (brenlow.example/re4), used as reference only."))
                        .paragraph(Tr.t("Based on WiiCompiled (GPLv3). Renderer techniques studied from Dolphin (GPLv2+)."))
                        .note(Tr.t("Touch control icons from game-icons.net by Pellow, Ardane and contributors (CC BY 3.0)."))
                        .action(Tr.t("Close"), null, true, false, null)
                        .show());
        menu.actionRow(Tr.t("Project page on GitHub"),
                "https://portproject.example/RE4Wii-Android".replace("https://", ""),
                Tr.t("Open"), () -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://portproject.example/RE4Wii-Android")));
                    } catch (ActivityNotFoundException e) {}
                });
    }

    /* Opens the stage select; a chosen point jumps there and closes the menu. */
    private void openStageSelect() {
        // closeMenu is null until a pause menu has been built, and afterwards it keeps the latest
        // one's close.
        StageSelect.show(this, AppFiles.gameDir(this), point -> {
            nativeRoomJump(point.room, point.point, point.x, point.y, point.z, point.angle);
            if (closeMenu != null) closeMenu.run();
        });
    }

    /* Closes the open pause menu; set by the menu itself. */
    private Runnable closeMenu;

    /* Ends every task and every other process of this app, then this activity. */
    private void quitApp() {
        // Other processes are killed only when they share this uid and their name equals the
        // package name exactly. This process ends in onDestroy, because finishAndRemoveTask leaves
        // the activity finishing.
        android.app.ActivityManager am = getSystemService(
                android.app.ActivityManager.class);
        if (am != null) {
            for (android.app.ActivityManager.AppTask task : am.getAppTasks())
                task.finishAndRemoveTask();
        }
        if (am != null && am.getRunningAppProcesses() != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid != android.os.Process.myPid() && p.uid == android.os.Process.myUid()
                        && p.processName.equals(getPackageName())) {
                    android.os.Process.killProcess(p.pid);
                }
            }
        }
        finishAndRemoveTask();
    }

    /* Leaves the LAN session and starts the game again from the launcher. */
    private void leaveSession() {
        nativePrepareToLeave();
        restartForSession();
    }

    /**
     * The name other players see for this phone: the device name from the
     * system settings, else the model.
     */
    private String deviceName() {
        // DEVICE_NAME can be null or blank, and "Phone" also covers a null model.
        String name = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
        if (name == null || name.trim().isEmpty()) name = Build.MODEL;
        return name == null ? "Phone" : name.trim();
    }

    /** Relaunches the game through the launcher and closes this activity. */
    void restartForSession() {
        // This is posted to the UI thread so callers on other threads can use it. finish then
        // reaches onDestroy as finishing, which kills this process.
        runOnUiThread(() -> {
            startActivity(new Intent(this, LauncherActivity.class)
                    .putExtra("restartGame", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // The lock is released before anything else, because a finishing activity kills the
        // process below.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        super.onDestroy();
        /* A finishing activity ends on purpose; the process goes with it. */
        if (isFinishing()) {
            // Both marks are written before the kill; killProcess on the own pid does not return.
            GpuDrivers.endedOnPurpose(this);
            CrashReport.endedOnPurpose(this, android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onTouchInput(int buttons) {
        // Stored so that every push sends the full current state.
        touchButtons = buttons;
        pushInput();
    }

    @Override
    public void onTouchSticks(float lsx, float lsy, float csx, float csy) {
        touchSticks[0] = lsx;
        touchSticks[1] = lsy;
        touchSticks[2] = csx;
        touchSticks[3] = csy;
        pushSticks();
    }

    @Override
    public void onTouchLook(float dx, float dy, boolean ended) {
        if (!nativeReady) return;
        try {
            nativeTouchLook(dx, dy, ended);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "touch look bridge missing from libmain.so", e);
        }
    }

    @Override
    public void onGyroAim(float yaw, float pitch) {
        /* Nothing to push when the reading has not changed. */
        if (yaw == gyroX && pitch == gyroY) return;
        // The reading is stored even when not aiming; pushSticks decides whether it counts.
        gyroX = yaw;
        gyroY = pitch;
        pushSticks();
    }

    private void pushSticks() {
        if (!nativeReady) return;
        /* Tilt is added to the left stick only while aiming. */
        boolean aiming = touch != null && touch.aiming();
        // The sum is clamped to [-1, 1]; for example, a stick at 0.8 plus a tilt of 0.5 gives 1.0.
        float lx = Math.max(-1, Math.min(1, touchSticks[0] + (aiming ? gyroX : 0)));
        float ly = Math.max(-1, Math.min(1, touchSticks[1] + (aiming ? gyroY : 0)));
        // nativeAimReversed sits inside this try, so its absence also switches nativeReady off.
        try {
            /* While aiming, a reversed aim flips the vertical axis. */
            float y = aiming && nativeAimReversed() ? -ly : ly;
            nativeSetTouchSticks(lx, y, touchSticks[2], touchSticks[3]);
        } catch (UnsatisfiedLinkError e) {
            // Clearing nativeReady stops every later native call in this activity, including the
            // menu poll and the settings pushes, not only the sticks.
            nativeReady = false;
            Log.e(TAG, "touch input bridge missing from libmain.so", e);
        }
    }

    private void pushInput() {
        if (!nativeReady) return;
        try {
            nativeSetTouchState(touchButtons);
        } catch (UnsatisfiedLinkError e) {
            /* A library without the bridge: stop calling it. */
            nativeReady = false;
            Log.e(TAG, "touch input bridge missing from libmain.so", e);
        }
    }

    private void applyControlSettings() {
        touch.setControlsVisible(settings.touchControls());
        touch.setAutoHide(settings.touchShow() == 0);
        touch.setKnifeSwipe(settings.knifeSwipe());
        touch.setMousePassThrough(settings.mouseAim());
        touch.setHaptics(settings.haptics());
        touch.setTouchCamera(settings.touchCamera());
        touch.setSwipeCamera(settings.swipeCamera());
        touch.setStyle(0);
        touch.setInvertCamera(settings.invertCamera());
        touch.setCameraSensitivity(settings.cameraSensitivity());
        touch.setAimSensitivity(settings.aimSensitivity());
        /*
         * The layout editor owns these three while it is open, so they are
         * left alone then.
         */
        if (layoutEditor != null && layoutEditor.isOpen()) return;
        touch.setOpacity(settings.touchOpacity());
        touch.setFixedStick(settings.fixedStick());
        touch.setLayout(settings.touchLayout());
    }

    private void applyNativeSettings() {
        if (!nativeReady) return;
        nativeApplyDisplaySettings(settings.aspectMode(), settings.resolutionScale(),
                settings.showFps(), settings.dynamicResolution(), settings.overlayFlags(),
                settings.frameGraph(), settings.thermalControl(), settings.textureFilter(),
                settings.pictureHold());
        nativeApplyCheats(settings.cheatUnlockAll(), settings.cheatInfiniteHealth(),
                settings.cheatInfiniteAmmo(), settings.cheatSpecialWeapons(),
                settings.cheatMaxMoney(), settings.cheatAutoAim(), settings.cheatAutoQte(),
                settings.cheatItemStack(), settings.cheatPlayAs(), settings.cheatBiggestCase(),
                settings.cheatOneShotKills(), settings.cheatSteadyAim());
        /*
         * Each group has its own guard, so a library without some bridges
         * still gets the others.
         */
        try {
            nativeSetDisableFog(settings.disableFog());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "fog bridge missing from libmain.so", e);
        }
        try {
            nativeSetReduceEffects(settings.reduceEffects());
            nativeSetReduceScreenFilters(settings.reduceScreenFilters());
            nativeSetReduceShadows(settings.reduceShadows());
            nativeSetDrawDistance(AppSettings.drawDistanceScale(settings.drawDistance()));
            nativeSetFrameskip(settings.frameskip());
            nativeSetBrightness(settings.brightness());
            nativeSetMinimap(settings.minimapFlags(), settings.minimapSize(),
                    settings.minimapCorner(), settings.minimapZoom(),
                    settings.minimapOpacity());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "effects bridge missing from libmain.so", e);
        }
        try {
            nativeSetLaserColor(settings.laserColor());
            nativeSetCameraDistance(settings.cameraDistanceFactor());
            nativeSetSpeedrunMode(settings.speedrunMode());
            nativeSetCrosshair(settings.crosshair(), settings.crosshairSize());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "laser / camera bridge missing from libmain.so", e);
        }
        try {
            nativeSetAutoRun(settings.autoRun());
            nativeSetToggleAim(settings.toggleAim());
            try {
                // The inner tries let auto run, toggle aim and aim sensitivity still be set when
                // one of these three bridges is absent. A missing auto run or toggle aim bridge
                // skips the rest of the group.
                nativeSetControlOptions(settings.altControls(),
                        settings.swapFace(), settings.stickDeadZone(),
                        settings.stickRange(), settings.toggleRun(),
                        settings.mouseAim(), settings.mouseSensitivity());
            } catch (UnsatisfiedLinkError e2) {
                Log.e(TAG, "control options bridge missing from libmain.so", e2);
            }
            try {
                // StickAxes.right gives the two slots for the right stick's X and Y.
                int[] slots = StickAxes.right(settings.rightStickAxes());
                nativeSetStickOptions(settings.swapSticks(), settings.invertRightY(), slots[0], slots[1]);
            } catch (UnsatisfiedLinkError e2) {
                Log.e(TAG, "stick options bridge missing from libmain.so", e2);
            }
            try {
                nativeSetKeyboardKeys(
                        KeyboardKeys.forGame(settings.keyboardKeys()));
            } catch (UnsatisfiedLinkError e2) {
                Log.e(TAG, "keyboard keys bridge missing from libmain.so", e2);
            }
            nativeSetAimSensitivity(settings.aimSensitivity());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "auto run / aim bridge missing from libmain.so", e);
        }
        try {
            nativeSetGamepadMap(settings.gamepadMap());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "gamepad map bridge missing from libmain.so", e);
        }
        try {
            nativeApplyLiveSettings(settings.fsr());
            /* Sustained mode is handed over only when it changed. */
            if (sustainedMode() != appliedSustained) {
                // appliedSustained is updated in the same step, so the next call compares against
                // what was sent.
                nativeSetSustained(appliedSustained = sustainedMode());
            }
            nativeSetVSync(settings.vsync());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "live settings bridge missing from libmain.so", e);
        }
    }

    /** Applies a settings change the player just made to the running session. */
    private void applyLiveSettings() {
        // Settings are read back from storage, where the menu has already written the change.
        settings = new AppSettings(this);
        applyNativeSettings();
        getWindow().setSustainedPerformanceMode(sustainedMode());
        applyControlSettings();
        startGyro();
    }

    private void startGyro() {
        if (gyro != null) {
            gyro.start(settings.gyroAim(), settings.gyroSensitivity(), settings.gyroInvertY());
        }
    }

    private void hideSystemBars() {
        SystemBars.hide(getWindow());
    }

    /* Opens the pause menu; with the layout editor open, saves the layout instead. */
    @Override
    public void onMenu() {
        // Back ends up here too, so with the editor open it saves the layout instead of opening
        // the menu.
        if (layoutEditor != null && layoutEditor.isOpen()) {
            layoutEditor.save();
            return;
        }
        touch.release();
        // inSession is fixed when the menu is built, so the Leave LAN button reflects the session
        // at that moment.
        boolean inSession = nativeReady && nativeSessionActive();
        menuOpen = true;
        setMenuPause(true);
        new PauseMenu(inSession).show();
    }

    private void resumeFromMenu() {
        menuOpen = false;
        setMenuPause(false);
    }

    private View line() {
        View view = new View(this);
        view.setBackgroundColor(Ui.BORDER);
        return view;
    }

    private static boolean fromGamepad(int source) {
        // Each source is compared in full, because the source constants also carry class bits that
        // other sources share.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    static native int nativeAimLatched();
    static native boolean nativeAimReversed();
    static native void nativeApplyCheats(boolean unlockAll, boolean infiniteHealth,
                                         boolean infiniteAmmo, boolean specialWeapons,
                                         boolean maxMoney, boolean autoAim, boolean autoQte,
                                         boolean itemStack, int playAs, boolean biggestCase,
                                         boolean oneShotKills, boolean steadyAim);
    static native void nativeApplyDisplaySettings(int aspectMode, float resolutionScale,
                                                   boolean showFps, boolean dynamicResolution,
                                                   int overlayFlags, boolean frameGraph,
                                                   boolean thermalControl, int textureFilter,
                                                   boolean pictureHold);
    static native void nativeApplyLiveSettings(int fsr);
    static native void nativeButtonsPad(int button, boolean pressed, String detail);
    static native boolean nativeGamePaused();
    static native String nativeGraphicsInfo();
    static native void nativeKnifeSwipe(int direction);
    static native void nativePointer(float x, float y, boolean down);
    static native void nativePrepareToLeave();
    static native void nativeQteTap();
    static native void nativeRoomJump(int room, int point, float x, float y, float z, float angle);
    static native boolean nativeSessionActive();
    static native void nativeSetAimSensitivity(float value);
    static native void nativeSetAutoRun(boolean on);
    static native void nativeSetBackground(boolean background);
    static native void nativeSetBattery(int percent, float celsius);
    static native void nativeSetBrightness(int percent);
    static native void nativeSetCameraDistance(float factor);
    static native void nativeSetControlOptions(boolean altControls, boolean swapFace,
                                                int deadZone, int range,
                                                boolean toggleRun, boolean mouseAim,
                                                float mouseSensitivity);
    static native void nativeSetCrosshair(int style, int size);
    static native void nativeSetDeviceName(String name);
    static native void nativeSetDisableFog(boolean disable);
    static native void nativeSetDrawDistance(float scale);
    static native void nativeSetFrameskip(int frames);
    static native void nativeSetGamepadMap(String spec);
    static native void nativeSetKeyboardKeys(String keys);
    static native void nativeSetLaserColor(int color);
    static native void nativeSetMenuPause(boolean paused);
    static native void nativeSetMinimap(int flags, int size, int corner, int zoom, int opacity);
    static native void nativeSetReduceEffects(boolean on);
    static native void nativeSetReduceScreenFilters(boolean on);
    static native void nativeSetReduceShadows(boolean on);
    static native void nativeSetSpeedrunMode(boolean on);
    static native void nativeSetStickOptions(boolean swapSticks, boolean invertY,
                                              int rightX, int rightY);
    static native void nativeSetSustained(boolean on);
    static native void nativeSetToggleAim(boolean on);
    static native void nativeSetTouchState(int buttons);
    static native void nativeSetTouchSticks(float lx, float ly, float cx, float cy);
    static native void nativeSetVSync(boolean on);
    static native int[] nativeShaderWait();
    static native float[] nativeTakeSettings();
    static native void nativeTap(float x, float y);
    static native boolean nativeTapScreen();
    static native void nativeTouchLook(float dx, float dy, boolean ended);

    /* The in-game settings menu, shown as a full-screen dialog. */
    private final class PauseMenu {
        private final int[] sections = SettingsMenu.gameSections();
        private final LinearLayout tabs;
        private final ScrollView rowsScroll;
        private TextView note;
        private TextView restartButton;
        private Drawable restartLook;
        private ColorStateList restartText;
        private final SettingsMenu menu;
        private Dialog dialog;

        PauseMenu(boolean inSession) {
            // This points closeMenu at the newest menu, and it keeps pointing there after that
            // menu closes.
            GameActivity.this.closeMenu = this::close;
            LinearLayout panel = new LinearLayout(GameActivity.this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackground(Ui.box(GameActivity.this, Ui.WINDOW, Ui.BORDER, 0.0f));
            panel.setPadding(1, 1, 1, 1);
            panel.addView(Ui.titleBar(GameActivity.this, Tr.t("Settings"),
                    "port by kiro@portdev \u00b7 designed by mina@uidesign"), Ui.matchWidth(0));

            LinearLayout body = new LinearLayout(GameActivity.this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(10), dp(6), dp(10), dp(8));
            panel.addView(body, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

            tabs = new LinearLayout(GameActivity.this);
            body.addView(tabs, Ui.matchWidth(0));
            body.addView(Ui.line(GameActivity.this));

            LinearLayout rows = new LinearLayout(GameActivity.this);
            rows.setOrientation(LinearLayout.VERTICAL);
            rowsScroll = new ScrollView(GameActivity.this);
            rowsScroll.setScrollbarFadingEnabled(false);
            rowsScroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            rowsScroll.setPadding(0, 0, dp(8), 0);
            rowsScroll.addView(rows);
            body.addView(rowsScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
            body.addView(Ui.line(GameActivity.this));

            LinearLayout footer = new LinearLayout(GameActivity.this);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            note = Ui.text(GameActivity.this, "", 11.0f, Ui.MUTED);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            footer.addView(note, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            footer.addView(action(Tr.t("Layout"), false, v -> {
                close();
                startLayoutEdit();
            }), actionParams());
            restartButton = action(Tr.t("Restart"), false, v -> confirmRestart(null));
            restartLook = restartButton.getBackground();
            restartText = restartButton.getTextColors();
            footer.addView(restartButton, actionParams());
            if (inSession) {
                footer.addView(action(Tr.t("Leave LAN"), false, v -> {
                    close();
                    leaveSession();
                }), actionParams());
            }
            footer.addView(action(Tr.t("Quit"), false, v -> confirmQuit()), actionParams());
            footer.addView(action(Tr.t("Resume"), true, v -> close()), actionParams());
            body.addView(footer, Ui.matchWidth(dp(2)));

            // Every change runs applyLiveSettings at once.
            menu = new SettingsMenu(GameActivity.this, rows, true, () -> applyLiveSettings());
            menu.pendingChanged = this::showPending;
            showPending();
            menu.systemRows = settingsMenu -> GameActivity.this.systemRows(settingsMenu);
            /* Closes the menu, then sends F10 to open the controller bar. */
            menu.openControllerBar = () -> {
                close();
                // The 250 ms lets the dialog go away before F10 reaches SDL as a press and a
                // release.
                menuPoll.postDelayed(() -> {
                    SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_F10);
                    SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_F10);
                }, 250L);
            };
            menu.openStageSelect = GameActivity.this::openStageSelect;
            /* A new language rebuilds the menu on the same section. */
            menu.languageChanged = () -> tabs.post(() -> {
                int section = this.menu.section();
                // Dismissed rather than cancelled, so resumeFromMenu does not run and the game
                // stays paused across the rebuild. The rebuild is posted so it runs after the
                // current callback has returned.
                PauseMenu.this.dialog.dismiss();
                PauseMenu rebuilt = new PauseMenu(inSession);
                rebuilt.select(section);
                rebuilt.show();
            });

            FrameLayout scrim = new FrameLayout(GameActivity.this);
            scrim.setBackgroundColor(Color.argb(166, 0, 0, 0));
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Example: on a screen 2400 px wide, 84% is 2016 px, and the panel takes that or
            // 800dp, whichever is smaller. The height is 90% of the screen.
            int width = Math.min(dp(800), Math.round(metrics.widthPixels * 0.84f));
            int height = Math.round(metrics.heightPixels * 0.9f);
            scrim.addView(panel, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            /* A tap outside the panel closes the menu. */
            scrim.setOnClickListener(v -> close());
            // A clickable panel keeps taps inside it from reaching the scrim's close.
            panel.setClickable(true);

            dialog = new Dialog(GameActivity.this,
                    android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
            dialog.setContentView(scrim);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.setOnShowListener(d -> SystemBars.hide(window));
            // A cancel from back or the system resumes the game. close() dismisses and resumes by
            // itself, and a bare dismiss only hides the bars again.
            dialog.setOnCancelListener(d -> resumeFromMenu());
            dialog.setOnDismissListener(d -> hideSystemBars());
            // The menu opens on the first section.
            select(0);
        }

        /* The footer note, and a highlighted Restart while changes wait for it. */
        private void showPending() {
            // The constructor calls this after both views exist; the guard covers any call before
            // that.
            if (note == null || restartButton == null) return;
            Map<String, String> waiting = SettingsMenu.pendingRestarts();
            if (waiting.isEmpty()) {
                note.setText(Tr.t("Changes are saved as you make them. \u27f3 Restart = applies after Restart."));
                note.setTextColor(Ui.MUTED);
                note.setBackground(null);
                note.setPadding(0, 0, 0, 0);
                restartButton.setBackground(restartLook);
                restartButton.setTextColor(restartText);
                return;
            }
            note.setText("\u27f3 " + (waiting.size() == 1
                    ? Tr.t("1 change waiting for Restart")
                    : waiting.size() + Tr.t(" changes waiting for Restart")));
            note.setTextColor(Ui.PENDING);
            note.setBackground(Ui.box(GameActivity.this, Ui.PENDING_BG, Ui.PENDING, 0.0f));
            note.setPadding(dp(6), dp(2), dp(6), dp(2));
            restartButton.setBackground(Ui.box(GameActivity.this, Ui.PENDING, Ui.PENDING, 0.0f));
            restartButton.setTextColor(0xFF1B1300);
        }

        void show() {
            dialog.show();
        }

        private void close() {
            dialog.dismiss();
            resumeFromMenu();
        }

        private TextView action(String label, boolean primary, View.OnClickListener click) {
            // The label is shown in upper case, while the content description keeps the original
            // case for screen readers.
            TextView button = Ui.chip(GameActivity.this, label.toUpperCase(Locale.ROOT),
                    primary, true, click);
            button.setPadding(dp(8), 0, dp(8), 0);
            button.setMinWidth(dp(78));
            button.setContentDescription(label);
            return button;
        }

        private LinearLayout.LayoutParams actionParams() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
            lp.leftMargin = dp(4);
            return lp;
        }

        /* Shows a section and rebuilds the tab strip around it. */
        private void select(int selected) {
            menu.show(selected);
            rowsScroll.scrollTo(0, 0);
            tabs.removeAllViews();
            for (int section : sections) {
                TextView tab = Ui.chip(GameActivity.this,
                        SettingsMenu.name(section).toUpperCase(Locale.ROOT), section == selected,
                        !SettingsMenu.disabled(section), clicked -> select(section));
                tab.setPadding(dp(2), 0, dp(2), 0);
                tab.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11.0f);
                /* Shrinks the label until it fits the tab, down to 7sp. */
                tab.post(() -> {
                    float room = tab.getWidth() - tab.getPaddingLeft() - tab.getPaddingRight();
                    float size = 11.0f;
                    while (size > 7.0f
                            && tab.getPaint().measureText(tab.getText().toString()) > room) {
                        size -= 0.5f;
                        tab.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(28), 1.0f);
                // The first tab gets no left margin.
                if (tabs.getChildCount() > 0) lp.leftMargin = dp(2);
                tabs.addView(tab, lp);
            }
        }
    }
}
