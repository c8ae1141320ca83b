/*
 * Keeps the app's user and device settings in one SharedPreferences file opened in multi-process
 * mode. Each setting has a getter that supplies a default, often clamped to a range, and a setter
 * that writes through edit(). One-time marker keys let seeding code run only once per install: the
 * show-FPS reset, thermal off, the GX thread choice, and the device and low-end profiles.
 * applyLowEnd saves the affected keys into one text backup before overwriting them, the upgrade
 * methods add missing keys to that backup, and undoLowEnd restores from it. A few getters fall
 * back to older keys when the newer one is absent.
 */
package com.zalvenia.re4;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AppSettings {
    /**
     * Multipliers of a 480-line base (see resolutionLabel), with 0 meaning match the screen;
     * resolutionScale() snaps any stored float to one of these, keeping the earlier entry on a
     * tie.
     */
    static final float[] RESOLUTION_SCALES = {0f, 0.5f, 0.75f, 1f, 1.125f, 1.5f, 2f, 3f, 4f};
    /**
     * Keys whose current values applyLowEnd writes into the backup string; undoLowEnd restores
     * only keys named in that string, which is why the upgrade methods append overlay_items,
     * frame_graph and draw_distance to backups lacking them.
     */
    static final String[] LOW_END_KEYS = {
            "display_lines", "resolution_scale", "texture_filter", "fsr_on",
            "dynamic_resolution", "hd_textures", "show_fps", "overlay_items",
            "frame_graph", "reduce_screen_filters", "reduce_shadows", "reduce_effects",
            "draw_distance"};
    /**
     * Bit flags for overlayItems(): OVERLAY_DEFAULT 31 is 1+2+4+8+16 (FPS, CPU, GPU, battery,
     * temps) without DETAILS, and the 64 bit is cleared and re-set from overlayStyle() by
     * overlayFlags().
     */
    static final int OVERLAY_FPS = 1, OVERLAY_CPU = 2, OVERLAY_GPU = 4,
            OVERLAY_BATTERY = 8, OVERLAY_TEMPS = 16, OVERLAY_DETAILS = 32,
            OVERLAY_DEFAULT = 31, OVERLAY_MINIMAL = 64;
    /**
     * Keys for which lowEndHolds reports false even when they still hold the profile's value;
     * applyLowEnd still backs them up and undoLowEnd still restores them.
     */
    private static final Set<String> LOW_END_FREE = new HashSet<>(Arrays.asList(
            "resolution_scale", "show_fps", "overlay_items", "frame_graph"));
    /**
     * Offered display_lines values; displayLines() defaults to 480 and only clamps negatives to 0,
     * so it does not force the stored value into this list.
     */
    static final int[] DISPLAY_LINES = {0, 960, 720, 540, 480, 360};
    /**
     * Factors chosen by the cameraDistance() index, which is clamped to 0..2 so any stored index
     * lands on an entry.
     */
    static final float[] CAMERA_DISTANCES = {1f, 1.5f, 2f};
    /**
     * Holds the renderer ids 0..4 from rendererName, with id 2 placed last.
     */
    static final int[] RENDERER_ORDER = {0, 1, 3, 4, 2};
    /**
     * Values for aspectMode(), which defaults to ASPECT_FILL and returns the stored value without
     * clamping.
     */
    static final int ASPECT_4_3 = 0, ASPECT_16_9 = 1, ASPECT_FILL = 2,
            ASPECT_FILL_BARS = 3, ASPECT_4_3_FULL = 4;
    /**
     * The numeric order differs from sixtyFpsEnv's strings: SIXTY_LITE maps to "2", SIXTY_ADAPTIVE
     * to "3" and SIXTY_FULL to "1".
     */
    static final int SIXTY_OFF = 0, SIXTY_LITE = 1, SIXTY_ADAPTIVE = 2,
            SIXTY_FULL = 3;
    static final int GPU_COMPAT_AUTO = 0, GPU_COMPAT_ON = 1, GPU_COMPAT_OFF = 2;
    /**
     * Cache size choices for hd_cache_mb; hdCacheMb() defaults to 1024 and does not check a stored
     * value against this list.
     */
    static final int[] HD_CACHE_SIZES = {512, 1024, 2048};

    /**
     * Ignores its argument and reports support on every device.
     */
    static boolean thermalSupported(Context c) {
        return true;
    }

    /**
     * edit() reopens the file by this same name and mode, so the two opens must keep matching.
     */
    private static final String FILE = "settings";

    /**
     * The application context is kept for edit(), so an instance holds no reference to the
     * possibly shorter-lived context passed in.
     */
    private final Context app;
    private final SharedPreferences prefs;

    AppSettings(Context context) {
        app = context.getApplicationContext();
        prefs = context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
        // One-time reset: when the marker is missing, show_fps is forced off and the marker set in
        // the same commit, so later constructions leave the user's show_fps choice alone.
        if (!prefs.getBoolean("show_fps_reset_1", false))
            edit().putBoolean("show_fps", false)
                    .putBoolean("show_fps_reset_1", true)
                    .commit();
    }

    /**
     * Every write in the class goes through here; callers chain puts on the returned editor so
     * that several keys, such as a value and its one-time marker, land in one commit.
     */
    private SharedPreferences.Editor edit() {
        // result unused: re-getting multi-process prefs lets them reload changes
        // written by other processes
        app.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
        return prefs.edit();
    }

    /**
     * True until applyDeviceProfile has run once and written device_profile_1.
     */
    boolean needsDeviceProfile() {
        return !prefs.getBoolean("device_profile_1", false);
    }

    // one-time: switches thermal control off
    void resetThermalOnce() {
        // Once thermal_off_1 is set, here or by applyDeviceProfile, this never overwrites a
        // thermal_control choice the user makes later.
        if (prefs.getBoolean("thermal_off_1", false)) return;
        edit().putBoolean("thermal_off_1", true)
                .putBoolean("thermal_control", false)
                .commit();
    }

    /**
     * The cheat flags below default to off and are read from prefs on every call; anyCheat()
     * combines them.
     */
    boolean cheatUnlockAll() {
        return prefs.getBoolean("cheat_unlock_all", false);
    }

    void setCheatUnlockAll(boolean v) {
        edit().putBoolean("cheat_unlock_all", v).commit();
    }

    boolean cheatInfiniteHealth() {
        return prefs.getBoolean("cheat_infinite_health", false);
    }

    void setCheatInfiniteHealth(boolean v) {
        edit().putBoolean("cheat_infinite_health", v).commit();
    }

    boolean cheatInfiniteAmmo() {
        return prefs.getBoolean("cheat_infinite_ammo", false);
    }

    void setCheatInfiniteAmmo(boolean v) {
        edit().putBoolean("cheat_infinite_ammo", v).commit();
    }

    boolean cheatSpecialWeapons() {
        return prefs.getBoolean("cheat_special_weapons", false);
    }

    void setCheatSpecialWeapons(boolean v) {
        edit().putBoolean("cheat_special_weapons", v).commit();
    }

    boolean cheatMaxMoney() {
        return prefs.getBoolean("cheat_max_money", false);
    }

    void setCheatMaxMoney(boolean v) {
        edit().putBoolean("cheat_max_money", v).commit();
    }

    boolean cheatAutoAim() {
        return prefs.getBoolean("cheat_auto_aim", false);
    }

    void setCheatAutoAim(boolean v) {
        edit().putBoolean("cheat_auto_aim", v).commit();
    }

    boolean cheatAutoQte() {
        return prefs.getBoolean("cheat_auto_qte", false);
    }

    void setCheatAutoQte(boolean v) {
        edit().putBoolean("cheat_auto_qte", v).commit();
    }

    boolean cheatItemStack() {
        return prefs.getBoolean("cheat_item_stack", false);
    }

    void setCheatItemStack(boolean v) {
        edit().putBoolean("cheat_item_stack", v).commit();
    }

    // 0 off; only 2..5 are valid characters, anything else reads as off
    int cheatPlayAs() {
        int v = prefs.getInt("cheat_play_as", 0);
        return (v >= 2 && v <= 5) ? v : 0;
    }

    /**
     * The id is stored unchecked; a value outside 2..5 is kept but cheatPlayAs() reads it as 0, so
     * anyCheat() does not count it.
     */
    void setCheatPlayAs(int id) {
        edit().putInt("cheat_play_as", id).commit();
    }

    boolean cheatBiggestCase() {
        return prefs.getBoolean("cheat_biggest_case", false);
    }

    void setCheatBiggestCase(boolean on) {
        edit().putBoolean("cheat_biggest_case", on).commit();
    }

    boolean cheatOneShotKills() {
        return prefs.getBoolean("cheat_one_shot", false);
    }

    void setCheatOneShotKills(boolean on) {
        edit().putBoolean("cheat_one_shot", on).commit();
    }

    boolean cheatSteadyAim() {
        return prefs.getBoolean("cheat_steady_aim", false);
    }

    void setCheatSteadyAim(boolean on) {
        edit().putBoolean("cheat_steady_aim", on).commit();
    }

    /**
     * Stops at the first enabled cheat; a new cheat flag counts only once it is added here, and
     * play-as counts only for ids 2..5 because it goes through cheatPlayAs().
     */
    boolean anyCheat() {
        return cheatUnlockAll() || cheatInfiniteHealth() || cheatInfiniteAmmo()
                || cheatSpecialWeapons() || cheatMaxMoney() || cheatAutoAim()
                || cheatAutoQte() || cheatItemStack() || cheatPlayAs() != 0
                || cheatBiggestCase() || cheatOneShotKills() || cheatSteadyAim();
    }

    // one-time: seeds the GX thread setting
    void gxThreadForCpuOnce(boolean powerful) {
        // applyDeviceProfile also sets gx_thread_re4_2, so after a device profile has run this
        // call never changes gx_thread.
        if (prefs.getBoolean("gx_thread_re4_2", false)) return;
        edit().putBoolean("gx_thread_re4_2", true)
                .putBoolean("gx_thread", powerful)
                .commit();
    }

    /**
     * Marks the device profile and both one-time flags done in one commit, making
     * gxThreadForCpuOnce and resetThermalOnce no-ops afterwards; thermal_off_1 is set without
     * writing thermal_control, which keeps its stored value or its default false.
     */
    void applyDeviceProfile(float resolutionScale, boolean powerfulCpu) {
        SharedPreferences.Editor e = edit()
                .putBoolean("device_profile_1", true)
                .putBoolean("gx_thread_re4_2", true)
                .putBoolean("thermal_off_1", true);
        // Only fills keys never stored: a stored resolution_scale of 2.0 stays 2.0 whatever scale
        // is passed, and the same holds for an existing gx_thread.
        if (!prefs.contains("resolution_scale"))
            e.putFloat("resolution_scale", resolutionScale);
        if (!prefs.contains("gx_thread"))
            e.putBoolean("gx_thread", powerfulCpu);
        e.commit();
    }

    /**
     * Separate from needsDeviceProfile: device_profile_2 is written only by markLowEndProfile, not
     * by applyLowEnd.
     */
    boolean needsLowEndProfile() {
        return !prefs.getBoolean("device_profile_2", false);
    }

    void markLowEndProfile() {
        edit().putBoolean("device_profile_2", true).commit();
    }

    /**
     * Reports whether the key was ever stored, letting callers tell a user choice from a getter's
     * default.
     */
    boolean has(String key) {
        return prefs.contains(key);
    }

    String gpuName() {
        return prefs.getString("gpu_name", "");
    }

    void setGpuName(String gpu) {
        // Null becomes the empty string, the same value gpuName() returns for an unset key.
        edit().putString("gpu_name", gpu == null ? "" : gpu).commit();
    }

    /**
     * The backup string is the only marker of an active low-end profile; undoLowEnd removes it.
     */
    boolean lowEndApplied() {
        return prefs.contains("low_end_backup");
    }

    // 0 without a backup, otherwise the stored level clamped to 1..2
    int lowEndLevel() {
        // Example: a stored level 5 reads as 2, a stored 0 reads as 1, and a backup with no level
        // key reads as 1.
        return lowEndApplied() ? Math.max(1, Math.min(2,
                prefs.getInt("low_end_level", 1))) : 0;
    }

    // true while the key still holds the value the low-end profile set
    boolean lowEndHolds(String key) {
        if (!lowEndApplied() || LOW_END_FREE.contains(key)) return false;
        // The wanted values are recomputed from the current gpu_name and level instead of read
        // from the backup, so changing gpu_name or the level can change the answer.
        Object want = DeviceProfile.lowEndValues(gpuName(),
                lowEndLevel()).get(key);
        // equals compares boxed types too, so a profile Integer 1 never matches a stored Float
        // 1.0; a key the profile map lacks gives false.
        return want != null && want.equals(prefs.getAll().get(key));
    }

    void applyLowEnd(Map<String, Object> values) {
        // Applies the profile at level 1.
        applyLowEnd(values, 1);
    }

    // backs up the current LOW_END_KEYS as "key=type:value" lines, then applies the values
    void applyLowEnd(Map<String, Object> values, int level) {
        // The snapshot is taken before any write, so the backup holds the values in place before
        // this profile is applied.
        Map<String, ?> before = prefs.getAll();
        StringBuilder backup = new StringBuilder();
        for (String key : LOW_END_KEYS) {
            Object current = before.get(key);
            // The tags b, i and f pair with the putBoolean, putInt and putFloat calls in
            // undoLowEnd; an unset key or any other type is tagged "-". Example: display_lines
            // stored as 720 gives "display_lines=i:720", and an unset fsr_on gives "fsr_on=-:".
            String type = current instanceof Boolean ? "b" :
                    current instanceof Integer ? "i" :
                            current instanceof Float ? "f" : "-";
            backup.append(key).append('=').append(type).append(':')
                    .append(current == null ? "" : current).append('\n');
        }
        // The backup, the level and the new values go into one commit, so the values are not left
        // applied without the backup that undoes them.
        SharedPreferences.Editor e = edit()
                .putString("low_end_backup", backup.toString())
                .putInt("low_end_level", level);
        // Only Boolean, Integer and Float entries are written and others, null included, are
        // skipped; a key outside LOW_END_KEYS is written but has no backup line, so undoLowEnd
        // leaves it as set.
        for (Map.Entry<String, Object> v : values.entrySet()) {
            if (v.getValue() instanceof Boolean)
                e.putBoolean(v.getKey(), (Boolean) v.getValue());
            else if (v.getValue() instanceof Integer)
                e.putInt(v.getKey(), (Integer) v.getValue());
            else if (v.getValue() instanceof Float)
                e.putFloat(v.getKey(), (Float) v.getValue());
        }
        e.commit();
    }

    // backups without overlay_items/frame_graph: back up their current values now
    // and apply the new defaults
    void upgradeLowEnd() {
        // Runs first and on its own, because its guard checks for draw_distance rather than
        // overlay_items.
        upgradeLowEndDrawDistance();
        String backup = prefs.getString("low_end_backup", null);
        // Without an active profile, or once the backup lists overlay_items, this returns early,
        // so repeated calls change nothing.
        if (backup == null || backup.contains("overlay_items=")) return;
        Map<String, ?> now = prefs.getAll();
        StringBuilder b = new StringBuilder(backup);
        // Appended lines must start on a new line; applyLowEnd's backups already end with '\n', so
        // this only matters for a string that does not.
        if (b.length() > 0 && b.charAt(b.length() - 1) != '\n') b.append('\n');
        for (String key : new String[]{"overlay_items", "frame_graph"}) {
            Object current = now.get(key);
            // Only b and i are tagged here; a value of any other type is tagged "-", and
            // undoLowEnd then removes that key.
            String type = current instanceof Boolean ? "b" :
                    current instanceof Integer ? "i" : "-";
            b.append(key).append('=').append(type).append(':')
                    .append(current == null ? "" : current).append('\n');
        }
        // show_fps is turned on without a new backup line because it is already in LOW_END_KEYS;
        // overlay_items becomes OVERLAY_FPS (1) alone.
        edit().putString("low_end_backup", b.toString())
                .putBoolean("show_fps", true)
                .putInt("overlay_items", OVERLAY_FPS)
                .putBoolean("frame_graph", false)
                .commit();
    }

    // backups without draw_distance: back up its current value and apply the
    // level's distance
    private void upgradeLowEndDrawDistance() {
        String backup = prefs.getString("low_end_backup", null);
        // Same guard pattern as upgradeLowEnd: no backup, or draw_distance already listed, means
        // nothing to do.
        if (backup == null || backup.contains("draw_distance=")) return;
        Object current = prefs.getAll().get("draw_distance");
        StringBuilder b = new StringBuilder(backup);
        if (b.length() > 0 && b.charAt(b.length() - 1) != '\n') b.append('\n');
        // Example: an Integer draw_distance of 0 appends "draw_distance=i:0"; an unset key appends
        // "draw_distance=-:", so undo removes it.
        b.append("draw_distance=").append(current instanceof Integer ? "i" : "-")
                .append(':').append(current == null ? "" : current).append('\n');
        // Level 2 stores distance 2 and level 1 stores 1, which drawDistanceScale turns into 0.5
        // and 0.75.
        edit().putString("low_end_backup", b.toString())
                .putInt("draw_distance", lowEndLevel() >= 2 ? 2 : 1)
                .commit();
    }

    void undoLowEnd() {
        String backup = prefs.getString("low_end_backup", null);
        // With no backup there is nothing to restore, so a second call does nothing.
        if (backup == null) return;
        // Removing the backup and level in the same commit as the restores makes lowEndApplied()
        // false exactly when the old values come back.
        SharedPreferences.Editor e = edit()
                .remove("low_end_backup").remove("low_end_level");
        // Each line is key=type:value, and the value is everything after the first colon following
        // '='; split drops trailing empty pieces.
        for (String line : backup.split("\n")) {
            int eq = line.indexOf('=');
            int colon = line.indexOf(':', eq + 1);
            // eq <= 0 skips lines with no '=' or an empty key, and colon < 0 skips lines with no
            // type separator.
            if (eq <= 0 || colon < 0) continue;
            String key = line.substring(0, eq);
            String type = line.substring(eq + 1, colon);
            String value = line.substring(colon + 1);
            try {
                switch (type) {
                    // parseBoolean never throws and reads anything other than "true" (any case) as
                    // false; a failed parseInt or parseFloat lands in the catch, which removes the
                    // key so its getter default applies.
                    case "b" -> e.putBoolean(key, Boolean.parseBoolean(value));
                    case "i" -> e.putInt(key, Integer.parseInt(value));
                    case "f" -> e.putFloat(key, Float.parseFloat(value));
                    // Tag "-" marks a key that was unset or of another type; removing it returns
                    // the getter to its default.
                    default -> e.remove(key);
                }
            } catch (NumberFormatException x) {
                e.remove(key);
            }
        }
        e.commit();
    }

    int displayLines() {
        // Defaults to 480; only negative values are clamped.
        return Math.max(0, prefs.getInt("display_lines", 480));
    }

    void setDisplayLines(int value) {
        edit().putInt("display_lines", value).commit();
    }

    boolean disableFog() {
        return prefs.getBoolean("disable_fog", false);
    }

    void setDisableFog(boolean on) {
        edit().putBoolean("disable_fog", on).commit();
    }

    boolean reduceEffects() {
        return prefs.getBoolean("reduce_effects", false);
    }

    // 0 off / 1 lite / 2 adaptive / 3 full, falling back to the older keys
    int sixtyFpsMode() {
        // The newest key wins and may hold 0..3. The older sixty_fps_mode is capped at
        // SIXTY_ADAPTIVE, so a stored 3 there reads as 2. With neither key, sixty_fps_interp true
        // maps to SIXTY_ADAPTIVE.
        if (prefs.contains("sixty_fps_mode_12"))
            return Math.max(0, Math.min(SIXTY_FULL, prefs.getInt("sixty_fps_mode_12", SIXTY_OFF)));
        if (prefs.contains("sixty_fps_mode"))
            return Math.max(0, Math.min(SIXTY_ADAPTIVE, prefs.getInt("sixty_fps_mode", SIXTY_OFF)));
        return prefs.getBoolean("sixty_fps_interp", false) ? SIXTY_ADAPTIVE : SIXTY_OFF;
    }

    void setSixtyFpsMode(int mode) {
        // The mode is stored unclamped, but the getter clamps it; removing the older keys in the
        // same commit stops sixtyFpsMode from falling back to them.
        edit().putInt("sixty_fps_mode_12", mode).remove("sixty_fps_mode")
                .remove("sixty_fps_interp").remove("sixty_fps_warned")
                .remove("sixty_fps").commit();
    }

    // environment value for each mode, indexed by sixtyFpsMode()
    String sixtyFpsEnv() {
        String[] values = {"0", "2", "3", "1"};
        // sixtyFpsMode() is clamped to 0..3, so the index stays within the four entries; for
        // example, SIXTY_FULL yields "1".
        return values[sixtyFpsMode()];
    }

    void setReduceEffects(boolean on) {
        edit().putBoolean("reduce_effects", on).commit();
    }

    boolean reduceScreenFilters() {
        return prefs.getBoolean("reduce_screen_filters", false);
    }

    void setReduceScreenFilters(boolean on) {
        edit().putBoolean("reduce_screen_filters", on).commit();
    }

    boolean reduceShadows() {
        return prefs.getBoolean("reduce_shadows", false);
    }

    void setReduceShadows(boolean on) {
        edit().putBoolean("reduce_shadows", on).commit();
    }

    int drawDistance() {
        // Range 0..2, default 0; drawDistanceScale gives each value's factor.
        return Math.max(0, Math.min(2, prefs.getInt("draw_distance", 0)));
    }

    void setDrawDistance(int value) {
        edit().putInt("draw_distance", value).commit();
    }

    int frameskip() {
        return Math.max(0, Math.min(2, prefs.getInt("frameskip", 0)));
    }

    void setFrameskip(int frames) {
        edit().putInt("frameskip", frames).commit();
    }

    int laserColor() {
        return Math.max(0, Math.min(3, prefs.getInt("laser_color", 0)));
    }

    void setLaserColor(int color) {
        edit().putInt("laser_color", color).commit();
    }

    int crosshair() {
        return Math.max(0, Math.min(2, prefs.getInt("crosshair", 0)));
    }

    void setCrosshair(int mode) {
        edit().putInt("crosshair", mode).commit();
    }

    int crosshairSize() {
        // Percent clamped to 50..200, e.g. a stored 300 reads as 200.
        return Math.max(50, Math.min(200, prefs.getInt("crosshair_size", 100)));
    }

    void setCrosshairSize(int percent) {
        edit().putInt("crosshair_size", percent).commit();
    }

    // index into CAMERA_DISTANCES
    int cameraDistance() {
        return Math.max(0, Math.min(CAMERA_DISTANCES.length - 1,
                prefs.getInt("camera_distance", 0)));
    }

    void setCameraDistance(int mode) {
        edit().putInt("camera_distance", mode).commit();
    }

    float cameraDistanceFactor() {
        // cameraDistance() is clamped to the table, so a stored 7 yields the last factor, 2.
        return CAMERA_DISTANCES[cameraDistance()];
    }

    boolean speedrunMode() {
        return prefs.getBoolean("speedrun_mode", false);
    }

    void setSpeedrunMode(boolean on) {
        edit().putBoolean("speedrun_mode", on).commit();
    }

    int aspectMode() {
        // Returned unclamped and defaults to ASPECT_FILL.
        return prefs.getInt("aspect_mode", ASPECT_FILL);
    }

    void setAspectMode(int mode) {
        edit().putInt("aspect_mode", mode).commit();
    }

    // the stored scale snapped to the nearest RESOLUTION_SCALES step
    float resolutionScale() {
        // Example: a stored 1.4 is 0.275 from 1.125 and 0.1 from 1.5, so 1.5 is returned; the
        // default 1 and a stored 0 match entries exactly.
        float v = prefs.getFloat("resolution_scale", 1f);
        float nearest = RESOLUTION_SCALES[0];
        for (float s : RESOLUTION_SCALES)
            if (Math.abs(s - v) < Math.abs(nearest - v)) nearest = s;
        return nearest;
    }

    void setResolutionScale(float scale) {
        // Stored as given; the snapping happens only on read, so the raw float stays in prefs.
        edit().putFloat("resolution_scale", scale).commit();
    }

    // GPU_COMPAT_AUTO / GPU_COMPAT_ON / GPU_COMPAT_OFF
    int gpuCompat() {
        // Returned unclamped.
        return prefs.getInt("gpu_compat", GPU_COMPAT_AUTO);
    }

    void setGpuCompat(int mode) {
        edit().putInt("gpu_compat", mode).commit();
    }

    boolean fsrOn() {
        // Defaults to on, so fsr() is non-zero until the user turns it off.
        return prefs.getBoolean("fsr_on", true);
    }

    void setFsrOn(boolean on) {
        edit().putBoolean("fsr_on", on).commit();
    }

    boolean fsrFull() {
        return prefs.getBoolean("fsr_full", false);
    }

    void setFsrFull(boolean on) {
        edit().putBoolean("fsr_full", on).commit();
    }

    /**
     * Clamped to 0..2; for example, no upscaler key with fsr_full true yields 1.
     */
    int upscaler() {
        // without a stored upscaler, fall back to the older fsr_full flag
        return Math.max(0, Math.min(2, prefs.getInt("upscaler",
                prefs.getBoolean("fsr_full", false) ? 1 : 0)));
    }

    void setUpscaler(int upscaler) {
        // Clamped before storing, so 5 is stored as 2.
        edit().putInt("upscaler", Math.max(0, Math.min(2, upscaler))).commit();
    }

    // 0 off, otherwise upscaler() + 1
    int fsr() {
        // Example: fsr_on true with upscaler 2 gives 3, while fsr_on false gives 0 whatever
        // upscaler holds.
        return fsrOn() ? upscaler() + 1 : 0;
    }

    /**
     * The inverse of fsr(): mode 0 only clears fsr_on and keeps the stored upscaler for when it is
     * turned back on, and mode 3 stores upscaler 2, in two separate commits.
     */
    void setFsr(int mode) {
        setFsrOn(mode > 0);
        if (mode > 0) setUpscaler(mode - 1);
    }

    int textureFilter() {
        return Math.max(0, Math.min(2, prefs.getInt("texture_filter", 0)));
    }

    void setTextureFilter(int mode) {
        edit().putInt("texture_filter", mode).commit();
    }

    boolean autoUpdate() {
        return prefs.getBoolean("auto_update", false);
    }

    String offeredUpdate() {
        return prefs.getString("offered_update", "");
    }

    void setOfferedUpdate(String tag) {
        // The only setter here that uses apply() instead of commit(), so this write finishes in
        // the background.
        edit().putString("offered_update", tag).apply();
    }

    void setAutoUpdate(boolean on) {
        edit().putBoolean("auto_update", on).commit();
    }

    boolean showFps() {
        // Also forced off once by the constructor and turned on by upgradeLowEnd.
        return prefs.getBoolean("show_fps", false);
    }

    void setShowFps(boolean on) {
        edit().putBoolean("show_fps", on).commit();
    }

    boolean spinningCoins() {
        return prefs.getBoolean("spinning_coins", true);
    }

    void setSpinningCoins(boolean on) {
        edit().putBoolean("spinning_coins", on).commit();
    }

    int overlayItems() {
        // Defaults to OVERLAY_DEFAULT; any 64 bit stored here is dropped by overlayFlags().
        return prefs.getInt("overlay_items", OVERLAY_DEFAULT);
    }

    void setOverlayItems(int v) {
        edit().putInt("overlay_items", v).commit();
    }

    // 0 default, 1 minimal
    int overlayStyle() {
        return prefs.getInt("overlay_style", 0) == 1 ? 1 : 0;
    }

    void setOverlayStyle(int v) {
        edit().putInt("overlay_style", v).commit();
    }

    // overlay items with the minimal-style bit packed in
    int overlayFlags() {
        // Example: items 95 (31 plus 64) with style 0 give 31, and items 1 with style 1 give 65.
        return (overlayItems() & ~OVERLAY_MINIMAL)
                | (overlayStyle() == 1 ? OVERLAY_MINIMAL : 0);
    }

    boolean frameGraph() {
        return prefs.getBoolean("frame_graph", false);
    }

    void setFrameGraph(boolean on) {
        edit().putBoolean("frame_graph", on).commit();
    }

    boolean vsync() {
        return prefs.getBoolean("vsync", true);
    }

    void setVSync(boolean on) {
        edit().putBoolean("vsync", on).commit();
    }

    boolean pictureHold() {
        return prefs.getBoolean("picture_hold", false);
    }

    void setPictureHold(boolean on) {
        edit().putBoolean("picture_hold", on).commit();
    }

    boolean touchControls() {
        return prefs.getBoolean("touch_controls", true);
    }

    void setTouchControls(boolean on) {
        edit().putBoolean("touch_controls", on).commit();
    }

    float touchOpacity() {
        // Defaults to 0.6 and is returned unclamped; the sensitivities below default to 1 and are
        // also unclamped.
        return prefs.getFloat("touch_opacity", 0.6f);
    }

    void setTouchOpacity(float alpha) {
        edit().putFloat("touch_opacity", alpha).commit();
    }

    float cameraSensitivity() {
        return prefs.getFloat("camera_sensitivity", 1f);
    }

    void setCameraSensitivity(float mul) {
        edit().putFloat("camera_sensitivity", mul).commit();
    }

    float aimSensitivity() {
        return prefs.getFloat("aim_sensitivity", 1f);
    }

    void setAimSensitivity(float mul) {
        edit().putFloat("aim_sensitivity", mul).commit();
    }

    boolean gyroAim() {
        return prefs.getBoolean("gyro_aim", false);
    }

    void setGyroAim(boolean on) {
        edit().putBoolean("gyro_aim", on).commit();
    }

    float gyroSensitivity() {
        return prefs.getFloat("gyro_sensitivity", 1f);
    }

    void setGyroSensitivity(float gain) {
        edit().putFloat("gyro_sensitivity", gain).commit();
    }

    boolean gyroInvertY() {
        return prefs.getBoolean("gyro_invert_y", false);
    }

    void setGyroInvertY(boolean on) {
        edit().putBoolean("gyro_invert_y", on).commit();
    }

    boolean haptics() {
        return prefs.getBoolean("haptics", true);
    }

    void setHaptics(boolean on) {
        edit().putBoolean("haptics", on).commit();
    }

    boolean touchCamera() {
        return prefs.getBoolean("touch_camera", false);
    }

    int touchStyle() {
        return prefs.getInt("touch_style_re4", 1);
    }

    void setTouchStyle(int style) {
        edit().putInt("touch_style_re4", style).commit();
    }

    int touchColor() {
        return prefs.getInt("touch_color", 2);
    }

    void setTouchColor(int color) {
        edit().putInt("touch_color", color).commit();
    }

    void setTouchCamera(boolean on) {
        edit().putBoolean("touch_camera", on).commit();
    }

    boolean swipeCamera() {
        return prefs.getBoolean("swipe_camera", true);
    }

    void setSwipeCamera(boolean on) {
        edit().putBoolean("swipe_camera", on).commit();
    }

    String gamepadMap() {
        return prefs.getString("gamepad_map", "");
    }

    void setGamepadMap(String spec) {
        edit().putString("gamepad_map", spec).commit();
    }

    boolean invertCamera() {
        return prefs.getBoolean("invert_camera", true);
    }

    void setInvertCamera(boolean on) {
        edit().putBoolean("invert_camera", on).commit();
    }

    boolean fixedStick() {
        return prefs.getBoolean("touch_fixed_stick", false);
    }

    void setFixedStick(boolean on) {
        edit().putBoolean("touch_fixed_stick", on).commit();
    }

    boolean autoRun() {
        return prefs.getBoolean("auto_run", false);
    }

    void setAutoRun(boolean on) {
        edit().putBoolean("auto_run", on).commit();
    }

    boolean toggleAim() {
        return prefs.getBoolean("toggle_aim", false);
    }

    void setToggleAim(boolean on) {
        edit().putBoolean("toggle_aim", on).commit();
    }

    boolean toggleRun() {
        return prefs.getBoolean("toggle_run", false);
    }

    void setToggleRun(boolean on) {
        edit().putBoolean("toggle_run", on).commit();
    }

    boolean tapQte() {
        return prefs.getBoolean("tap_qte", true);
    }

    void setTapQte(boolean on) {
        edit().putBoolean("tap_qte", on).commit();
    }

    boolean knifeSwipe() {
        return prefs.getBoolean("knife_swipe", false);
    }

    void setKnifeSwipe(boolean on) {
        edit().putBoolean("knife_swipe", on).commit();
    }

    int touchShow() {
        return prefs.getInt("touch_show", 0);
    }

    void setTouchShow(int mode) {
        edit().putInt("touch_show", mode).commit();
    }

    boolean altControls() {
        return prefs.getBoolean("alt_controls", false);
    }

    void setAltControls(boolean on) {
        edit().putBoolean("alt_controls", on).commit();
    }

    boolean swapFace() {
        return prefs.getBoolean("swap_face", false);
    }

    void setSwapFace(boolean on) {
        edit().putBoolean("swap_face", on).commit();
    }

    boolean swapSticks() {
        return prefs.getBoolean("swap_sticks", false);
    }

    void setSwapSticks(boolean on) {
        edit().putBoolean("swap_sticks", on).commit();
    }

    boolean invertRightY() {
        return prefs.getBoolean("invert_right_y", false);
    }

    void setInvertRightY(boolean on) {
        edit().putBoolean("invert_right_y", on).commit();
    }

    int rightStickAxes() {
        return prefs.getInt("right_stick_axes", 0);
    }

    void setRightStickAxes(int mode) {
        edit().putInt("right_stick_axes", mode).commit();
    }

    boolean autoSave() {
        return prefs.getBoolean("auto_save_rooms", false);
    }

    void setAutoSave(boolean on) {
        edit().putBoolean("auto_save_rooms", on).commit();
    }

    int stickDeadZone() {
        // Percent values for the dead zone (default 0) and stick range (default 100) are returned
        // as stored, without clamping.
        return prefs.getInt("stick_dead_zone", 0);
    }

    void setStickDeadZone(int percent) {
        edit().putInt("stick_dead_zone", percent).commit();
    }

    int stickRange() {
        return prefs.getInt("stick_range", 100);
    }

    void setStickRange(int percent) {
        edit().putInt("stick_range", percent).commit();
    }

    boolean mouseAim() {
        return prefs.getBoolean("mouse_aim", true);
    }

    void setMouseAim(boolean on) {
        edit().putBoolean("mouse_aim", on).commit();
    }

    float mouseSensitivity() {
        return prefs.getFloat("mouse_sensitivity", 1f);
    }

    String keyboardKeys() {
        return prefs.getString("keyboard_keys", "");
    }

    void setKeyboardKeys(String map) {
        edit().putString("keyboard_keys", map).commit();
    }

    void setMouseSensitivity(float mul) {
        edit().putFloat("mouse_sensitivity", mul).commit();
    }

    // "" = default layout
    String touchLayout() {
        return prefs.getString("touch_layout", "");
    }

    // "" = stock driver
    String gpuDriver() {
        return prefs.getString("gpu_driver", "");
    }

    // 0 auto / 1 Vulkan / 2 OpenGL ES (experimental) / 3 WebGPU / 4 WebGPU 1.0
    int renderer() {
        // Returned unclamped; rendererName labels any id outside 1..4 as Auto.
        return prefs.getInt("renderer", 0);
    }

    /**
     * Any id other than 1..4, including 0, is named Auto.
     */
    static String rendererName(int renderer) {
        switch (renderer) {
            case 1: return "Vulkan";
            case 2: return "OpenGL ES (Experimental)";
            case 3: return "WebGPU";
            case 4: return "WebGPU 1.0";
            default: return "Auto";
        }
    }

    void setRenderer(int value) {
        edit().putInt("renderer", value).commit();
    }

    void setGpuDriver(String id) {
        // Null is stored as the empty string, the same value gpuDriver() returns when unset.
        edit().putString("gpu_driver", id == null ? "" : id).commit();
    }

    void setTouchLayout(String blob) {
        edit().putString("touch_layout", blob).commit();
    }

    boolean gxThread() {
        return prefs.getBoolean("gx_thread", false);
    }

    boolean minimap() {
        return prefs.getBoolean("minimap", false);
    }

    void setMinimap(boolean on) {
        edit().putBoolean("minimap", on).commit();
    }

    // the marker set lives in the low four bits
    int minimapMarkers() {
        // The default 11 is binary 1011: markers 0, 1 and 3 on, marker 2 off.
        return prefs.getInt("minimap_markers", 11) & 0xF;
    }

    void setMinimapMarkers(int bits) {
        // Masked on write as well, so 0x1F is stored as 15.
        edit().putInt("minimap_markers", bits & 0xF).commit();
    }

    // 0 fixed / 1 rotating
    int minimapOrientation() {
        return Math.max(0, Math.min(1, prefs.getInt("minimap_orientation", 0)));
    }

    void setMinimapOrientation(int value) {
        edit().putInt("minimap_orientation", value).commit();
    }

    int minimapSize() {
        // Percent clamped to 15..60, e.g. a stored 80 reads as 60.
        return Math.max(15, Math.min(60, prefs.getInt("minimap_size", 30)));
    }

    void setMinimapSize(int percent) {
        edit().putInt("minimap_size", percent).commit();
    }

    int minimapCorner() {
        return Math.max(0, Math.min(3, prefs.getInt("minimap_corner", 1)));
    }

    void setMinimapCorner(int value) {
        edit().putInt("minimap_corner", value).commit();
    }

    int minimapZoom() {
        return Math.max(0, Math.min(2, prefs.getInt("minimap_zoom", 1)));
    }

    void setMinimapZoom(int value) {
        edit().putInt("minimap_zoom", value).commit();
    }

    int minimapOpacity() {
        return Math.max(20, Math.min(100, prefs.getInt("minimap_opacity", 80)));
    }

    void setMinimapOpacity(int percent) {
        edit().putInt("minimap_opacity", percent).commit();
    }

    // bit0 on, bits1-3 markers 0-2, bit4 rotating, bit5 marker 3
    int minimapFlags() {
        int bits = minimapMarkers();
        // Marker 3 goes to bit 5 because bit 4 holds orientation. Example: minimap on, markers 11,
        // rotating gives 1|2|4|16|32 = 55.
        return (minimap() ? 1 : 0) | ((bits & 1) != 0 ? 2 : 0) | ((bits & 2) != 0 ? 4 : 0)
                | ((bits & 4) != 0 ? 8 : 0) | (minimapOrientation() == 1 ? 16 : 0)
                | ((bits & 8) != 0 ? 32 : 0);
    }

    boolean skipBoot() {
        // Defaults to true.
        return prefs.getBoolean("skip_boot", true);
    }

    boolean waitShaders() {
        // Reports true without reading prefs.
        return true;
    }

    // true until shaders were prepared for the current build stamp
    boolean prepareShaders(Context c) {
        // Compares the current NativeLib.stamp(c) with the one setShaderWaitDone stored, so a
        // different stamp asks for preparation again.
        return !NativeLib.stamp(c).equals(prefs.getString("shader_wait_done", ""));
    }

    void setShaderWaitDone(Context c) {
        // The stamp and the cleared running marker go in one commit, so serialPipelines never
        // reads a finished wait as interrupted.
        edit().putString("shader_wait_done", NativeLib.stamp(c))
                .putBoolean("shader_wait_running", false)
                .commit();
    }

    void setShaderWaitRunning() {
        // If the process ends before setShaderWaitDone or clearShaderWaitRunning, serialPipelines
        // finds this marker on its next call.
        edit().putBoolean("shader_wait_running", true).commit();
    }

    void clearShaderWaitRunning() {
        edit().putBoolean("shader_wait_running", false).commit();
    }

    boolean serialPipelines() {
        // a shader wait still marked running never finished: switch to serial pipelines
        if (prefs.getBoolean("shader_wait_running", false) && !prefs.getBoolean("serial_pipelines", false))
            edit().putBoolean("serial_pipelines", true).putBoolean("shader_wait_running", false).commit();
        // The switch sticks: nothing in this class sets serial_pipelines back to false.
        return prefs.getBoolean("serial_pipelines", false);
    }

    void clearShaderWaitDone() {
        edit().remove("shader_wait_done").commit();
    }

    // -50..50, 0 = unchanged
    int brightness() {
        // Out-of-range values are clamped, e.g. a stored 80 reads as 50.
        return Math.max(-50, Math.min(50, prefs.getInt("brightness", 0)));
    }

    void setBrightness(int value) {
        edit().putInt("brightness", value).commit();
    }

    void setSkipBoot(boolean on) {
        edit().putBoolean("skip_boot", on).commit();
    }

    void setGxThread(boolean on) {
        edit().putBoolean("gx_thread", on).commit();
    }

    boolean thermalControl() {
        // Defaults to off, and resetThermalOnce also forces it off once.
        return prefs.getBoolean("thermal_control", false);
    }

    void setThermalControl(boolean on) {
        edit().putBoolean("thermal_control", on).commit();
    }

    boolean sustainedPerformance() {
        return prefs.getBoolean("sustained_performance", false);
    }

    void setSustainedPerformance(boolean on) {
        edit().putBoolean("sustained_performance", on).commit();
    }

    boolean recordingAudio() {
        return prefs.getBoolean("recording_audio", false);
    }

    void setRecordingAudio(boolean on) {
        edit().putBoolean("recording_audio", on).commit();
    }

    int uploadMemory() {
        return prefs.getInt("upload_memory", 0);
    }

    void setUploadMemory(int mode) {
        edit().putInt("upload_memory", mode).commit();
    }

    static boolean sustainedSupported(Context c) {
        // getSystemService can return null, which is read as unsupported.
        PowerManager pm = c.getSystemService(PowerManager.class);
        return pm != null && pm.isSustainedPerformanceModeSupported();
    }

    boolean customTextures() {
        return prefs.getBoolean("custom_textures", false);
    }

    void setCustomTextures(boolean on) {
        edit().putBoolean("custom_textures", on).commit();
    }

    String texturePacks() {
        return prefs.getString("texture_packs", "");
    }

    void setTexturePacks(String lines) {
        edit().putString("texture_packs", lines).commit();
    }

    boolean dumpTextures() {
        return prefs.getBoolean("dump_textures", false);
    }

    void setDumpTextures(boolean on) {
        edit().putBoolean("dump_textures", on).commit();
    }

    int hdTextures() {
        // Clamped to 0..1, so any stored value above 1 reads as 1.
        return Math.max(0, Math.min(1, prefs.getInt("hd_textures", 0)));
    }

    void setHdTextures(int mode) {
        edit().putInt("hd_textures", mode).commit();
    }

    int hdCacheMb() {
        // Returned unclamped with default 1024.
        return prefs.getInt("hd_cache_mb", 1024);
    }

    void setHdCacheMb(int mb) {
        edit().putInt("hd_cache_mb", mb).commit();
    }

    boolean textureKeyReport() {
        return prefs.getBoolean("texture_key_report", false);
    }

    void setTextureKeyReport(boolean on) {
        edit().putBoolean("texture_key_report", on).commit();
    }

    int language() {
        return prefs.getInt("language", 0);
    }

    void setLanguage(int index) {
        edit().putInt("language", index).commit();
    }

    String notesSeen() {
        return prefs.getString("notes_seen", "");
    }

    void setNotesSeen(String markers) {
        edit().putString("notes_seen", markers).commit();
    }

    boolean dynamicResolution() {
        return prefs.getBoolean("dynamic_resolution", false);
    }

    void setDynamicResolution(boolean on) {
        edit().putBoolean("dynamic_resolution", on).commit();
    }

    String betaEnded() {
        String msg = prefs.getString("beta_ended", null);
        // Null means no message was stored.
        if (msg == null) return null;
        // a message stored under another code is discarded
        if (prefs.getInt("beta_ended_code", -1) != 21) {
            // The getter clears both keys itself, so a message with a missing or different code is
            // dropped on its first read.
            edit().remove("beta_ended").remove("beta_ended_code").commit();
            return null;
        }
        return msg;
    }

    void clearBetaEnded() {
        edit().remove("beta_ended").remove("beta_ended_code").commit();
    }

    void setBetaEnded(String message) {
        // Stores code 21, the only code betaEnded() accepts.
        edit().putString("beta_ended", message).putInt("beta_ended_code", 21).commit();
    }

    static String resolutionLabel(float scale) {
        // Zero and negative scales are labelled as matching the screen.
        if (scale <= 0f)
            return Tr.t("Match screen");
        // 1.125x of 480 lines is 540
        if (Math.abs(scale - 1.125f) < 0.01f)
            return "540p";
        // Whole scales print without a decimal: 2 gives "2× (960p)", 1.5 gives "1.5× (720p)" and
        // 0.75 gives "0.75× (360p)".
        String name = (scale == Math.rint(scale))
                ? String.valueOf((int) scale) : String.valueOf(scale);
        return name + "\u00d7 (" + Math.round(scale * 480f) + "p)";
    }

    static float drawDistanceScale(int value) {
        // Maps draw_distance 0, 1 and 2 to 1.0, 0.75 and 0.5; any other value, such as -1 or 3,
        // gives 1.0.
        return value == 2 ? 0.5f : value == 1 ? 0.75f : 1.0f;
    }
}
