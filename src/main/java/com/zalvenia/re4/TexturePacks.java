package com.zalvenia.re4;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Texture replacement packs.
 *
 * <p>Each subfolder of the texture directory (except hidden ones and "Dump") is a pack,
 * plus any loose textures sitting in the root (shown as a pack called "*"). Only names
 * matching {@code tex1_WxH_(m_)?(hash)[_(hash2)]_Format.(png|dds)} count as textures.
 */
final class TexturePacks {

    private TexturePacks() {}

    /** Pack name for the loose textures in the root folder. */
    static final String LOOSE = "*";

    /**
     * Case-insensitive and whole-name. Each hash is 1 to 16 hex digits or a literal "$", the
     * second hash is optional, and the format is plain digits. For example,
     * "tex1_64x64_m_1a2b_3c4d_5.PNG" matches.
     */
    private static final Pattern NAME = Pattern.compile(
            "(?i)tex1_\\d+x\\d+_(m_)?([0-9a-f]{1,16}|\\$)(_([0-9a-f]{1,16}|\\$))?_\\d+\\.(png|dds)");

    static boolean isTextureName(String name) {
        return NAME.matcher(name).matches();
    }

    /**
     * Checks the extension only, ignoring case. The file's contents are not looked at.
     */
    private static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".dds");
    }

    static final class Pack {
        final String name;
        boolean on;

        Pack(String name, boolean on) {
            this.name = name;
            this.on = on;
        }
    }

    /**
     * Hidden folders and "Dump" (in any letter case) are never offered as packs.
     */
    private static boolean isPackFolder(File f) {
        return f.isDirectory() && !f.getName().startsWith(".") && !f.getName().equalsIgnoreCase("Dump");
    }

    /**
     * Lists the available packs (folders, plus "*" when loose textures exist in the root)
     * and merges them with the saved enable state. New packs default off.
     */
    static List<Pack> load(AppSettings settings, File textureDir) {
        List<String> found = new ArrayList<>();
        boolean loose = false;
        File[] entries = textureDir == null ? null : textureDir.listFiles();
        if (entries != null) {
            // Sorting only affects the order of packs that are not saved yet. Saved packs keep
            // their saved order below.
            Arrays.sort(entries);
            for (File f : entries) {
                if (isPackFolder(f)) {
                    found.add(f.getName());
                } else if (f.isFile() && isImage(f.getName())) {
                    loose = true;
                }
            }
        }
        // "*" appears once any .png or .dds file sits in the root, even one not named like a
        // texture. It is placed after the new folders.
        if (loose) found.add(LOOSE);

        List<Pack> result = new ArrayList<>();
        for (String line : settings.texturePacks().split("\n")) {
            // Saved lines have the form "1|name" or "0|name". Anything other than '1' at the front
            // means off, and shorter or malformed lines are skipped.
            if (line.length() < 3 || line.charAt(1) != '|') continue;
            String name = line.substring(2);
            // Saved names no longer on disk are dropped. A name saved twice only counts once,
            // because the second remove() finds nothing.
            if (found.remove(name)) result.add(new Pack(name, line.charAt(0) == '1'));
        }
        // Whatever is left on disk was not saved yet: new packs start disabled.
        for (String name : found) result.add(new Pack(name, false));
        return result;
    }

    static void save(AppSettings settings, List<Pack> packs) {
        StringBuilder sb = new StringBuilder();
        // Uses the same "flag|name" lines that load() parses. The list order is stored, and
        // overridden() treats earlier packs as winning.
        for (Pack p : packs) sb.append(p.on ? '1' : '0').append('|').append(p.name).append('\n');
        settings.setTexturePacks(sb.toString());
    }

    /** One line per enabled pack: its absolute path, or "*" for the loose textures. */
    static String envValue(List<Pack> packs, File textureDir) {
        StringBuilder sb = new StringBuilder();
        for (Pack p : packs) {
            if (!p.on) continue;
            // The loose textures are passed as the literal "*", not as the root path.
            String path = p.name.equals(LOOSE) ? LOOSE : new File(textureDir, p.name).getAbsolutePath();
            sb.append(path).append('\n');
        }
        return sb.toString();
    }

    // ---- counting ----

    /**
     * One pack's content. {@code seen} counts its keys that also occur under
     * {@code Dump}; it stays -1 when the dump holds no textures.
     */
    static final class Info {
        /**
         * seen starts at -1 so "no dump" can be told apart from "none seen".
         */
        int valid, renamed, dds, bad, unreadable, duplicates, seen = -1;
        long bytes;
        String badSample, unreadableSample;
        final Set<String> keys = new HashSet<>();
    }

    /** Archive files (.zip, .rar, .7z) lying in the texture root. */
    private static volatile List<String> archives = new ArrayList<>();

    /** Keys of the textures found under Dump. */
    private static volatile Set<String> dumpKeys = new HashSet<>();

    // Scan results per pack name; cleared by recount().
    private static final Map<String, Info> infos = new ConcurrentHashMap<>();
    /**
     * Allows at most one worker at a time. It is cleared only on the UI thread once the worker is
     * done.
     */
    private static volatile boolean counting;
    private static volatile boolean rootScanned;
    /** Raised by recount(), so a worker that started before it publishes nothing. */
    private static volatile int generation;

    static Info info(String pack) {
        return infos.get(pack);
    }

    /** Valid-file count only; -1 until the pack has been scanned. */
    static int count(String pack) {
        Info i = infos.get(pack);
        return i == null ? -1 : i.valid;
    }

    static List<String> archives() {
        return archives;
    }

    static void recount() {
        generation++;
        infos.clear();
        // Forces the archive list and Dump keys to be rebuilt on the next countMissing().
        rootScanned = false;
    }

    // ---- which pack actually runs ----

    /**
     * Returns, for each enabled pack that has been scanned, how many of its keys are
     * already provided by an enabled pack listed before it.
     */
    static Map<String, Integer> overridden(List<Pack> packs) {
        Map<String, Integer> result = new HashMap<>();
        Set<String> taken = new HashSet<>();
        for (Pack p : packs) {
            if (!p.on) continue;
            Info info = infos.get(p.name);
            if (info == null) continue;
            int lost = 0;
            // add() fails when an earlier enabled pack already took the key. For example, A has
            // {x,y} and B has {y,z}, so B reports 1. Unscanned packs claim no keys.
            for (String k : info.keys) if (!taken.add(k)) lost++;
            result.put(p.name, lost);
        }
        return result;
    }

    /**
     * Scans the packs not counted yet on a worker thread, then runs {@code onDone} on the
     * UI thread unless the activity is finishing.
     */
    static void countMissing(Activity ui, File textureDir, List<Pack> packs,
            Runnable onDone) {
        // While a scan is running, or when there is no directory, onDone is not called.
        if (counting || textureDir == null) return;
        List<String> todo = new ArrayList<>();
        // The work list is fixed here. Packs added later wait for the next call.
        for (Pack p : packs) if (!infos.containsKey(p.name)) todo.add(p.name);
        // Nothing to do only when the root was already scanned too.
        if (todo.isEmpty() && rootScanned) return;
        counting = true;
        final int started = generation;
        new Thread(() -> {
            if (!rootScanned) {
                List<String> found = new ArrayList<>();
                File[] root = textureDir.listFiles();
                if (root != null) {
                    for (File f : root) {
                        String n = f.getName().toLowerCase(Locale.ROOT);
                        if (f.isFile() && (n.endsWith(".zip") || n.endsWith(".rar") || n.endsWith(".7z")))
                            found.add(f.getName());
                    }
                }
                HashSet<String> dump = new HashSet<>();
                // Walks every subfolder of Dump, keeping only texture-named files.
                collectKeys(new File(textureDir, "Dump"), dump);
                // Whole new collections are assigned, so readers never see a half-filled one.
                if (started == generation) {
                    archives = found;
                    dumpKeys = dump;
                    rootScanned = true;
                }
            }
            for (String name : todo) {
                Info info = new Info();
                // "*" is not recursive, so pack folders in the root are not counted twice.
                if (name.equals(LOOSE)) scan(textureDir, false, info);
                else scan(new File(textureDir, name), true, info);
                // seen stays -1 when the dump holds no textures.
                if (!dumpKeys.isEmpty()) {
                    info.seen = 0;
                    for (String k : info.keys) if (dumpKeys.contains(k)) info.seen++;
                }
                // Each result is published as soon as it is ready, so count() can change before
                // onDone runs.
                if (started == generation) infos.put(name, info);
            }
            ui.runOnUiThread(() -> {
                // Reset even if the activity is finishing, so a later call can start again.
                counting = false;
                if (!ui.isFinishing()) onDone.run();
            });
        }, "texture-pack-count").start();
    }

    /** Name minus its extension, lower-cased. */
    private static String key(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last extension is removed. For example, "tex1_8x8_AB_0.png" becomes
        // "tex1_8x8_ab_0", the same key as a .dds of that name.
        return (dot >= 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
    }

    private static void collectKeys(File dir, Set<String> out) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            if (f.isDirectory()) collectKeys(f, out);
            else if (isTextureName(f.getName())) out.add(key(f.getName()));
        }
    }

    private static final int PNG = 0, DDS = 1, OTHER = 2;

    /** Reads only the four magic bytes. */
    private static int kind(File f) {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(f)) {
            // Files shorter than four bytes, and open or read errors, count as neither PNG nor
            // DDS.
            if (in.read(head) != 4) return OTHER;
        } catch (IOException e) {
            return OTHER;
        }
        // Masked because Java bytes are signed, and 0x89 would never compare equal otherwise.
        int b0 = head[0] & 0xFF;
        if (b0 == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') return PNG;
        // The DDS magic includes a trailing space.
        if (head[0] == 'D' && head[1] == 'D' && head[2] == 'S' && head[3] == ' ') return DDS;
        return OTHER;
    }

    static final class Used {
        int ok, failed;
        String failedSample;
    }

    /**
     * Reads Loaded.txt from the given directory. Each distinct line holding a tab counts
     * as ok (starts with "ok") or failed, bucketed by the first path segment after the
     * tab ("*" when there is none).
     */
    static Map<String, Used> used(File filesRoot) {
        Map<String, Used> result = new HashMap<>();
        if (filesRoot == null) return result;
        Set<String> seen = new HashSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(filesRoot, "Loaded.txt")), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Identical lines are counted once. Lines without a tab are ignored.
                if (tab < 0 || !seen.add(line)) continue;
                String path = line.substring(tab + 1).replace('\\', '/');
                int cut = path.indexOf('/');
                // For example, "ok\tPackA\sub\x.png" is an ok for "PackA", while a line with no
                // folder after the tab goes to "*".
                String bucket = cut < 0 ? LOOSE : path.substring(0, cut);
                Used u = result.computeIfAbsent(bucket, it -> new Used());
                if (line.startsWith("ok")) u.ok++;
                else {
                    u.failed++;
                    // Keeps only the file name of the first failure in each bucket.
                    if (u.failedSample == null) u.failedSample = path.substring(path.lastIndexOf('/') + 1);
                }
            }
        } catch (IOException ignored) {
            // Missing or unreadable log: report what was read so far.
        }
        return result;
    }

    private static void scan(File dir, boolean recurse, Info info) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            String name = f.getName();
            if (f.isDirectory()) {
                // Hidden subfolders are skipped only while recursing.
                if (recurse && !name.startsWith(".")) scan(f, true, info);
            } else if (isTextureName(name)) {
                int type = kind(f);
                // Unreadable files add no key, bytes or valid count.
                if (type == OTHER) {
                    // Named like a texture, but neither PNG nor DDS inside.
                    info.unreadable++;
                    if (info.unreadableSample == null) info.unreadableSample = name;
                    continue;
                }
                info.valid++;
                info.bytes += f.length();
                if (type == DDS) info.dds++;
                else if (name.toLowerCase(Locale.ROOT).endsWith(".dds")) info.renamed++;
                // A second file with the same key (for example, .png and .dds of one texture)
                // still adds to valid and bytes.
                if (!info.keys.add(key(name))) info.duplicates++;
            } else if (isImage(name)) {
                // Mip-level images are not counted as misnamed.
                if (name.toLowerCase(Locale.ROOT).contains("_mip")) continue;
                info.bad++;
                if (info.badSample == null) info.badSample = name;
            }
        }
    }

}
