package com.zalvenia.re4;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Crash reports written to files.
 *
 * - crash_java.txt: an uncaught Java exception
 * - launcher_crash.txt: an uncaught Java exception in the launcher
 * - last_crash.txt: the last abnormal exit of the game process,
 * as recorded by the system's exit history.
 */
final class CrashReport {
    private static final String TAG = "RE4";

    private CrashReport() {}

    /** Where the reports are.
     * The current run folder, or if RE4 has not started yet this session the newest one. */
    static File dir(Context ctx) {
        // An active run comes first, then the newest run folder. With no run at all, the report
        // goes to dataDir/Logs.
        File run = AppFiles.currentRun != null ? AppFiles.currentRun :
                AppFiles.newestRunDir();
        File d = run != null ? new File(run, "crash") :
                new File(AppFiles.dataDir(ctx), "Logs");
        // The result is ignored. If the folder cannot be made, the later write throws instead.
        d.mkdirs();
        return d;
    }

    /** Writes uncaught Java exceptions to crash_java.txt, then hands them on. */
    static void installJavaHandler(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Captured before replacing it so the chain survives. Installing twice chains onto our own
        // earlier handler, and the report is written twice.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                write(new File(dir(app), "crash_java.txt"),
                        header(app) +
                        "thread: " + thread.getName() + "\n\n" + trace);
            } catch (Throwable ignore) {}
            // Without a previous handler, nothing else sees the exception.
            if (prev != null) prev.uncaughtException(thread, throwable);
        });
    }

    /** Writes the launcher's uncaught Java exceptions to launcher_crash.txt, then hands them on. */
    static void installLauncherHandler(Context ctx) {
        Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // logsRoot may be null before any run exists, hence the fallback.
                File d = AppFiles.logsRoot();
                if (d == null) {
                    d = new File(AppFiles.dataDir(app), "Logs");
                    d.mkdirs();
                }
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                write(new File(d, "launcher_crash.txt"),
                        header(app) +
                        "thread: " + thread.getName() + "\n\n" + trace);
            } catch (Throwable ignore) {}
            if (prev != null) prev.uncaughtException(thread, throwable);
        });
    }

    /** Crashes on purpose when the debug property asks for it, to test the reports. */
    static void testCrashIfAsked() {
        // The empty default means normal runs never crash here.
        String mode = Updater.debugProperty("debug.re4.test_crash", "");
        if (mode.equals("java")) {
            throw new RuntimeException("test crash (debug.re4.test_crash)");
        }
        if (mode.equals("native")) {
            // SIGSEGV sent to ourselves.
            android.os.Process.sendSignal(
                    android.os.Process.myPid(), 11);
        }
    }

    /** Remembers the pid of a process ended on purpose, so its death
     * is not reported as a crash. */
    static void endedOnPurpose(Context ctx, int pid) {
        // Overwritten each time, so only the latest pid is remembered.
        try (OutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), "ended_on_purpose"))) {
            o.write(String.valueOf(pid).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
            // Without the marker the exit may be reported as a crash.
        }
    }

    /** True only if that exact process was the one marked as ended on purpose. */
    private static boolean wasEndedOnPurpose(Context ctx, int pid) {
        File marker = new File(ctx.getFilesDir(), "ended_on_purpose");
        try (InputStream in = new FileInputStream(marker)) {
            // 32 bytes is ample for a decimal pid. Longer content is cut off and cannot match.
            byte[] b = new byte[32];
            int n = in.read(b);
            // trim tolerates a trailing newline or spaces in the marker.
            return n > 0 && new String(b, 0, n, StandardCharsets.UTF_8)
                    .trim().equals(String.valueOf(pid));
        } catch (IOException | RuntimeException ignore) {
            // Unreadable marker -> we report, the safe side.
            return false;
        }
    }

    /**
     * Asks the system how the game process last ended and writes a report
     * if it ended abnormally. Works only from API 30; any failure is
     * a silent return null, never a crash.
     */
    static String checkLastGameExit(Context ctx) {
        // ApplicationExitInfo only exists from API 30.
        if (Build.VERSION.SDK_INT < 30) return null;
        try {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            if (am == null) return null;
            List<ApplicationExitInfo> history =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 10);

            SharedPreferences prefs =
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long lastSeen = prefs.getLong(KEY_LAST, 0);

            // The newest exit of the game process
            ApplicationExitInfo exit = null;
            for (ApplicationExitInfo e : history) {
                String p = e.getProcessName();
                // Only the ":game" process counts. Entries with a null name are skipped.
                if (p == null || !p.endsWith(":game")) continue;
                if (exit == null || e.getTimestamp() > exit.getTimestamp()) exit = e;
            }
            // On first use lastSeen is 0, so any exit is new. "<=" keeps an exit already seen from
            // being reported again.
            if (exit == null || exit.getTimestamp() <= lastSeen) return null;
            // Remember it so the same exit is looked at only once
            prefs.edit().putLong(KEY_LAST, exit.getTimestamp()).apply();

            if (!abnormal(exit.getReason())) return null;
            // A signal to a process we ended on purpose is not a crash.
            if (exit.getReason() == ApplicationExitInfo.REASON_SIGNALED
                    && wasEndedOnPurpose(ctx, exit.getPid())) return null;

            File d = dir(ctx);
            StringBuilder sb = new StringBuilder(header(ctx));
            sb.append("game ended: ").append(stamp(exit.getTimestamp())).append('\n');
            sb.append("reason: ").append(reasonName(exit.getReason()))
              .append(" (").append(exit.getReason()).append(")\n");
            sb.append("status: ").append(exit.getStatus()).append('\n');
            sb.append("description: ").append(exit.getDescription()).append('\n');
            sb.append("importance: ").append(exit.getImportance()).append('\n');
            // Both values are in KB and truncated to whole MB, e.g. 524288 KB gives 512 MB.
            sb.append("pss: ").append(exit.getPss() / 1024).append(" MB, rss: ")
              .append(exit.getRss() / 1024).append(" MB\n");

            // The trace, if the system kept one; the stream is closed after reading.
            InputStream trace = exit.getTraceInputStream();
            if (trace != null) {
                try {
                    // A native trace is binary, so it is copied raw rather than decoded as text.
                    if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        // Tombstone protobuf - saved as a file.
                        File ts = new File(d, "last_crash_tombstone.pb");
                        try (OutputStream o = new FileOutputStream(ts)) {
                            AppFiles.copy(trace, o);
                        }
                        sb.append("tombstone: ").append(ts.getName()).append('\n');
                    } else {
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        AppFiles.copy(trace, o);
                        sb.append("\ntrace:\n").append(o.toString("UTF-8"));
                    }
                } finally {
                    // Closed even when the copy throws.
                    trace.close();
                }
            }

            // Overwrites the previous report, so only the latest exit is kept.
            File out = new File(d, "last_crash.txt");
            write(out, sb.toString());
            return reasonName(exit.getReason()) + " → " + out.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "could not read the game's last exit", t);
            return null;
        }
    }

    private static final String PREFS = "crash_report";
    private static final String KEY_LAST = "last_exit_ms";

    /** is this exit abnormal, for a player to see (as opposed to REASON_EXIT_SELF).*/
    private static boolean abnormal(int reason) {
        // Unlisted and future reasons fall to default and count as abnormal.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
            case ApplicationExitInfo.REASON_USER_REQUESTED:
            case ApplicationExitInfo.REASON_USER_STOPPED:
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Codes not listed give "unknown"; the number is still printed beside it.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization failure";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive resource usage";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency died";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            default: return "unknown";
        }
    }

    /** The app and device details at the beginning of every report. */
    static String header(Context ctx) {
        String ver = "?";
        try {
            PackageInfo pi =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName + " (code " + pi.getLongVersionCode() +
                    "), installed " + stamp(pi.lastUpdateTime);
        } catch (Exception ignore) {}
        // SOC fields exist only from API 31.
        String soc = Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                : Build.HARDWARE;
        return "app: " + ctx.getPackageName() + " " + ver + "\n"
                + "device: " + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.DEVICE + "), soc " + soc + "\n"
                + "android: " + Build.VERSION.RELEASE
                + " (sdk " + Build.VERSION.SDK_INT + "), abi "
                + String.join(",", Build.SUPPORTED_ABIS) + "\n"
                + "ram: " + DeviceProfile.ramMb(ctx) + " MB, max cpu "
                + DeviceProfile.maxCpuMhz() + " MHz\n"
                + "written: " + stamp(System.currentTimeMillis()) + "\n";
    }

    private static String stamp(long ms) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the
        // device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
    }

    private static void write(File f, String text) throws IOException {
        // An existing file is truncated, not appended to.
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
