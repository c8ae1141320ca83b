package com.zalvenia.re4;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Share Log: zips the picked game runs from Logs, with device info and config, and sends
 * the zip to any app. Also shares the shader cache.
 */
final class LogShare {
    /** Discord's attachment size limit: warn when a zip is over it. */
    private static final long DISCORD_LIMIT = 10L << 20;
    /**
     * Files bigger than 8 MiB are cut or left out of a log zip; the shader cache zip ignores this
     * limit.
     */
    private static final long MAX_FILE = 8L << 20;
    /**
     * Bytes kept from the start of an oversized .log or .txt file: 2 MiB.
     */
    private static final long LOG_HEAD = 2L << 20;
    /**
     * Bytes kept from the end of an oversized .log or .txt file: 14 MiB, so a cut file holds at
     * most 16 MiB plus the cut marker.
     */
    private static final long LOG_TAIL = 14L << 20;

    /**
     * One folder under Logs. A run counts as crashed when its reason contains "crash" or "anr" (any case).
     * exitReason gives "crash" or "crash: ..." whenever a dump lacks a usable reason line.
     */
    static final class Run {
        /**
         * The run's folder; its name becomes the top folder of this run's entries in the zip.
         */
        final File dir;
        /**
         * Epoch millis, parsed from the folder name, or the folder's modification time when the
         * name doesn't parse.
         */
        final long start;
        final long end;
        /**
         * The value from exitReason: null when the run left no dumps at all.
         */
        final String reason;
        final boolean crashed;

        Run(File dir, long start, long end, String reason) {
            this.dir = dir;
            this.start = start;
            this.end = end;
            this.reason = reason;
            this.crashed = reason != null
                    && (reason.contains("crash") || reason.toLowerCase(Locale.ROOT).contains("anr"));
        }

        /**
         * Matches only the exact text, which exitReason produces from a line such as "reason: low
         * memory (3)" after stripping the trailing number.
         */
        boolean lowMemory() {
            return "low memory".equals(reason);
        }
    }

    /** All runs, newest first. End is the newest write anywhere inside the run. */
    static List<Run> runs() {
        List<Run> runs = new ArrayList<>();
        File root = AppFiles.logsRoot();
        // Only entries accepted by AppFiles.isRunDir count as runs; a missing Logs root or a
        // failed listing gives an empty list.
        File[] dirs = root == null ? null : root.listFiles(AppFiles::isRunDir);
        if (dirs == null) return runs;
        // Names start with a zero-padded timestamp, so a reverse name sort puts the newest first.
        Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
        for (File dir : dirs) {
            long start = dir.lastModified();
            try {
                // The pattern is exactly 19 characters long; a shorter or non-matching name
                // throws, and the exception is caught below.
                start = fmt.parse(dir.getName().substring(0, 19)).getTime();
            } catch (Exception ignored) {
                // Foreign folder: keep the mtime start.
            }
            // Clamped so that a run never ends before it starts, even when its files are older
            // than its start or its folder is empty (newest gives 0).
            long end = Math.max(start, newest(dir));
            // Dumps are looked up in the run's crash subfolder.
            runs.add(new Run(dir, start, end, exitReason(new File(dir, "crash"))));
        }
        return runs;
    }

    /** The first reason line found in a crash .txt; "crash" when none has one, null when
     *  there are no dumps at all. */
    private static String exitReason(File crashDir) {
        // Only plain files count; a missing crash folder lists as null and gives null.
        File[] dumps = crashDir.listFiles(File::isFile);
        if (dumps == null || dumps.length == 0) return null;
        for (File d : dumps) {
            // Non-.txt dumps are never read, but their presence still makes the result "crash"
            // rather than null.
            if (!d.getName().endsWith(".txt")) continue;
            // Only the first 4 KB is read.
            byte[] buf = new byte[4096];
            int n = 0;
            // A dump that can't be opened or read is skipped, and the next one is tried.
            try (InputStream in = new FileInputStream(d)) {
                while (n < buf.length) {
                    int r = in.read(buf, n, buf.length - n);
                    if (r <= 0) break;
                    n += r;
                }
            } catch (IOException ignored) {
                continue;
            }
            for (String line : new String(buf, 0, n, StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                // The runtime form drops its 18-character prefix and is marked as a crash:
                // "[runtime] reason: abort" gives "crash: abort".
                if (line.startsWith("[runtime] reason: "))
                    return "crash: " + line.substring(18);
                // The plain form drops its 8-character prefix and a trailing number in
                // parentheses: "reason: low memory (3)" gives "low memory".
                if (line.startsWith("reason: "))
                    return line.substring(8).replaceAll(" \\(\\d+\\)$", "");
            }
        }
        // Reached when dumps exist but none of the .txt ones has a reason line in its first 4 KB.
        return "crash";
    }

    /**
     * Latest modification time of any file at any depth; folders count only through their
     * contents, and an empty or unreadable folder gives 0.
     */
    private static long newest(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        long newest = 0;
        for (File k : kids)
            newest = Math.max(newest,
                    k.isDirectory() ? newest(k) : k.lastModified());
        return newest;
    }

    /** "Today, 21:47" / "Yesterday, 00:13" / "12 Jul, 21:47". */
    static String when(Run run) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(run.start);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date.getTime());
        // Starts as now; stepping back one day of year lets Calendar roll over month and year
        // boundaries, so a run late on the last day of the previous month is still "Yesterday".
        Calendar day = Calendar.getInstance();
        if (sameDay(day, date)) return Tr.t("Today") + ", " + time;
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, date)) return Tr.t("Yesterday") + ", " + time;
        // Older runs show the day and short month in the device locale, with no year.
        String d = new SimpleDateFormat("d MMM", Locale.getDefault())
                .format(date.getTime());
        return d + ", " + time;
    }

    /**
     * Compares calendar year and day of year, so the same date in different years never matches.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    static String describe(Run run) {
        // Whole minutes, rounded down: a 90-second run shows "1 min played", and a 59-second run
        // shows "Under 1 min played".
        long minutes = Math.max(0, (run.end - run.start) / 60_000);
        String played = minutes < 1 ? Tr.t("Under 1 min played") : (minutes + " " + Tr.t("min played"));
        // Crashed wins over low memory; a run with no dumps has a null reason and reads as closed
        // normally.
        String how = run.crashed ? Tr.t("Crashed")
                : run.lowMemory() ? Tr.t("Closed: phone ran out of memory")
                : Tr.t("Closed normally");
        return played + " \u00b7 " + how;
    }

    /**
     * GPU name cached for the process on the first deviceInfo call.
     */
    private static String gpu;

    /** The GPU name is cached; the Vulkan level is read each time. */
    static String deviceInfo(Context context) {
        if (gpu == null) gpu = DeviceProfile.gpuName();
        String level = "?";
        for (FeatureInfo f
                : context.getPackageManager().getSystemAvailableFeatures()) {
            // The version keeps the major number from bit 22 and a 10-bit minor number from bit
            // 12, so 0x403000 gives "1.3"; the level stays "?" when the feature is absent.
            if (android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_VERSION
                    .equals(f.name))
                level = (f.version >> 22) + "." + ((f.version >> 12) & 0x3ff);
        }
        AppSettings s = new AppSettings(context);
        // Appends GPU, driver and renderer, then the frame settings, to CrashReport.header. An
        // empty driver setting is reported as "system", and sixtyFpsMode indexes the four names
        // off, lite, adaptive and full.
        return CrashReport.header(context)
                + "gpu: " + (gpu.isEmpty() ? "?" : gpu) + ", vulkan " + level + "\n"
                + "gpu driver: " + (s.gpuDriver().isEmpty() ? "system" : s.gpuDriver())
                + ", renderer " + AppSettings.rendererName(s.renderer()).toLowerCase(Locale.ROOT) + "\n"
                + "60 fps: "
                + new String[]{"off", "lite", "adaptive", "full"}[s.sixtyFpsMode()]
                + ", vsync " + (s.vsync() ? "on" : "off") + "\n";
    }

    static void copyDeviceInfo(Context context) {
        // With no clipboard service, nothing is copied and no toast is shown.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("Device info", deviceInfo(context)));
        Toast.makeText(context, Tr.t("Copied."), Toast.LENGTH_SHORT).show();
    }

    /** The Share Log picker sheet. One run is pre-picked: the first crashed one, else the
     *  first low-memory one, else the newest. */
    static void show(Activity activity) {
        // Runs are read once when the sheet opens; a run made while it is open appears only after
        // the sheet is shown again.
        List<Run> runs = runs();
        if (runs.isEmpty()) {
            new Sheet(activity, Tr.t("Share Log"),
                    Tr.t("No game runs in Logs yet. Play once, then come back."))
                    .action(Tr.t("OK"), null, true, false, null)
                    .show();
            return;
        }
        // One flag per run, shared by the row click handlers and the Share action; the rows only
        // display it.
        final boolean[] picked = new boolean[runs.size()];
        int crashed = -1;
        for (int i = 0; i < runs.size(); i++)
            if (runs.get(i).crashed) {
                crashed = i;
                break;
            }
        // Else the low-memory one, then the newest run.
        if (crashed < 0) {
            for (int i = 0; i < runs.size(); i++)
                if (runs.get(i).lowMemory()) {
                    crashed = i;
                    break;
                }
        }
        // With no crashed or low-memory run, index 0 is picked, which is the newest because runs()
        // sorts newest first.
        picked[crashed < 0 ? 0 : crashed] = true;

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // A one-element holder lets each row's click handler call the builder that created it.
        Runnable[] build = new Runnable[1];
        build[0] = () -> {
            // Every toggle rebuilds all rows from picked, so colours and toggles always match the
            // flags.
            list.removeAllViews();
            for (int i = 0; i < runs.size(); i++) {
                Run run = runs.get(i);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12),
                        Ui.dp(activity, 10));
                row.setBackground(Ui.touchBox(activity,
                        picked[i] ? Ui.ACCENT : Ui.ELEVATED,
                        picked[i] ? Ui.ACCENT : Ui.BORDER, 10));
                LinearLayout text = new LinearLayout(activity);
                text.setOrientation(LinearLayout.VERTICAL);
                TextView when = Ui.text(activity, when(run), 15, Ui.TEXT);
                when.setTypeface(Typeface.DEFAULT_BOLD);
                text.addView(when);
                text.addView(Ui.text(activity, describe(run), 13,
                        run.crashed ? Ui.DANGER_TEXT
                                : run.lowMemory() ? Ui.WARNING : Ui.SECONDARY));
                row.addView(text, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(Ui.toggle(activity, picked[i]));
                row.setClickable(true);
                final int index = i;
                row.setOnClickListener(v -> {
                    picked[index] = !picked[index];
                    build[0].run();
                });
                // The first row gets no top margin; each later row gets 6 dp.
                list.addView(row, Ui.matchWidth(i == 0 ? 0 : Ui.dp(activity, 6)));
            }
        };
        build[0].run();

        new Sheet(activity, Tr.t("Share Log"),
                Tr.t("Each one is a time you played. Pick the one with the problem (a crash "
                        + "is picked already), then send it to Discord or any app."))
                .view(list)
                .action(Tr.t("Share"), null, true, false, () -> {
                    // Read when Share is tapped, in list order, newest first.
                    List<Run> chosen = new ArrayList<>();
                    for (int i = 0; i < runs.size(); i++)
                        if (picked[i]) chosen.add(runs.get(i));
                    // With nothing picked, no zip is made.
                    if (chosen.isEmpty()) {
                        Toast.makeText(activity, Tr.t("Pick at least one run."),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    share(activity, chosen);
                })
                .action(Tr.t("Cancel"), null, false, false, null)
                .pinActions()
                .show();
    }

    private static void share(Activity activity, List<Run> runs) {
        Toast.makeText(activity, Tr.t("Preparing the log..."), Toast.LENGTH_SHORT).show();
        Context app = activity.getApplicationContext();
        // Zipping and copying run on this thread, away from the UI thread; only the application
        // context is used here.
        new Thread(() -> {
            try {
                File zip = makeZip(app, runs);
                // Toasts and the chooser are posted back through runOnUiThread.
                activity.runOnUiThread(() -> {
                    // Going over the limit only warns, and the zip is still sent. The size is in
                    // MiB: a 12 MiB zip (12,582,912 bytes) divided by 1.048576e6 reads as "12.0".
                    if (zip.length() > DISCORD_LIMIT)
                        Toast.makeText(activity, String.format(Locale.ROOT,
                                        Tr.t("The log is %.1f MB, over Discord's 10 MB: pick "
                                                + "fewer runs for Discord."),
                                        zip.length() / 1.048576e6),
                                Toast.LENGTH_LONG).show();
                    send(activity, zip, Tr.t("Share Log"));
                });
            } catch (IOException e) {
                // Only an IOException is reported, with its message appended to the toast.
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        Tr.t("Could not make the log: ") + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }, "log-share").start();
    }

    private static void send(Activity activity, File zip, String title) {
        // The last path segment is the bare file name, which LogShareProvider resolves inside its
        // share folder; names from newZip contain no slash.
        Uri uri = Uri.parse("content://" + LogShareProvider.authority() + "/" + zip.getName());
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, zip.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Clip data carries the same URI, so the read grant also reaches the app picked in the
        // chooser.
        intent.setClipData(ClipData.newRawUri(zip.getName(), uri));
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /** Clears the previous share snapshots and names a new one. */
    private static File newZip(Context context, String stem) {
        // Every earlier file is deleted, so the folder only ever holds the newest zip, and URIs to
        // older zips stop resolving.
        File dir = LogShareProvider.dir(context);
        File[] old = dir.listFiles();
        if (old != null) for (File o : old) o.delete();
        // Stamped to the minute; a second share within the same minute reuses the name of the file
        // just deleted.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ROOT).format(new Date());
        return new File(dir, stem + "-" + stamp + ".zip");
    }

    /** The shader cache files in the data dir's Cache folder: the database and its WAL. */
    private static File[] shaderCacheFiles(Context context) {
        // Builds the paths only; whether the files exist is checked by the callers.
        File dir = new File(AppFiles.dataDir(context), "Cache");
        return new File[]{
                new File(dir, "pipeline_cache.db"),
                new File(dir, "pipeline_cache.db-wal")};
    }

    static void shareShaderCache(Activity activity) {
        Context app = activity.getApplicationContext();
        // Only the database has to exist; the WAL is added when present.
        File db = shaderCacheFiles(app)[0];
        if (!db.isFile()) {
            Toast.makeText(activity,
                    Tr.t("No shader cache yet. Play once, then come back."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, Tr.t("Preparing the shader cache..."), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                File zip = newZip(app, "re4-shaders");
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    put(out, "device.txt", deviceInfo(app).getBytes(StandardCharsets.UTF_8));
                    for (File f : shaderCacheFiles(app))
                        if (f.isFile()) addFile(out, f, f.getName(), null);
                }
                // Sent only after the try block has closed the stream, so the zip is complete on
                // disk.
                activity.runOnUiThread(() -> send(activity, zip, Tr.t("Share Shader Cache")));
            } catch (IOException e) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        Tr.t("Could not make the zip: ") + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }, "shader-share").start();
    }

    private static File makeZip(Context context, List<Run> picked) throws IOException {
        File zip = newZip(context, "re4-log");
        // Gets one line for each file that is cut or left out.
        StringBuilder skipped = new StringBuilder();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, "device.txt", deviceInfo(context).getBytes(StandardCharsets.UTF_8));
            // The current config.
            File cfg = new File(AppFiles.dataDir(context), "Config.toml");
            if (cfg.isFile()) addFile(out, cfg, "Config.toml", skipped);
            // The speedrun timer's file, only when present.
            File speedrun = new File(AppFiles.dataDir(context), "speedrun.csv");
            if (speedrun.isFile()) addFile(out, speedrun, "speedrun.csv", skipped);
            // Each run's files go in under its folder name, for example "<run folder>/crash/...".
            for (Run run : picked)
                addTree(out, run.dir, run.dir.getName(), skipped);
            // Written last, since it is complete only after every file has been visited; left out
            // when nothing was cut.
            if (skipped.length() > 0)
                put(out, "skipped.txt", skipped.toString().getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private static void addTree(ZipOutputStream out, File dir, String rel,
                                StringBuilder skipped) throws IOException {
        File[] kids = dir.listFiles();
        // A folder that vanished or can't be listed is skipped without error.
        if (kids == null) return;
        // Sorted so entries appear in path order.
        Arrays.sort(kids);
        for (File kid : kids) {
            String name = rel + "/" + kid.getName();
            if (kid.isDirectory()) addTree(out, kid, name, skipped);
            else addFile(out, kid, name, skipped);
        }
    }

    private static void addFile(ZipOutputStream out, File file, String name,
                                StringBuilder skipped) throws IOException {
        // A null skipped list means no size limit; otherwise only files up to 8 MiB go in whole.
        if (skipped == null || file.length() <= MAX_FILE) {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[1 << 16];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            out.closeEntry();
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Only .log and .txt names, in any case, are cut; any other file over the limit is left
        // out.
        if (lower.endsWith(".log") || lower.endsWith(".txt")) {
            // Keep the start and the end, cut the middle.
            addHeadTail(out, file, name);
            // Listed only when addHeadTail cut a middle. Sizes are whole MiB rounded down: a 20.5
            // MB file is listed as "20 MB".
            if (file.length() > LOG_HEAD + LOG_TAIL)
                skipped.append(name).append(" (").append(file.length() >> 20)
                        .append(" MB, middle cut)\n");
        } else {
            // Too big for the zip: listed in skipped.txt instead.
            skipped.append(name).append(" (").append(file.length() >> 20).append(" MB)\n");
        }
    }

    private static void addHeadTail(ZipOutputStream out, File file, String name)
            throws IOException {
        // The size is read once, and the head, gap and tail are all planned from it.
        long size = file.length();
        out.putNextEntry(new ZipEntry(name));
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Head and tail meet when the file is no bigger than both together.
            byte[] buf = new byte[1 << 16];
            copy(in, out, buf, LOG_HEAD);
            // The tail starts 14 MiB before the end but never before the head ends. A 12 MiB file
            // gives 2 MiB, so it is copied whole with no marker; a 20 MiB file gives 6 MiB, and 4
            // MB is cut.
            long tailStart = Math.max(LOG_HEAD, size - LOG_TAIL);
            // The marker is written only when bytes are really skipped; its size rounds down to
            // whole MiB.
            if (tailStart > LOG_HEAD) {
                String gap = String.format(Locale.ROOT,
                        "\n\n[... %d MB cut by Share Log ...]\n\n",
                        (tailStart - LOG_HEAD) >> 20);
                out.write(gap.getBytes(StandardCharsets.UTF_8));
            }
            // Jumps past the cut; when tailStart equals LOG_HEAD, this is where the head copy
            // already stopped.
            in.seek(tailStart);
            copy(in, out, buf, size - tailStart);
        }
        out.closeEntry();
    }

    private static void copy(RandomAccessFile in, ZipOutputStream out, byte[] buf,
                             long count) throws IOException {
        // Copies at most count bytes in buffer-sized chunks. It stops early at end of file, so a
        // file that shrank after its size was read gives a shorter entry rather than an error.
        while (count > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, count));
            if (n <= 0) break;
            out.write(buf, 0, n);
            count -= n;
        }
    }

    private static void put(ZipOutputStream out, String name, byte[] bytes)
            throws IOException {
        // Writes a whole in-memory byte array as one entry.
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /**
     * Static helpers only; no instances.
     */
    private LogShare() {
    }
}
