package com.zalvenia.re4;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The layout of the app's files.
 *
 * What the user handles lives in the public folder RE4Wii/; the runtime and
 * the extracted game stay in the app's own storage.
 */
final class AppFiles {
    private AppFiles() {}

    /** External-storage folder the user can see, open, and back up. */
    static final String HOME = "RE4Wii";

    /**
     * getExternalFilesDir is null when shared storage isn't available; the app's internal
     * files/data is used then.
     */
    static File dataDir(Context context) {
        File d = context.getExternalFilesDir(null);
        if (d == null) d = new File(context.getFilesDir(), "data");
        d.mkdirs();
        return d;
    }

    /** Whether README.txt has already been written by this process. */
    private static volatile boolean readmeWritten;

    /** The user-visible home folder on shared storage; null without
     *  all-files access (Android 11+) or when it can't be written. */
    static File homeDir() {
        // Android 11 is API level 30; without all-files access nothing is created on shared
        // storage.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) return null;
        File external = Environment.getExternalStorageDirectory();
        File d = new File(external, HOME);
        // Renamed before mkdirs, so an existing folder spelled in another case becomes HOME
        // instead of a second folder being made beside it.
        fixCase(external, d);
        d.mkdirs();
        // File.delete removes a directory only when it is empty, so an ISO folder with files in it
        // stays.
        new File(d, "ISO").delete();   // removes an empty ISO folder left there
        if (!d.isDirectory() || !d.canWrite()) return null;
        if (!readmeWritten) {
            // Set before the write, so the README is tried at most once per process even when the
            // write fails.
            readmeWritten = true;
            writeIfChanged(new File(d, "README.txt"), HOME_README);
        }
        return d;
    }

    /** Writes the text with CRLF line endings, skipping the write when the
     *  file already has that length. */
    private static void writeIfChanged(File file, String text) {
        // The length compared below is the byte count after CRLF conversion and UTF-8 encoding,
        // which is what ends up on disk.
        byte[] data = text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        // File.length() is 0 for a missing file, so a missing README is always written.
        if (file.length() == data.length) return;
        try (var out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException ignored) {}
    }

    private static final String HOME_README = """
        RE4Wii: what each folder is for

        Textures/  Texture mods, one folder per mod. How: Textures/README.txt.
        HD-Cache/  Textures made sharper by HD Textures. Safe to delete: made again while playing.
        Saves/     Save backups (game menu > Save Data).
        Logs/      A log of each game run, for bug reports (game menu > System > Share Log).

        Your ISO or RVZ can stay anywhere (Download is fine). It is read once, the first time,
        and can be deleted afterwards.

        --- Bahasa Indonesia ---

        Textures/  Mod tekstur, satu folder per mod. Caranya: Textures/README.txt.
        HD-Cache/  Tekstur yang dipertajam HD Textures. Aman dihapus: dibuat lagi saat bermain.
        Saves/     Cadangan save (menu game > Save Data).
        Logs/      Log tiap kali game dijalankan, untuk lapor bug (menu game > System > Share Log).

        ISO atau RVZ milikmu boleh disimpan di mana saja (misalnya Download). File itu hanya dibaca
        sekali, saat pertama kali, dan boleh dihapus sesudahnya.
        """;

    /** Log files of older builds, left flat in the home folder, are moved
     *  into Logs/old/. */
    private static void moveOldFlatLogs(File logs) {
        // Old logs sit in the parent of Logs/, the home folder; only regular files with an old log
        // name are moved.
        File[] oldLogs = logs.getParentFile() == null ? null
            : logs.getParentFile().listFiles(f -> f.isFile() && isOldLogName(f.getName()));
        if (oldLogs == null || oldLogs.length == 0) return;
        File old = new File(logs, "old");
        old.mkdirs();
        // A file that fails to move stays where it is and is tried again by the next run.
        for (File log : oldLogs) log.renameTo(new File(old, log.getName()));
    }

    private static boolean isOldLogName(String name) {
        return name.equals("console.log") || name.startsWith("last_crash")
            || name.startsWith("crash_") || name.startsWith("mem1.bin")
            || name.startsWith("profile-stacks");
    }

    static File logsRoot() { return homeSub("Logs"); }

    private static final int KEEP_RUNS = 20;

    /** The folder of the current run, set once its log/ folder exists. */
    static volatile File currentRun;

    /** Creates this run's folder with its log/ subfolder, prunes old runs,
     *  and returns the log/ folder (null when it couldn't be made). */
    static File newRunLogDir() {
        File root = logsRoot();
        if (root == null) return null;
        moveOldFlatLogs(root);
        String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
            java.util.Locale.ROOT).format(new java.util.Date());
        File run = new File(root, stamp);
        // Runs started in the same second get distinct folders: stamp, then stamp_2, stamp_3 and
        // so on.
        for (int i = 2; run.exists(); i++) run = new File(root, stamp + "_" + i);
        File log = new File(run, "log");
        log.mkdirs();
        // Pruning runs after the new folder exists, so it counts among the KEEP_RUNS kept: with 20
        // runs already present, creating the 21st deletes the oldest.
        pruneRuns(root);
        if (!log.isDirectory()) return null;
        // Set only once log/ is a directory, so currentRun never names a run without its log
        // folder.
        currentRun = run;
        return log;
    }

    /** The newest run folder, or null when there is none. */
    static File newestRunDir() {
        File root = logsRoot();
        File[] runs = root == null ? null : root.listFiles(AppFiles::isRunDir);
        if (runs == null || runs.length == 0) return null;
        // Zero-padded timestamp names sort in time order, so the last entry is the newest run.
        Arrays.sort(runs);
        return runs[runs.length - 1];
    }

    /** Run folders are named "yyyy-MM-dd_HH-mm-ss", with an optional "_N"
     *  suffix. */
    static boolean isRunDir(File f) {
        // Only names of this form count as runs, so other folders in Logs/, such as old/, are
        // never pruned or returned as newest.
        return f.isDirectory() && f.getName().matches(
            "\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}(_\\d+)?");
    }

    private static void pruneRuns(File root) {
        File[] runs = root.listFiles(AppFiles::isRunDir);
        // A null listing of an unreadable root leaves everything in place.
        if (runs == null || runs.length <= KEEP_RUNS) return;
        Arrays.sort(runs);   // timestamps sort chronologically
        // With 25 run folders, the first 5 in sorted order, the oldest, are deleted and 20 remain.
        for (int i = 0; i < runs.length - KEEP_RUNS; i++) deleteRecursively(runs[i]);
    }

    /** A subfolder of the public home (Saves, etc); null until access is
     *  granted. */
    static File homeSub(String name) {
        File home = homeDir();
        if (home == null) return null;
        File d = new File(home, name);
        // Same order as in homeDir: case is fixed before mkdirs so no duplicate folder is created.
        fixCase(home, d);
        d.mkdirs();
        return d.isDirectory() ? d : null;
    }

    /** Folder users drop texture mods into. */
    static File textureDir() {
        File d = homeSub("Textures");
        if (d == null) return null;
        // Give a Dump folder spelled in another case the name "Dump".
        fixCase(d, new File(d, "Dump"));
        noMedia(d);   // keeps the gallery from indexing the textures
        writeIfChanged(new File(d, "README.txt"), TEXTURES_README);
        return d;
    }

    private static final String TEXTURES_README = """
        Texture mods

        1. Put each mod in its own folder here, for example Textures/My Mod/ (folders inside it are fine).
        2. Files are named the Dolphin way:
             tex1_<width>x<height>_<hash>_<format>.png  (or .dds)
             tex1_<width>x<height>_<hash>_<palette hash>_<format>.png  for palette textures;
             $ in place of the palette hash matches every palette.
           More mip levels: the same name with _mip1, _mip2 ... at the end.
           Dolphin packs made for RB4E08 (Resident Evil 4, USA) work as they are.
        3. Game menu > Textures: turn on Custom Textures, tick the mods to use and order them with
           the arrows (the higher one wins when two mods change the same texture), then restart.
           Each mod shows how many of its files have a valid name: 0 means the names are wrong.

        Making a mod: turn on Dump Textures and play. Every texture shown is saved to Textures/Dump
        under the name its replacement needs. Edit a copy, put it in your mod's folder, and turn
        Dump Textures off when done. Files left directly in Textures/ show as "Loose files".

        --- Bahasa Indonesia ---

        1. Taruh tiap mod di foldernya sendiri di sini, misalnya Textures/Mod Saya/ (boleh ada subfolder).
        2. Nama file mengikuti Dolphin:
             tex1_<lebar>x<tinggi>_<hash>_<format>.png  (atau .dds)
             tex1_<lebar>x<tinggi>_<hash>_<hash palette>_<format>.png  untuk tekstur palette;
             $ di posisi hash palette cocok untuk semua palette.
           Level mip tambahan: nama yang sama diakhiri _mip1, _mip2 ...
           Paket Dolphin untuk RB4E08 (Resident Evil 4, USA) bisa langsung dipakai.
        3. Menu game > Textures: nyalakan Custom Textures, centang mod yang dipakai dan urutkan dengan
           panah (yang di atas menang bila dua mod mengganti tekstur yang sama), lalu restart.
           Tiap mod menampilkan jumlah file yang namanya benar: 0 berarti namanya salah.

        Membuat mod: nyalakan Dump Textures lalu main. Tiap tekstur yang tampil disimpan ke Textures/Dump
        dengan nama yang dibutuhkan penggantinya. Edit salinannya, taruh di folder mod-mu, lalu matikan
        Dump Textures. File yang ditaruh langsung di Textures/ tampil sebagai "Loose files".
        """;

    /** HD-texture cache — derived data, safe to delete, so it is kept out
     *  of the gallery. */
    static File hdCacheDir() {
        File d = homeSub("HD-Cache");
        if (d != null) noMedia(d);
        return d;
    }

    /**
     * Missing or unreadable folders count as 0 bytes; subfolders are summed recursively.
     */
    static long folderSize(File root) {
        File[] children = root == null ? null : root.listFiles();
        if (children == null) return 0;
        long total = 0;
        for (File f : children)
            total += f.isDirectory() ? folderSize(f) : f.length();
        return total;
    }

    /** Drop a .nomedia marker: the folder stays a normal folder (the user
     *  can open it, back it up), it just stops the media gallery indexing
     *  the images in it. */
    private static void noMedia(File dir) {
        File marker = new File(dir, ".nomedia");
        if (marker.exists()) return;
        // A marker that can't be created is skipped; the folder still works without it.
        try { marker.createNewFile(); } catch (IOException ignored) {}
    }

    /** Renames the first entry of dir whose name differs from wanted's only
     *  in case to wanted's name, through a temporary name; on failure the
     *  entry is put back. Callers check what exists afterwards. */
    private static void fixCase(File dir, File wanted) {
        String[] names = dir.list();
        if (names == null) return;
        String name = wanted.getName();
        for (String s : names) {
            // Entries that differ in more than case, or already match exactly, are left alone.
            if (!s.equalsIgnoreCase(name) || s.equals(name)) continue;
            // The rename goes through a name that differs by more than case, so storage that
            // compares names without case never sees source and target as the same entry.
            File from = new File(dir, s), tmp = new File(dir, name + ".renaming");
            if (from.renameTo(tmp) && !tmp.renameTo(wanted))
                tmp.renameTo(from);
            break;
        }
    }

    /** The extracted game data: sys/ and files/. */
    static File gameDir(Context context) {
        return new File(dataDir(context), "game");
    }

    static File runtimeDir(Context context) {
        return new File(context.getFilesDir(), "runtime");
    }

    // --- Permissions ---------------------------------------------------
    //
    // On Android 11+ file access means all-files access; before that, the
    // storage write permission.

    static boolean hasFileAccess(Context context) {
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return context.checkSelfPermission(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    static String fileAccessStep() {
        return Build.VERSION.SDK_INT >= 30
            ? Tr.t("Turn on \"Allow access to manage all files\" for this app.")
            : Tr.t("Allow access to files (storage) for this app.");
    }

    /** Below Android 11: asks for the storage permissions, or opens the
     *  app's settings page once the user has refused them for good. */
    static void requestLegacyFileAccess(Activity activity) {
        SharedPreferences p = activity.getSharedPreferences("file_access", Context.MODE_PRIVATE);
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent refusal; the stored "asked" flag tells the two apart, so the settings page
        // opens only in the second case.
        if (p.getBoolean("asked", false)
            && !activity.shouldShowRequestPermissionRationale(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
                return;
            } catch (android.content.ActivityNotFoundException ignored) {}
        }
        // Recorded before the request, so the next call can tell a permanent refusal from a first
        // request.
        p.edit().putBoolean("asked", true).apply();
        activity.requestPermissions(
            new String[] {
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 90);
    }

    /** A directory holding an extracted disc. */
    static boolean isGameRoot(File dir) {
        return new File(dir, "sys/main.dol").isFile()
            && new File(dir, "files").isDirectory();
    }

    static boolean hasGameData(Context context) {
        // A chosen source counts as game data without being checked; gameReady adds the header
        // check.
        return gameSource(context) != null || isGameRoot(gameDir(context));
    }

    static boolean gameReady(Context context) {
        return hasGameData(context) && gameProblem(context) == null;
    }

    /** Disc archives whose sizes are compared with the original disc. */
    private static final String[] DISC_ARCHIVES = {};
    /** Their byte sizes on the original disc. */
    private static final long[] DISC_ARCHIVE_SIZES = {};

    /** Preferences holding the game source, a disc image read in place.
     *  Without one, the extracted tree in game/ is the source. */
    private static SharedPreferences sourcePrefs(Context context) {
        return context.getSharedPreferences("game_source", Context.MODE_PRIVATE);
    }

    static Uri gameSource(Context context) {
        String s = sourcePrefs(context).getString("uri", null);
        return s == null ? null : Uri.parse(s);
    }

    static void setGameSource(Context context, Uri uri, long[] archiveSizes) {
        StringBuilder sizes = new StringBuilder();
        // Each size is followed by '/': sizes 10 and 20 are stored as "10/20/".
        for (long s : archiveSizes) sizes.append(s).append('/');
        // commit writes synchronously, so gameSource sees the new URI as soon as this returns.
        sourcePrefs(context).edit().putString("uri", uri.toString())
            .putString("sizes", sizes.toString()).commit();
        // The next check must validate the new choice.
        checkedSource = null;
    }

    static void clearGameSource(Context context) {
        Uri old = gameSource(context);
        // commit, not apply: the source is cleared before this returns.
        sourcePrefs(context).edit().clear().commit();
        checkedSource = null;
        // Only content URIs carry a persistable grant to release; a grant that is not held makes
        // the call throw, which is ignored.
        if (old != null && ContentResolver.SCHEME_CONTENT.equals(old.getScheme())) {
            try {
                context.getContentResolver().releasePersistableUriPermission(
                    old, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException ignored) {}
        }
    }

    /** The last checked source and its problem, so the header is not read
     *  again for the same source. */
    private static String checkedSource, checkedProblem;

    static String gameProblem(Context context) {
        Uri src = gameSource(context);
        if (src == null) return gameProblem(gameDir(context));
        // Keyed by the URI string, so a cached null result is also returned without opening the
        // file again.
        if (src.toString().equals(checkedSource)) return checkedProblem;
        String problem;
        try (var fd = context.getContentResolver().openFileDescriptor(src, "r")) {
            if (fd == null) problem = Tr.t("Couldn't open that file.");
            else problem = headerProblem(DiscImport.readHeader(fd.getFd()));
        } catch (Exception e) {
            problem = Tr.t("The game file can't be opened: it was moved, renamed or deleted. Choose it again.");
        }
        checkedSource = src.toString();
        checkedProblem = problem;
        return problem;
    }

    /** The archive byte sizes recorded when the source was chosen. */
    private static long[] sourceArchiveSizes(Context context) {
        if (gameSource(context) == null) return null;
        String[] parts = sourcePrefs(context).getString("sizes", "").split("/");
        long[] sizes = new long[DISC_ARCHIVES.length];
        // A part that is absent or not a number becomes -1, read as a missing archive: a stored
        // "10/" with two archives gives {10, -1}.
        for (int i = 0; i < sizes.length; i++)
            try { sizes[i] = Long.parseLong(parts[i]); }
            catch (RuntimeException e) { sizes[i] = -1; }
        return sizes;
    }

    /** The archive paths relative to the disc root. */
    static String[] archivePaths() {
        String[] r = new String[DISC_ARCHIVES.length];
        for (int i = 0; i < r.length; i++) r[i] = "files/" + DISC_ARCHIVES[i];
        return r;
    }

    /** Sizes of the archives, from the chosen source or from the extracted
     *  tree; -1 where the file is absent. */
    private static long[] archiveSizes(Context context) {
        // With a chosen source, the recorded sizes are used and the extracted tree is not looked
        // at.
        long[] archives = sourceArchiveSizes(context);
        if (archives != null) return archives;
        long[] sizes = new long[DISC_ARCHIVES.length];
        for (int i = 0; i < sizes.length; i++) {
            File f = new File(gameDir(context), "files/" + DISC_ARCHIVES[i]);
            sizes[i] = f.isFile() ? f.length() : -1;
        }
        return sizes;
    }

    /** The archives whose sizes differ from the original disc, one per
     *  line; null when none do. */
    static String discDifferences(Context context) {
        long[] sizes = archiveSizes(context);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < DISC_ARCHIVES.length; i++) {
            if (sizes[i] == DISC_ARCHIVE_SIZES[i]) continue;
            if (s.length() > 0) s.append('\n');
            s.append(DISC_ARCHIVES[i]).append(": ")
                .append(sizes[i] < 0 ? Tr.t("missing") : sizes[i] + Tr.t(" bytes"))
                .append(Tr.t(" (original ")).append(DISC_ARCHIVE_SIZES[i]).append(')');
        }
        return s.length() > 0 ? s.toString() : null;
    }

    /** The archive sizes as one string, missing archives as 0. */
    static String discSignature(Context context) {
        StringBuilder s = new StringBuilder();
        for (long n : archiveSizes(context))
            s.append(Math.max(n, 0)).append('/');
        return s.toString();
    }

    /** Why the extracted game in dir can't be used, or null when it is the
     *  USA disc. */
    static String gameProblem(File dir) {
        if (!isGameRoot(dir)) return "Its files are incomplete. Choose your ISO or RVZ again.";
        byte[] head = new byte[8];
        try (var in = new FileInputStream(new File(dir, "sys/boot.bin"))) {
            // Eight bytes are required although headerProblem reads only the first six.
            if (readFully(in, head) < 8) return
                "Its sys/boot.bin is too short, so the game can't be identified.";
        } catch (IOException e) {
            return "It has no sys/boot.bin, so the game can't be identified.";
        }
        return headerProblem(head);
    }

    static String headerProblem(byte[] head) {
        // The game code is the first six bytes as ASCII; head must hold at least six bytes.
        String code = new String(head, 0, 6, StandardCharsets.US_ASCII);
        if (!code.equals("RB4E08"))
            return "That is " + code.trim() + ", not Resident Evil 4 (RB4E08). This port runs only the USA disc.";
        return null;
    }

    /** Reads until the buffer is full or the stream has ended; returns the
     *  number of bytes read. */
    static int readFully(InputStream in, byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            // -1 ends the stream; 0 is treated as the end too, so a stream returning nothing can't
            // loop forever.
            if (r <= 0) break;
            n += r;
        }
        return n;
    }

    // --- Runtime install -----------------------------------------------
    //
    // The runtime asset folder is copied into runtime/ again whenever the
    // APK's version code or update time, kept in .apk-stamp, changes.

    static void prepareRuntime(Context context) throws IOException {
        File runtime = runtimeDir(context);
        File stamp = new File(runtime, ".apk-stamp");
        String apk = apkStamp(context);
        // readText gives "" for a missing stamp and apkStamp never returns "", so a fresh install
        // always extracts.
        if (apk.equals(readText(stamp))) return;

        // Keep the Vulkan pipeline cache across the re-extract.
        File cache = new File(runtime, "vk_pipeline_cache.bin");
        // The cache is parked outside runtime/ because deleteRecursively below empties that
        // folder; a leftover from an interrupted earlier run is deleted first so the rename can
        // succeed.
        File rescued = new File(context.getFilesDir(), "vk_pipeline_cache.keep");
        rescued.delete();
        boolean kept = cache.isFile() && cache.renameTo(rescued);

        deleteRecursively(runtime);
        // mkdirs returns false when the folder already exists, so only a path that is still not a
        // directory fails.
        if (!runtime.mkdirs() && !runtime.isDirectory())
            throw new IOException("cannot create " + runtime);
        // A cache that can't be moved back is dropped rather than left outside runtime/.
        if (kept && !rescued.renameTo(cache)) rescued.delete();
        copyAssetTree(context.getAssets(), "runtime", runtime);
        // The stamp is written only after every asset has been copied, so a copy that throws
        // leaves no stamp and the next start extracts again.
        writeText(stamp, apk);
    }

    private static String apkStamp(Context context) {
        try {
            var info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // lastUpdateTime changes on every install, so reinstalling the same version code also
            // re-extracts the runtime.
            return info.getLongVersionCode() + ":" + info.lastUpdateTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    private static void copyAssetTree(AssetManager assets, String path, File dest)
        throws IOException {
        String[] children = assets.list(path);
        // AssetManager.list gives no children for a file, so a path without children is copied as
        // one.
        if (children == null || children.length == 0) {
            // A file.
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
            return;
        }
        if (!dest.mkdirs() && !dest.isDirectory())
            throw new IOException("cannot create " + dest);
        for (String child : children)
            copyAssetTree(assets, path + "/" + child, new File(dest, child));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    }

    static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        // Children go first because File.delete fails on a directory that isn't empty; listFiles
        // is null for a plain file, which ends the recursion.
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }

    static String readText(File f) {
        if (!f.isFile()) return "";
        try (InputStream in = new FileInputStream(f)) {
            // at most the first 4 KiB
            byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    static void writeConfig(Context context, AppSettings s) throws IOException {
        File out = new File(dataDir(context), "Config.toml");
        // forward slashes only in the path
        String dvdRoot = gameDir(context).getAbsolutePath().replace('\\', '/');
        StringBuilder cfg = new StringBuilder();
        cfg.append(
            "# Written by the app before every start; change settings in the game menu.\n\n"
            + "[video]\n"
            // mode 4 is written as 0, the others are capped at 2
            + "aspect_mode = ").append(s.aspectMode() == AppSettings.ASPECT_4_3_FULL ? 0
                : Math.min(s.aspectMode(), 2))
          .append("\ngpu_compat = ").append(s.gpuCompat())
          .append("\nfsr = ").append(s.fsr())
          .append("\ntexture_filter = ").append(s.textureFilter())
          .append("\nresolution_multiplier = ")
            .append(String.format(java.util.Locale.ROOT, "%.2f", s.resolutionScale()))
          .append("\nframe_interpolation_fps = 0")
          .append("\ngraphics_api = \"auto\"")
          .append("\nskip_unready_pipelines = true")
          .append("\ndisable_copy_filter = true")
          .append("\nshow_fps = ").append(s.showFps())
          .append("\nspinning_coins = ").append(s.spinningCoins())
          .append("\ngx_thread = ").append(s.gxThread())
          .append("\nskip_boot = ").append(s.skipBoot())
          .append("\nwait_for_shaders = ").append(s.waitShaders())
          .append("\ndynamic_resolution = ").append(s.dynamicResolution())
          .append("\nthermal_control = ").append(s.thermalControl())
          .append("\nframeskip = ").append(s.frameskip())
          .append("\nframe_graph = ").append(s.frameGraph())
          .append("\noverlay_items = ").append(s.overlayFlags())
          .append("\nvsync = ").append(s.vsync())
          // dumps only while custom textures are on
          .append("\ntexture_replacements = ").append(s.customTextures())
          .append("\ntexture_dumps = ").append(s.customTextures() && s.dumpTextures())
          .append("\nhd_textures = ").append(s.hdTextures())
          .append("\nhd_cache_mb = ").append(s.hdCacheMb())
          .append("\ntexture_key_report = ").append(s.textureKeyReport())
          .append("\n");
        // Audio defaults are written only while the file has no [audio]
        // table; an existing one is carried over by keptSections.
        if (!hasTable(out, "audio"))
            cfg.append("\n[audio]\nvolume = 1.0\nmuted = false\nattenuate_music_when_media_plays = false\nmix_worker = true\n");
        cfg.append("\n[cheats]\nunlock_all = ").append(s.cheatUnlockAll())
          .append("\n\n[input]\ngamepad_map = \"").append(s.gamepadMap())
          .append("\"\n")
          .append("\n[network]\nenabled = false")
          .append("\n\n[discord]\nenabled = false")
          // single-quoted TOML literal string: no escapes are read in it
          .append("\n\n[paths]\ndvd_root = '").append(dvdRoot).append("'\n");
        // Carry over every table the app does not write itself.
        cfg.append(keptSections(out));
        writeReplacing(out, cfg.toString());
    }

    /** Writes to a .tmp file and renames it over `dest`; if that fails,
     *  deletes `dest` and renames again, and at last writes `dest`
     *  directly. */
    static void writeReplacing(File dest, String content) throws IOException {
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        writeText(tmp, content);
        // Renaming onto an existing file can fail; the second try removes dest first, leaving it
        // briefly absent, and the last resort writes dest in place.
        if (tmp.renameTo(dest)) return;
        dest.delete();
        if (tmp.renameTo(dest)) return;
        tmp.delete();
        writeText(dest, content);
    }

    /** True when a line of the file, trimmed, is exactly [table]; false
     *  when the file is missing or unreadable. */
    private static boolean hasTable(File file, String table) {
        if (!file.isFile()) return false;
        try {
            for (String l : java.nio.file.Files.readAllLines(
                    file.toPath(), StandardCharsets.UTF_8))
                if (l.trim().equals("[" + table + "]")) return true;
        } catch (IOException e) {
            Log.w("RE4", "could not read the old Config.toml", e);
            return false;
        }
        return false;
    }

    /** Tables the app writes itself; keptSections copies every other one
     *  verbatim. */
    private static final java.util.Set<String> APP_TABLES =
        new java.util.HashSet<>(Arrays.asList(
            "video", "cheats", "input", "network", "discord", "paths"));

    private static String keptSections(File file) {
        if (!file.isFile()) return "";
        StringBuilder kept = new StringBuilder();
        try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            boolean keep = false;
            for (String l; (l = in.readLine()) != null;) {
                String t = l.trim();
                if (t.startsWith("[") && t.endsWith("]")) {
                    // Tables not in APP_TABLES, [audio] among them, are copied through; keep is
                    // false until the first header, so lines above every header are dropped.
                    keep = !APP_TABLES.contains(t.substring(1, t.length() - 1).trim());
                    // A blank line separates each copied table from the text before it.
                    if (keep) kept.append('\n');
                }
                if (keep) kept.append(l).append('\n');
            }
        } catch (IOException e) {
            Log.w("RE4", "could not read the old Config.toml", e);
        }
        return kept.toString();
    }

    static void writeText(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

}
