package com.zalvenia.re4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Export, import and automatic copies of the in-game save, as one zip.
 */
final class SaveData {
    private static final String TAG = "RE4";

    /** Title data directories the save may live in. */
    private static final String TITLES[] = {
        "NAND/title/00010000/52423445/data",
        "NAND/title/00010000/52423450/data",
        "NAND/title/00010000/52423458/data",
        "NAND/title/00010000/5242344a/data",
    };

    /**
     * matches() needs the whole name, so only bh4_system and bh4_data plus exactly two digits
     * count; a name like bh4_data01.bak is not a game file.
     */
    private static final Pattern GAME_FILE = Pattern.compile("bh4_system|bh4_data[0-9]{2}");
    /** Largest file an import will read. */
    private static final long MAX_FILE = 8 * 1024 * 1024;
    /** Before-import backups to keep; older ones are deleted. */
    private static final int KEEP_BACKUPS = 5;
    /** The automatic copy under Saves/Auto. */
    private static final String AUTO_COPY = "latest.zip";
    private static final String BANNER = "banner.bin";

    static final int REQUEST_EXPORT = 21; // ACTION_CREATE_DOCUMENT
    static final int REQUEST_IMPORT = 22; // ACTION_OPEN_DOCUMENT

    /** Size of the encrypted header at the start of a Wii data.bin. */
    private static final int DATABIN_HEADER = 0xF0C0;
    /** AES-128 key for Wii SD data.bin. */
    private static final byte[] SD_KEY = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
    };
    /**
     * Used only for the data.bin header; each entry's data uses the IV stored in its own entry
     * header.
     */
    private static final byte[] SD_IV = {
        '!', 'g', 18, (byte) 0xe6, (byte) 0xaa, 31, 'h', (byte) 0x9f,
        (byte) 0x95, (byte) 0xc5, (byte) 0xa2, '#', '$', (byte) 0xdc,
        'j', (byte) 0x98,
    };

    private SaveData() {
    }

    private static boolean isGameFile(String name) {
        return GAME_FILE.matcher(name).matches();
    }

    /** Only save-shaped files. */
    private static File[] gameFiles(File dir) {
        // listFiles gives null for a missing or unreadable directory; the empty array makes that
        // an empty slot.
        File[] list = dir.listFiles(f -> f.isFile() && isGameFile(f.getName()));
        return list == null ? new File[0] : list;
    }

    /** A leftover banner.bin must not make an empty slot look used. */
    private static long newest(File dir) {
        // 0 means no game file; callers test for exactly 0.
        long t = 0;
        for (File f : gameFiles(dir))
            t = Math.max(t, f.lastModified());
        return t;
    }

    /**
     * The title directory holding the newest game file, looked for in the data directory and in
     * every folder under its Saves directory. Falls back to the first title in the data directory.
     */
    static File saveDir(Context context) {
        File root = AppFiles.dataDir(context);
        List<File> starts = new ArrayList<>();
        starts.add(root);
        // Null when there is no Saves folder, so only the data directory is searched.
        File[] made = new File(root, "Saves").listFiles(File::isDirectory);
        if (made != null)
            starts.addAll(Arrays.asList(made));

        // Returned when no title anywhere has a game file; it need not exist yet.
        File best = new File(root, TITLES[0]);
        long bestTime = 0;
        for (File start : starts)
            for (String title : TITLES) {
                File dir = new File(start, title);
                long t = newest(dir);
                // Strict > keeps the first match on a tie: the data directory before Saves
                // folders, and earlier TITLES first.
                if (t > bestTime) {
                    bestTime = t;
                    best = dir;
                }
            }
        return best;
    }

    static boolean hasSave(Context context) {
        return gameFiles(saveDir(context)).length > 0;
    }

    static long lastSaved(Context context) {
        return newest(saveDir(context));
    }

    /** Where before-import backups go: Saves/Auto in the home folder, else SaveBackups in the data directory. */
    static File backupDir(Context context) {
        File h = AppFiles.homeSub("Saves");
        return h != null ? new File(h, "Auto") : new File(AppFiles.dataDir(context), "SaveBackups");
    }

    // The Saves folder in the home folder, or null.
    static File savesDir() {
        return AppFiles.homeSub("Saves");
    }

    /**
     * Where the import browser opens: the Saves folder when it holds saves, else Downloads.
    */
    static File importStart() {
        File h = savesDir();
        // Null when there is no home folder or it cannot be listed; Downloads is used then.
        File[] have = h == null ? null : h.listFiles(f -> f.isFile() && isSaveFile(f));
        return have != null && have.length > 0 ? h : FileBrowser.downloads();
    }

    /** Zips, .bin files and bare game files. */
    static boolean isSaveFile(File f) {
        // Lower-cased for the extension test; game file names are already lower case, so they
        // still match.
        String name = f.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".zip") || name.endsWith(".bin") || isGameFile(name);
    }

    // -------------------------------------------------------------------------
    // Document picker entry points.
    // -------------------------------------------------------------------------

    static void startExport(Activity activity) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        // The stamp has minute resolution, so two exports in the same minute suggest the same
        // name.
        i.putExtra(Intent.EXTRA_TITLE, "re4-save-" + stamp() + ".zip");
        activity.startActivityForResult(i, REQUEST_EXPORT);
    }

    static void startImport(Activity activity) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra("android.content.extra.SHOW_ADVANCED", true);
        activity.startActivityForResult(i, REQUEST_IMPORT);
    }

    /** Handle picker results for export and import; false for any other request. */
    static boolean onResult(Activity activity, int request, int result, Intent data, Runnable onStart) {
        // Both codes return true even when the picker was cancelled, so the caller treats the
        // result as handled.
        if (request != REQUEST_EXPORT && request != REQUEST_IMPORT)
            return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null)
            run(activity, request == REQUEST_EXPORT, data.getData(), null, onStart, null);
        return true;
    }

    /** Backup straight into the given folder: no save dialog at all. */
    static void exportToFolder(Activity activity, File dir, Runnable after) {
        File out = new File(dir, "re4-save-" + stamp() + ".zip");
        // The path is passed so the result sheet can say where the zip went.
        run(activity, true, Uri.fromFile(out), out.getPath(), null, after);
    }

    /** Take a save straight from a known file. onImported fires once the import has finished or failed. */
    static void importFile(Activity activity, File file, Runnable onStart, Runnable onImported) {
        run(activity, false, Uri.fromFile(file), null, onStart, onImported);
    }

    // -------------------------------------------------------------------------
    // Undo the last import by importing its before-import backup again.
    // -------------------------------------------------------------------------

    static File latestBackup(Context context) {
        // Same prefix as backUpBeforeImport writes; latest.zip and other files in the folder are
        // never picked.
        File[] list = backupDir(context).listFiles((dir, name) -> name.startsWith("before-import-"));
        if (list == null || list.length == 0)
            return null;
        // Newest modification time first.
        Arrays.sort(list, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list[0];
    }

    static void undoLastImport(Activity activity, Runnable onStart, Runnable onImported) {
        File backup = latestBackup(activity);
        if (backup == null)
            return;

        // The import reads this copy, so the backup can be deleted before it runs. This name must
        // match the one run checks to word the result as a restore.
        File staged = new File(activity.getCacheDir(), "undo-import.zip");
        try (InputStream in = new FileInputStream(backup);
                OutputStream out = new FileOutputStream(staged)) {
            copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "undo import failed", e);
            return;
        }
        backup.delete();
        run(activity, false, Uri.fromFile(staged), null, onStart, onImported);
    }

    // -------------------------------------------------------------------------
    // Export and import run off the UI thread; the result is shown in a sheet. onStart runs on
    // the calling thread before an import starts.
    // -------------------------------------------------------------------------

    private static void run(Activity activity, boolean backup, Uri uri, String shownPath,
            Runnable onStart, Runnable onImported) {
        // Runs on the calling thread before the worker starts, and only for imports.
        if (!backup && onStart != null)
            onStart.run();
        new Thread(() -> {
            String error = null;
            try {
                if (backup)
                    export(activity, uri);
                else {
                    // Fixed pause before the import reads its source.
                    Thread.sleep(600);
                    importFrom(activity, uri);
                }
            } catch (Exception e) {
                Log.e(TAG, "save " + (backup ? "backup" : "import") + " failed", e);
                // Shown to the user as the sheet body; exceptions without a message fall back to
                // toString.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String result = error;
            // Undo stages this filename in cache. It is recognized by name, not by hidden state.
            boolean undone = !backup && "undo-import.zip".equals(uri.getLastPathSegment());
            activity.runOnUiThread(() -> {
                String title = result != null ? Tr.t(backup ? "Backup failed" : "Import failed")
                        : Tr.t(backup ? "Save backed up" : undone ? "Save restored" : "Save imported");
                String body;
                if (result != null)
                    body = result;
                else if (backup)
                    body = (shownPath != null ? Tr.t("Saved as ") + shownPath + ". " : "")
                            + Tr.t("Keep the .zip somewhere safe. Import it here to bring the save back.");
                else if (undone)
                    body = Tr.t("The save from before the last import is back. Start the game to play from it.");
                else
                    body = Tr.t("Start the game to play from the imported save. The save it replaced can be put back with Undo Last Import.");
                // Runs on the UI thread after success and failure alike, and after exports too,
                // where it carries exportToFolder's callback.
                if (onImported != null)
                    onImported.run();
                new Sheet(activity, title, body).action(Tr.t("OK"), null, true, false, null).show();
            });
        }, "save-data").start();
    }

    // -------------------------------------------------------------------------
    // The bytes
    // -------------------------------------------------------------------------

    private static void export(Context context, Uri uri) throws IOException {
        File dir = saveDir(context);
        // Checked before opening the output, so exportToFolder creates no file when there is no
        // save.
        if (gameFiles(dir).length == 0)
            throw new IOException(Tr.t("There is no save yet."));

        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null)
                throw new IOException("cannot write " + uri);
            zipSave(dir, out);
        }
    }

    /** The automatic copy. null when there is no home folder. */
    static File autoCopy() {
        File h = AppFiles.homeSub("Saves");
        return h == null ? null : new File(new File(h, "Auto"), AUTO_COPY);
    }

    /** Mirror the current save to the automatic copy. Skips a save that has not changed since the last copy. */
    static void autoBackup(Context context) {
        try {
            File out = autoCopy();
            if (out == null)
                return;
            File dir = saveDir(context);
            long newest = newest(dir);
            // No save, or a copy at least as new as the newest game file, means nothing to do; a
            // banner change alone never triggers a copy.
            if (newest == 0 || (out.isFile() && out.lastModified() >= newest))
                return;
            File parent = out.getParentFile();
            if (parent == null || !(parent.isDirectory() || parent.mkdirs()))
                return;
            // The zip goes to a temporary file first, so a failed write never replaces the last
            // good copy.
            File tmp = new File(parent, AUTO_COPY + ".tmp");
            try (OutputStream os = new FileOutputStream(tmp)) {
                zipSave(dir, os);
            }
            // If rename does not overwrite the target, it is deleted and the rename tried once
            // more.
            if (!tmp.renameTo(out)) {
                out.delete();
                if (!tmp.renameTo(out))
                    throw new IOException("cannot replace " + out);
            }
        } catch (Exception e) {
            Log.w(TAG, "automatic save copy failed", e);
        }
    }

    /**
     * Import the automatic copy when there is no save. True when it was restored.
     */
    static boolean autoRestore(Context context) {
        try {
            // Only when no game file is found in any title directory, so an existing save is never
            // overwritten.
            if (hasSave(context))
                return false;
            File in = autoCopy();
            if (in == null || !in.isFile())
                return false;
            importFrom(context, Uri.fromFile(in));
            Log.i(TAG, "save restored from " + in);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "automatic save restore failed", e);
            return false;
        }
    }

    /** What export writes and import reads: every game file and banner.bin when present, stored flat. */
    private static void zipSave(File dir, OutputStream os) throws IOException {
        // Entries are named by bare file name, the same form import reduces entry names to.
        List<File> files = new ArrayList<>(Arrays.asList(gameFiles(dir)));
        File banner = new File(dir, BANNER);
        if (banner.isFile())
            files.add(banner);
        try (ZipOutputStream zip = new ZipOutputStream(os)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Import a zip, a Wii data.bin or a bare game file into the save directory, backing up the
     * save it replaces.
     */
    private static void importFrom(Context context, Uri uri) throws IOException {
        // TreeMap writes game files in name order; a later entry with the same name replaces an
        // earlier one.
        Map<String, byte[]> game = new TreeMap<>();
        byte[] banner = null;
        try (InputStream raw = context.getContentResolver().openInputStream(uri)) {
            if (raw == null)
                throw new IOException("cannot read " + uri);
            // A zip starts with the local file header magic; anything else is a bare file.
            byte[] magic = new byte[4];
            BufferedInputStream in = new BufferedInputStream(raw);
            // The mark covers the 4 magic bytes read before the reset.
            in.mark(8);
            // Input shorter than 4 bytes is treated as a bare file.
            boolean zip = in.read(magic) == 4
                    && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
            in.reset();
            if (zip) {
                try (ZipInputStream zin = new ZipInputStream(in)) {
                    for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                        // Folders inside the zip are stripped, so every entry lands directly in
                        // the save directory.
                        String name = new File(entry.getName()).getName();
                        if (entry.isDirectory())
                            continue;
                        else if (isGameFile(name))
                            game.put(name, readAll(zin));
                        else if (name.equals(BANNER))
                            banner = readAll(zin);
                        else if (name.equalsIgnoreCase("data.bin"))
                            banner = fromWiiDataBin(readAll(zin), game, banner);
                    }
                }
            } else {
                byte[] bytes = readAll(in);
                String name = uri.getLastPathSegment();
                name = name != null ? new File(name).getName() : "";
                // A data.bin is recognised by its contents, whatever the file is called.
                if (isWiiDataBin(bytes))
                    banner = fromWiiDataBin(bytes, game, null);
                else if (isGameFile(name))
                    game.put(name, bytes);
            }
        }
        if (game.isEmpty())
            throw new IOException(Tr.t("No Resident Evil 4 save in this file: pick a backup made here."));
        // Every game file must be at least 1024 bytes; checked before anything on disk changes.
        for (byte[] bytes : game.values())
            if (bytes.length < 1024)
                throw new IOException(Tr.t("This is not a Resident Evil 4 save."));

        File dir = saveDir(context);
        // Keep the save being replaced when there is one.
        File[] current = gameFiles(dir);
        // A failed backup throws here, before any file in the save directory is written.
        if (current.length > 0)
            backUpBeforeImport(context, dir);

        if (!(dir.isDirectory() || dir.mkdirs()))
            throw new IOException("cannot create " + dir);
        // Game files first, banner last.
        for (Map.Entry<String, byte[]> file : game.entrySet())
            write(new File(dir, file.getKey()), file.getValue());
        if (banner != null)
            write(new File(dir, BANNER), banner);

        // Game files the import does not have must not live on beside it.
        for (File f : current)
            if (!game.containsKey(f.getName()))
                f.delete();
    }

    // -------------------------------------------------------------------------
    // Wii data.bin: an encrypted header of DATABIN_HEADER bytes holding the banner, then a backup
    // header with the file count, then per entry a 0x80 byte header (magic, length, type at +10,
    // name from +11, IV at +0x50) followed, for files, by the AES-CBC encrypted data padded to
    // 64 bytes.
    // -------------------------------------------------------------------------

    private static boolean isWiiDataBin(byte[] d) {
        // Requires more than 0xF0C0 + 0x100 = 61,888 bytes and a fixed value just after the
        // header.
        return d.length > DATABIN_HEADER + 0x100 && be32(d, DATABIN_HEADER + 4) == 0x426B0001;
    }

    /** Read the game files into {@code game}; return the decoded banner when the header carries one. */
    private static byte[] fromWiiDataBin(byte[] d, Map<String, byte[]> game, byte[] banner)
            throws IOException {
        if (!isWiiDataBin(d))
            throw new IOException(Tr.t("This is not a Resident Evil 4 save."));
        byte[] dec = aes(d, 0, DATABIN_HEADER, SD_IV);
        // Fixed values at offsets 0 and 4 of the decrypted header; any other content is rejected.
        if (be32(dec, 0) != 0x010000 || (be32(dec, 4) >>> 8) != 0x524234)
            throw new IOException(Tr.t("This is not a Resident Evil 4 save."));
        int bn = be32(dec, 8);
        // Bounded so 0x20 + 0xF0A0 = 0xF0C0 never reads past the decrypted header.
        if (bn > 0 && bn <= 0xF0A0)
            banner = Arrays.copyOfRange(dec, 0x20, 0x20 + bn);

        // The count is read from the unencrypted part after the header.
        int count = be32(d, DATABIN_HEADER + 0xC);
        int p = DATABIN_HEADER + 0x80;
        // Stops at the count, at a header that would run past the end, or at a wrong per-entry
        // magic.
        for (int i = 0; i < count && p + 0x80 <= d.length && be32(d, p) == 0x03ADF17E; i++) {
            int len = be32(d, p + 4);
            boolean isFile = d[p + 10] == 1;
            int nl = 0;
            // The name is NUL-terminated and at most 0x50 - 11 = 69 bytes.
            while (p + 11 + nl < p + 0x50 && d[p + 11 + nl] != 0)
                nl++;
            String name = new String(d, p + 11, nl, StandardCharsets.US_ASCII);
            byte[] iv = Arrays.copyOfRange(d, p + 0x50, p + 0x60);
            p += 0x80;
            // Only files carry data after their header.
            if (!isFile)
                continue;
            // Rounds up to 64: len 1000 gives 1024, len 64 stays 64; both are whole AES blocks.
            int jump = (len + 63) & ~63;
            // A bad length ends the walk; files already read are kept.
            if (len < 0 || p + jump > d.length)
                break;
            if (isGameFile(name))
                game.put(name, Arrays.copyOf(aes(d, p, jump, iv), len));
            p += jump;
        }
        return banner;
    }

    private static byte[] aes(byte[] d, int off, int len, byte[] iv) throws IOException {
        try {
            // NoPadding because callers pass whole blocks; any other length fails and becomes an
            // IOException.
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SD_KEY, "AES"), new IvParameterSpec(iv));
            return c.doFinal(d, off, len);
        } catch (GeneralSecurityException e) {
            throw new IOException("data.bin: " + e.getMessage());
        }
    }

    /**
     * Big-endian; needs p + 3 inside the array.
     */
    private static int be32(byte[] d, int p) {
        return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }

    private static void backUpBeforeImport(Context context, File dir) throws IOException {
        File out = backupDir(context);
        if (!(out.isDirectory() || out.mkdirs()))
            throw new IOException("cannot create " + out);

        // A second import in the same minute writes over the same backup file.
        try (OutputStream os = new FileOutputStream(new File(out, "before-import-" + stamp() + ".zip"))) {
            zipSave(dir, os);
        }

        File[] shots = out.listFiles((d, n) -> n.startsWith("before-import-"));
        // Counted after writing, so the new backup is among those kept.
        if (shots == null || shots.length <= KEEP_BACKUPS)
            return;
        // Oldest first, then drop all but the newest KEEP_BACKUPS.
        Arrays.sort(shots, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // With 7 backups and KEEP_BACKUPS 5, the 2 oldest are deleted.
        for (int i = 0; i < shots.length - KEEP_BACKUPS; i++)
            shots[i].delete();
    }

    /** Write through a synced temporary file, then rename it over the target. */
    private static void write(File file, byte[] data) throws IOException {
        // The temporary file sits beside the target so the rename stays in one directory.
        File tmp = new File(file.getPath() + ".import.tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(data);
            // Synced before the rename so the renamed file already has its data on disk.
            os.getFD().sync();
        }
        // When the rename fails the target still holds its old contents.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot replace " + file);
        }
    }

    /** Read the whole stream, refusing anything over MAX_FILE. */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (long total = 0; ; ) {
            int got = in.read(buf);
            if (got <= 0)
                return out.toByteArray();
            total += got;
            // Checked before appending, so no more than MAX_FILE bytes are ever buffered.
            if (total > MAX_FILE)
                throw new IOException(Tr.t("This file is too large to be a save."));
            out.write(buf, 0, got);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int got; (got = in.read(buf)) > 0; )
            out.write(buf, 0, got);
    }

    private static String stamp() {
        // Locale.ROOT keeps the digits ASCII on any device locale; the time is local.
        return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date());
    }
}
