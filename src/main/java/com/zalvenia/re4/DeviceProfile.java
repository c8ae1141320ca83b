/*
 * Decides the graphics settings for this phone and writes them through AppSettings, which holds
 * all state between launches. applyOnce is the entry point: it reads the profile flags, then asks
 * the gl driver for the renderer name, reads total ram from ActivityManager and the top core clock
 * from sysfs. scaleFor turns the renderer name into a resolution scale, and lowEnd combines that
 * scale with midLowGpu, core count and ram. For a low-end phone, lowEndValues builds the preset
 * and applyOnce drops keys the user already stored before applying the rest.
 */
package com.zalvenia.re4;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * picks a graphics preset from the gpu, core count, core clocks and ram. a fresh install
 * gets the device profile, and a phone classified as low-end also gets the low-end preset
 * for every setting the user has not already stored.
 */
final class DeviceProfile {
    private static final String TAG = "RE4";

    private DeviceProfile() {
    }

    /** true when the low-end preset changed at least one setting */
    static boolean applyOnce(Context context, AppSettings settings) {
        settings.upgradeLowEnd();
        boolean fresh = settings.needsDeviceProfile();
        int maxMhz = maxCpuMhz();
        // four or more cores turn the gx thread on, so an octa-core phone gets true and a
        // dual-core phone false.
        boolean gxCpu = Runtime.getRuntime().availableProcessors() >= 4;
        // on this path no egl context is created and no ram is read, only the per-cpu and thermal
        // settings are touched.
        if (!fresh && !settings.needsLowEndProfile()) {
            settings.gxThreadForCpuOnce(gxCpu);
            settings.resetThermalOnce();
            return false;
        }
        String gpu = gpuName();
        settings.setGpuName(gpu);
        long ramMb = ramMb(context);
        float scale = scaleFor(gpu);
        // ram under 4608 MB caps any gpu at 0.75, so an adreno 740 (2f) with 4096 MB ends at 0.75;
        // a ram of 0 means unknown and leaves the scale alone.
        if (ramMb > 0 && ramMb < 4608) {
            scale = Math.min(scale, 0.75f);
        }
        if (fresh) {
            settings.applyDeviceProfile(scale, gxCpu);
            Log.i(TAG, "device profile: gpu '" + gpu + "', cpu max " + maxMhz + " MHz, ram "
                    + ramMb + " MB -> resolution " + scale + "x, gx thread " + gxCpu);
        } else {
            settings.gxThreadForCpuOnce(gxCpu);
            settings.resetThermalOnce();
        }
        // marked before the low-end test, so a phone that is not low-end is marked as well.
        settings.markLowEndProfile();
        if (!lowEnd(context, gpu, ramMb)) {
            return false;
        }
        Map<String, Object> low = lowEndValues(gpu);
        AppSettings store = new AppSettings(context);
        // an explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        for (var it = low.entrySet().iterator(); it.hasNext();) {
            String key = it.next().getKey();
            // keep values already stored, unless the stored resolution is just the device default
            if (store.has(key) && !(key.equals("resolution_scale")
                    && Math.abs(store.resolutionScale() - scale) < 0.01f)) {
                // with a device scale of 0.75, a stored 0.75 differs by 0 and the key stays in the
                // preset to be overwritten, while a stored 1.0 drops it.
                it.remove();
            }
        }
        // when every preset key is already stored, nothing is written and the caller sees false.
        if (low.isEmpty()) {
            return false;
        }
        store.applyLowEnd(low);
        Log.i(TAG, "device profile 2: low-end phone, preset " + low.keySet());
        return true;
    }

    /** true when a device is too weak to leave at full quality */
    static boolean lowEnd(Context context, AppSettings settings) {
        return lowEnd(context, settings.gpuName(), ramMb(context));
    }

    /**
     * any one condition is enough, so an adreno 618 (0.75), a quad-core phone or 4 GB of ram each
     * count as low-end; ram of 0 is treated as unknown.
     */
    static boolean lowEnd(Context context, String gpu, long ramMb) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return scaleFor(gpu) <= 0.75f
                || midLowGpu(gpu)
                || (am != null && am.isLowRamDevice())
                || Runtime.getRuntime().availableProcessors() < 6
                || (ramMb > 0 && ramMb < 5000);
    }

    static boolean midLowGpu(String gpu) {
        String name = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        // the gap pattern skips text such as "(tm) " and takes the first three digits, so "Adreno
        // (TM) 630" gives 630.
        var adreno = Pattern.compile("adreno[^0-9]*(\\d{3})").matcher(name);
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            return model >= 630 && model < 640;
        }
        var mali = Pattern.compile("mali-g(\\d+)").matcher(name);
        if (mali.find()) {
            int model = Integer.parseInt(mali.group(1));
            var cores = Pattern.compile("m[cp](\\d+)").matcher(name);
            // cores come from an mc or mp suffix and default to 1, so "Mali-G52 MC2" is mid-low
            // while "Mali-G76 MC4" is not.
            int count = cores.find() ? Integer.parseInt(cores.group(1)) : 1;
            return model < 100 && count <= 3;
        }
        return false;
    }

    static Map<String, Object> lowEndValues(String gpu) {
        return lowEndValues(gpu, 1);
    }

    /**
     * a LinkedHashMap keeps insertion order, and the level 2 puts replace values in place, so the
     * logged key order is the same at both levels.
     */
    static Map<String, Object> lowEndValues(String gpu, int level) {
        var low = new LinkedHashMap<String, Object>();
        low.put("display_lines", 480);
        // a weak gpu drops to half resolution
        low.put("resolution_scale", scaleFor(gpu) <= 0.5f ? 0.5f : 1f);
        low.put("texture_filter", 0);
        low.put("fsr_on", false);
        low.put("dynamic_resolution", true);
        low.put("hd_textures", 0);
        low.put("show_fps", true);
        low.put("overlay_items", AppSettings.OVERLAY_FPS);
        low.put("frame_graph", false);
        low.put("reduce_screen_filters", true);
        low.put("reduce_shadows", true);
        low.put("reduce_effects", false);
        low.put("draw_distance", 1);
        if (level >= 2) {
            low.put("display_lines", 360);
            // level 2 stays below full resolution even on a midrange gpu
            low.put("resolution_scale", scaleFor(gpu) <= 0.5f ? 0.5f : 0.75f);
            low.put("reduce_effects", true);
            low.put("draw_distance", 2);
        }
        return low;
    }

    /** true for an adreno 5xx on android versions before 11 */
    static boolean oldAdreno5(String gpu) {
        return Build.VERSION.SDK_INT < 30
                && gpu != null && Pattern.compile("adreno[^0-9]*5\\d\\d")
                .matcher(gpu.toLowerCase(Locale.ROOT)).find();
    }

    /** true for an adreno 610 */
    static boolean adreno610(String gpu) {
        // unlike the other checks this match is case-sensitive and needs the exact driver
        // spelling.
        return gpu != null && gpu.contains("Adreno (TM) 610");
    }

    /** true for a powervr gpu */
    static boolean powerVr(String gpu) {
        return gpu != null && gpu.toLowerCase(Locale.ROOT).contains("powervr");
    }

    /** resolution scale suited to the gpu named by the driver */
    static float scaleFor(String gpu) {
        // adreno 730 and up gives 2f, 650 to 729 gives 1.5f, 630 to 649 gives 1f, and every lower
        // adreno 0.75f.
        String name = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        var adreno = Pattern.compile("adreno[^0-9]*(\\d{3})").matcher(name);
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            if (model >= 730) return 2f;
            if (model >= 650) return 1.5f;
            if (model >= 630) return 1f;
            return 0.75f;
        }
        // arm immortalis and samsung xclipse
        if (name.contains("immortalis") || name.contains("xclipse")) {
            return 2f;
        }
        var mali = Pattern.compile("mali-g(\\d+)").matcher(name);
        if (mali.find()) {
            int model = Integer.parseInt(mali.group(1));
            var cores = Pattern.compile("m[cp](\\d+)").matcher(name);
            int count = cores.find() ? Integer.parseInt(cores.group(1)) : 1;
            // the listed mali models and 310 and up use this branch: "Mali-G710 MC10" gives 2f,
            // "Mali-G57 MC2" 1f, a bare "Mali-G57" 0.75f.
            if (model == 57 || model == 68 || model == 77 || model == 78 || model >= 310) {
                // large newer models with many cores
                if (model >= 700 && count >= 6) return 2f;
                if (count >= 3 || model >= 600) return 1f;
                // a single-core g57 stays lower
                return model == 57 && count <= 1 ? 0.75f : 1f;
            }
            // other mali-g models scale by cores, so six or more give 1f, three to five 0.75f and
            // "Mali-G52 MC2" 0.5f.
            return count >= 6 ? 1f : (count >= 3 ? 0.75f : 0.5f);
        }
        // older mali-t and powervr gpus get half resolution
        if (name.contains("mali-t") || name.contains("powervr") || name.contains("ge8")) {
            return 0.5f;
        }
        // a name matching none of the patterns, including the empty name gpuName returns on
        // failure, gets 1f.
        return 1f;
    }

    /** renderer name straight from the gl driver, asked through a throwaway egl context */
    static String gpuName() {
        String name = "";
        EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // the single array receives the major version at index 0 and the minor at index 1.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) return "";
            // glGetString needs a current context, and a context needs a surface, so an es2 config
            // that supports a 1x1 pbuffer is requested.
            int[] configAttribs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, count, 0)
                    || count[0] == 0) {
                return "";
            }
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    contextAttribs, 0);
            int[] surfaceAttribs = {
                    EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
            };
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
            // an early return here still runs the finally block, which frees what was created.
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) return "";
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (renderer != null) {
                name = renderer;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "GPU name query failed", e);
            return "";
        } finally {
            // cleanup runs once a display was obtained, so every early return and failure releases
            // the context, surface and display.
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // unbind before destroying the surface and context
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eglSurface);
                }
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                }
                EGL14.eglTerminate(eglDisplay);
            }
        }
        return name;
    }

    static int maxCpuMhz() {
        int max = 0;
        // cores cpu0 to cpu15 are checked; a missing file skips that core.
        for (int i = 0; i < 16; i++) {
            var freq = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!freq.isFile()) continue;
            try {
                // the file holds kHz, so 2841600 becomes 2841 MHz; the result stays 0 when no core
                // is readable.
                max = Math.max(max, Integer.parseInt(
                        new String(Files.readAllBytes(freq.toPath()), StandardCharsets.US_ASCII).trim())
                        / 1000);
            } catch (Exception ignored) {
                // unreadable or unparsable frequency, skip this core
            }
        }
        return max;
    }

    static long ramMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        var info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes and is divided by 1048576, so callers get whole megabytes, rounded
        // down.
        return info.totalMem / (1024 * 1024);
    }
}
