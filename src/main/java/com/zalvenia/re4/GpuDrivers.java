package com.zalvenia.re4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Custom GPU drivers. Each one is a folder of its own under files/gpu_drivers/, holding the
 *  driver library, its meta.json and optionally a caps.txt. */
final class GpuDrivers {

    private GpuDrivers() {
    }

    /** Root of the installed drivers. */
    static File root(Context c) {
        return new File(c.getFilesDir(), "gpu_drivers");
    }

    private static File marker(Context c) {
        return new File(root(c), "trying");
    }

    private static File failedFile(Context c) {
        return new File(root(c), "trying.failed");
    }

    private static File rendererMarker(Context c) {
        return new File(c.getFilesDir(), "renderer_trying");
    }

    private static final String TAG = "GpuDrivers";

    /** Marker left behind when the GPU stopped responding during the last session. */
    static File gpuLostFile(Context c) {
        return new File(c.getFilesDir(), "gpu_lost");
    }

    /** If the last session lost the GPU, lowers the resolution scale one step (not below 0.5)
     *  and returns the message for the player. Null when nothing was recorded. */
    static String checkGpuLost(Context c, AppSettings s) {
        File f = gpuLostFile(c);
        if (!f.isFile()) return null;
        // The marker is deleted first, so the message and the lowering happen once per lost GPU
        // even if the rest fails.
        f.delete();
        float cur = s.resolutionScale();
        float floor = 0.5f;
        float next = cur;
        // Keeps the last entry of RESOLUTION_SCALES, in its own order, that is at least 0.5 and
        // more than 0.01 below the current scale. The 0.01 margin absorbs float rounding. With
        // steps 0.5, 0.75 and 1.0 and a scale of 1.0, the result is 0.75.
        for (float step : AppSettings.RESOLUTION_SCALES)
            if (step >= floor && step < cur - 0.01f) next = step;
        // Dynamic resolution is switched on even when no lower step is left.
        s.setDynamicResolution(true);
        if (next >= cur - 0.01f) // no lower step left
            return Tr.t("The GPU stopped responding and the game closed. A lower Render Resolution or Renderer may help.");
        s.setResolutionScale(next);
        // A whole scale prints without decimals: 1.0 gives "1x" and 0.75 gives "0.75x".
        return Tr.t("The GPU stopped responding and the game closed. Render Resolution lowered to ")
                + (next == (int) next ? String.valueOf((int) next) : String.valueOf(next)) + "x.";
    }

    static boolean supported() {
        // Only devices that list arm64-v8a among their 64-bit ABIs count.
        for (String abi : android.os.Build.SUPPORTED_64_BIT_ABIS)
            if ("arm64-v8a".equals(abi)) return true;
        return false;
    }

    /** A GPU driver installed on the phone. */
    static final class Driver {
        final String id;          // folder name
        final String name;
        final String description;
        final String author;
        final String version;
        final String library;     // file name inside the folder
        final File dir;

        Driver(String id, String name, String description, String author, String version,
                        String library, File dir) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.author = author;
            this.version = version;
            this.library = library;
            this.dir = dir;
        }

        File lib() {
            return new File(dir, library);
        }

        String label() {
            return version.isEmpty() ? name : name + " " + version;
        }
    }

    /** Installed drivers, sorted by folder. */
    static List<Driver> installed(Context c) {
        List<Driver> out = new ArrayList<>();
        // A missing or unreadable root gives an empty list.
        File[] dirs = root(c).listFiles(File::isDirectory);
        if (dirs == null) return out;
        // Files sort by path, so the drivers come out in folder-name order.
        Arrays.sort(dirs);
        for (File d : dirs) {
            Driver drv = read(d);
            if (drv != null) out.add(drv);
        }
        return out;
    }

    /** The installed driver behind this id, or null if it is gone. */
    static Driver find(Context c, String id) {
        if (id == null || id.isEmpty()) return null;
        Driver drv = read(new File(root(c), id));
        // read takes the id from the folder's own name. An id with a path separator, such as
        // "a/b", reads back as "b" and is rejected.
        return drv != null && drv.id.equals(id) ? drv : null;
    }

    /**
     * This allows 256 MiB (268,435,456 bytes) per zip entry.
     */
    private static final long MAX_ZIP_ENTRY = 256L << 20;

    /** @return null when it is not a driver folder. */
    private static Driver read(File dir) {
        try {
            JSONObject m = new JSONObject(new String(
                    readAll(new FileInputStream(new File(dir, "meta.json"))),
                    StandardCharsets.UTF_8));
            String lib = m.optString("libraryName", "");
            // A folder counts only when meta.json names a library file that exists beside it. Any
            // read or JSON error also gives null.
            if (lib.isEmpty() || !new File(dir, lib).isFile()) return null;
            return new Driver(dir.getName(), m.optString("name", dir.getName()),
                    m.optString("description", ""), m.optString("author", ""),
                    m.optString("driverVersion", ""), lib, dir);
        } catch (Exception e) {
            return null;
        }
    }

    /** Installs one driver .zip. Validates fully before anything is unpacked: if it is not a
     *  GPU driver the phone's files are untouched and the reason is thrown. */
    static Driver install(Context c, File zip) throws IOException {
        // The whole zip is held in memory until validation passes.
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Paths inside the zip are flattened to base names. When two entries share a name,
                // only the last one read is kept.
                String n = new File(e.getName()).getName(); // kept by file name only
                if (n.isEmpty() || n.startsWith(".")) continue;
                entries.put(n, readLimited(zin));
            }
        } catch (IOException notZip) {
            // Any read failure in the loop, including an entry over MAX_ZIP_ENTRY, is reported as
            // an unreadable zip.
            throw new IOException(Tr.t("It is not a .zip file that can be read."));
        }
        byte[] meta = entries.get("meta.json");
        if (meta == null)
            throw new IOException(Tr.t("It has no meta.json, so it is not a driver pack (like the Turnip .zip files made for Dolphin or Yuzu)."));
        JSONObject m;
        try {
            m = new JSONObject(new String(meta, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(Tr.t("Its meta.json cannot be read."));
        }
        String lib = m.optString("libraryName", "");
        if (lib.isEmpty() || !entries.containsKey(lib))
            throw new IOException(Tr.t("The driver library its meta.json names is not in the .zip."));
        int minApi = m.optInt("minApi", 0);
        if (minApi > android.os.Build.VERSION.SDK_INT)
            throw new IOException(Tr.t("It needs a newer Android (API ") + minApi + ").");

        // The folder name is built from name and driverVersion: "Mesa Turnip!" with "1.0" gives
        // "mesa_turnip_-1.0". An empty version leaves a trailing "-".
        String name = (m.optString("name", lib) + "-" + m.optString("driverVersion", ""))
                .toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        if (name.length() > 64) name = name.substring(0, 64);
        // "trying" is the driver marker file in the same root. Names starting with "." are kept
        // for hidden entries such as the staging folder.
        if (name.isEmpty() || name.startsWith(".") || name.equals("trying")) name = "driver";

        File root = root(c);
        File target = new File(root, name);
        // Unpack beside it, then one rename: a failed install never leaves a half-driver behind.
        File stage = new File(root, ".installing");
        // A stage left over from an earlier failed install is cleared first.
        AppFiles.deleteRecursively(stage);
        if (!stage.mkdirs())
            throw new IOException(Tr.t("Could not make its folder."));
        for (Map.Entry<String, byte[]> en : entries.entrySet())
            try (FileOutputStream out = new FileOutputStream(new File(stage, en.getKey()))) {
                out.write(en.getValue());
            }
        // Installing a name that already exists replaces that driver.
        AppFiles.deleteRecursively(target);
        if (!stage.renameTo(target))
            throw new IOException(Tr.t("Could not make its folder."));
        // Reading back checks the unpacked folder the same way installed() will.
        Driver d = read(target);
        if (d == null)
            throw new IOException(Tr.t("Its files could not be read back."));
        return d;
    }

    static void remove(Context c, Driver d) {
        // The setting that points to this driver is cleared by applyToGame on the next start, when
        // find returns null.
        AppFiles.deleteRecursively(d.dir);
    }

    /** Looks at the markers the last game start left behind. A renderer that closed the game
     *  while starting goes back to Auto, a GPU driver that did is turned off. Returns the
     *  message for the player, or null when nothing went wrong. */
    static String checkLastStart(Context c, AppSettings s) {
        String renderer = null;
        if (rendererMarker(c).isFile()) {
            rendererMarker(c).delete();
            // Auto is renderer 0. If the renderer is already Auto, only the marker is removed.
            if (s.renderer() != 0) {
                renderer = Tr.t("Renderer ") + AppSettings.rendererName(s.renderer())
                        + Tr.t(" closed the game while it was starting, so it is back to Auto.");
                s.setRenderer(0);
            }
        }
        String driver = checkDriverLastStart(c, s);
        if (renderer == null) return driver;
        // When both messages exist they are joined one per line, renderer first.
        return driver != null ? renderer + "\n" + driver : renderer;
    }

    private static String checkDriverLastStart(Context c, AppSettings s) {
        String why = null;
        File failed = failedFile(c);
        // A written reason takes precedence over a surviving marker. If the reason cannot be read
        // it stays empty, but the driver is still turned off.
        if (failed.isFile()) {
            // The reason the last start failed was written down.
            why = "";
            try {
                why = new String(readAll(new FileInputStream(failed)), StandardCharsets.UTF_8).trim();
            } catch (IOException ignored) {
            }
            failed.delete();
        } else if (marker(c).isFile()) {
            // The marker survived: the game closed during startup.
            why = Tr.t("the game closed while it was starting with this driver");
        }
        // The start marker is always removed, so one failed start is reported once.
        marker(c).delete();
        // With no driver chosen, nothing is turned off and no message is given.
        if (why == null || s.gpuDriver().isEmpty()) return null;
        Driver d = find(c, s.gpuDriver());
        s.setGpuDriver("");
        return (d != null ? d.label() : Tr.t("The GPU driver")) + Tr.t(" was turned off, back to the system driver: ") + why;
    }

    /** The game ended normally: clear the start markers. */
    static void endedOnPurpose(Context c) {
        marker(c).delete();
        // trying.failed is not cleared here; checkDriverLastStart deals with it.
        rendererMarker(c).delete();
    }

    /** Whether renderer 4 can be used on this Android version and GPU. */
    static boolean renderer10Usable(AppSettings s) {
        if (android.os.Build.VERSION.SDK_INT < 30) return false;
        String gpu = s.gpuName();
        return !DeviceProfile.powerVr(gpu) && !DeviceProfile.oldAdreno5(gpu);
    }

    /** The chosen renderer; the debug.re4.renderer property overrides the setting. */
    static int renderer(AppSettings s) {
        try {
            // A value that does not parse as an integer falls back to the saved setting.
            return Integer.parseInt(Updater.debugProperty("debug.re4.renderer", ""));
        } catch (NumberFormatException e) {
            return s.renderer();
        }
    }

    /** The key=value lines of an installed driver's caps.txt; empty when it cannot be read. */
    static Map<String, String> caps(Driver d) {
        Map<String, String> out = new HashMap<>();
        try {
            for (String line : new String(readAll(new FileInputStream(new File(d.dir, "caps.txt"))),
                    StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                // Lines without '=', or starting with it, are skipped. Values are trimmed but keys
                // are not, and a later duplicate key wins.
                if (eq > 0) out.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /** The "ok" result of key when present, else the 0/1 value of the legacy key, else ifAbsent. */
    private static boolean runs(Map<String, String> caps, String key, String legacy, boolean ifAbsent) {
        String v = caps.get(key);
        // The new key decides whenever it is present, even if the legacy key disagrees. Only
        // exactly "ok" or "1" count as running.
        if (v != null) return v.equals("ok");
        v = caps.get(legacy);
        return v != null ? v.equals("1") : ifAbsent;
    }

    /** Whether the renderer runs with the chosen GPU driver, judged by the driver's caps. */
    static boolean rendererRuns(Context c, AppSettings s, int renderer) {
        // Renderer 4 also needs API 30 or higher, a suitable GPU and libmain10, with or without a
        // custom driver.
        if (renderer == 4
                && (!renderer10Usable(s) || !hasRenderer10(c))) return false;
        Driver d = find(c, s.gpuDriver());
        // Without a custom driver, or on Auto, every other renderer is allowed.
        if (d == null || renderer == 0) return true;
        // Renderer 2 is never allowed with a custom driver.
        if (renderer == 2) return false;
        Map<String, String> caps = caps(d);
        // With no caps entry, Vulkan is assumed to run. The Dawn renderers are also assumed to run
        // unless the library name contains "mali".
        boolean notMali = !d.library.toLowerCase(java.util.Locale.ROOT).contains("mali");
        if (renderer == 1)
            return runs(caps, "vulkan_run", "vulkan", true);
        if (renderer == 3)
            return runs(caps, "dawn_run", "dawn", notMali);
        // Renderer 4, and any renderer above it, is judged by dawn10_run and then by the shared
        // legacy dawn key.
        return runs(caps, "dawn10_run", "dawn", notMali);
    }

    /** The renderer the game starts with: the chosen one while it runs, Auto otherwise. */
    static int effectiveRenderer(Context c, AppSettings s) {
        int r = renderer(s);
        return rendererRuns(c, s, r) ? r : 0;
    }

    /** Whether libmain10 ships in this APK. */
    static boolean hasRenderer10(Context c) {
        return new File(c.getApplicationInfo().nativeLibraryDir, "libmain10.so").exists();
    }

    /** Whether this launch uses renderer 4 with libmain10. */
    static boolean useRenderer10(Context c, AppSettings s) {
        return effectiveRenderer(c, s) == 4
                && new File(c.getApplicationInfo().nativeLibraryDir, "libmain10.so").exists();
    }

    /** Puts the renderer and the GPU driver into this game's environment. Called right before
     *  the native code starts, which reads it at startup. */
    static void applyToGame(Context c, AppSettings s) {
        int r = effectiveRenderer(c, s);
        if (r != renderer(s))
            Log.i(TAG, "renderer " + AppSettings.rendererName(renderer(s))
                    + " does not run on the GPU driver " + s.gpuDriver() + ": using Auto");

        File marker = rendererMarker(c);
        // Auto gets no marker; checkLastStart only resets renderers other than Auto.
        if (r != 0)
            try {
                // Removed after 20 s; if it is still there at the next start, this renderer
                // closed the game while it was starting.
                AppFiles.writeText(marker, Integer.toString(r));
                // If the process dies within those 20 s the delete never runs, and the marker
                // survives to the next start.
                new Handler(Looper.getMainLooper()).postDelayed(marker::delete, 20000);
            } catch (Exception e) {
                Log.e(TAG, "could not mark the renderer start", e);
            }

        // The renderer is passed in RE4_RENDERER whether or not a GPU driver is installed.
        if (r >= 1 && r <= 4)
            try {
                // Renderers 3 and 4 both pass "dawn".
                Os.setenv("RE4_RENDERER", r == 1 ? "vulkan"
                        : r == 2 ? "gles" : "dawn", true);
            } catch (Exception e) {
                Log.e(TAG, "could not choose the renderer", e);
            }
        else if (s.gpuDriver().isEmpty() && Os.getenv("RE4_RENDERER") == null
                && DeviceProfile.oldAdreno5(s.gpuName()))
            // Old Adreno 5xx GPUs start on OpenGL ES.
            try {
                // The GPU-based defaults apply only on Auto with no driver chosen, and only when
                // RE4_RENDERER is not already set in the environment.
                Os.setenv("RE4_RENDERER", "gles", true);
            } catch (Exception e) {
                Log.e(TAG, "could not choose the renderer", e);
            }
        else if (s.gpuDriver().isEmpty() && Os.getenv("RE4_RENDERER") == null
                && DeviceProfile.powerVr(s.gpuName()))
            // PowerVR GPUs start on Vulkan.
            try {
                Os.setenv("RE4_RENDERER", "vulkan", true);
            } catch (Exception e) {
                Log.e(TAG, "could not choose the renderer", e);
            }

        Driver d = find(c, s.gpuDriver());
        if (d == null) {
            // A driver removed after it was chosen is dropped from the settings.
            if (!s.gpuDriver().isEmpty()) s.setGpuDriver(""); // it was uninstalled
            return;
        }
        File hookDir = new File(AppFiles.runtimeDir(c), "gpu_hooks");
        if (!new File(hookDir, "libmain_hook.so").isFile()) {
            Log.w(TAG, "the GPU driver hooks are missing from this APK");
            // The setting is kept and no marker is written here, so this start is not counted
            // against the driver.
            return; // without them the launcher cannot support a custom driver
        }
        try {
            // Cleared when the engine comes up; if it survives, this driver killed the game.
            File driverMarker = marker(c);
            // The marker is written before the environment is set, so it exists by the time the
            // native code can start and clear it.
            AppFiles.writeText(driverMarker, d.id);
            Os.setenv("RE4_GPU_DRIVER", d.lib().getAbsolutePath(), true);
            Os.setenv("RE4_GPU_HOOK_DIR", hookDir.getAbsolutePath(), true);
            Os.setenv("RE4_GPU_DRIVER_MARKER", driverMarker.getAbsolutePath(), true);
            // Adreno 610 gets TU_DEBUG=sysmem unless TU_DEBUG is already set.
            if (DeviceProfile.adreno610(s.gpuName())
                    && Os.getenv("TU_DEBUG") == null)
                Os.setenv("TU_DEBUG", "sysmem", true);
        } catch (Exception e) {
            Log.e(TAG, "could not pass the GPU driver to the game", e);
        }
    }

    /** Reads a zip entry but no more than MAX_ZIP_ENTRY bytes; a zip-bomb must not eat the RAM. */
    private static byte[] readLimited(InputStream in) throws IOException {
        // The stream is not closed here, because the entry belongs to the caller's ZipInputStream.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        long total = 0;
        byte[] buf = new byte[65536];
        int n;
        // The limit is checked before writing, so no more than MAX_ZIP_ENTRY bytes are ever
        // buffered. A read of 0 or -1 ends the loop.
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > MAX_ZIP_ENTRY) throw new IOException("entry too large");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // readAll closes the stream it was given, even when reading fails.
        try (InputStream is = in) {
            return readLimited(is);
        }
    }
}
