/*
 * Builds a settings screen inside a caller-supplied LinearLayout, one tab at a time. show() clears
 * the container, reloads AppSettings from storage and runs one section builder, which adds rows
 * through shared row helpers that all finish in card(). A row's callback writes into the
 * AppSettings object, and changed() then saves it to the config file, runs the host's hook and
 * rebuilds the tab from the stored values. Rows preceded by restart() get a restart badge in game,
 * and process-wide static maps remember their first shown values so pendingRestarts() can report
 * which ones differ now. The HD texture cache size is measured on a background thread, and the
 * Textures tab is redrawn when that finishes if it is still open.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the tab builders for one settings container. Every builder appends to rows in display
 * order, so the order of calls inside a builder is the order the user sees.
 */
final class SettingsMenu {
    /**
     * Section ids double as indexes into NAMES and ICONS, so each constant must equal the position
     * of its entry there. Id 4 is SAVE_DATA, declared on its own below, and DEVELOPER (8) is the
     * last entry.
     */
    static final int DISPLAY = 0, GRAPHICS = 1, PERFORMANCE = 2, CONTROLS = 3, CHEATS = 5,
            TEXTURES = 6, SYSTEM = 7, DEVELOPER = 8;

    /**
     * Sits between CONTROLS (3) and CHEATS (5), matching the "Save Data" and ic_save entries at
     * position 4 of the name and icon tables.
     */
    static final int SAVE_DATA = 4;

    /**
     * Returns a new array on each call, in the order the tabs are offered, so a caller may reorder
     * or change it freely. DEVELOPER is left out of this list.
     */
    static int[] gameSections() {
        return new int[] { DISPLAY, GRAPHICS, PERFORMANCE, CONTROLS, SAVE_DATA, CHEATS, TEXTURES, SYSTEM };
    }

    /**
     * Looks up the English title by section id and passes it through Tr.t. An id outside 0 to 8
     * throws ArrayIndexOutOfBoundsException.
     */
    static String name(int section) { return Tr.t(NAMES[section]); }
    private static final String TAG = "RE4";
    private static final String[] NAMES = { "Display", "Graphics", "Performance", "Controls",
            "Save Data", "Cheats", "Textures", "System", "Developer" };

    /**
     * The position of each name is the value stored by settings.setFsr and read by settings.fsr(),
     * because upscalerRow passes that value straight in as the choice index. Reordering the array
     * therefore changes which upscaler a saved value selects.
     */
    static final String[] UPSCALERS = { "Off", "FSR Light", "FSR Full", "SGSR" };


    /**
     * Same indexing rule as name(): position i must be the drawable for section id i.
     */
    static int icon(int section) { return ICONS[section]; }
    private static final int[] ICONS = {
            R.drawable.ic_display, R.drawable.ic_graphics, R.drawable.ic_performance,
            R.drawable.ic_controls, R.drawable.ic_save, R.drawable.ic_cheats,
            R.drawable.ic_textures, R.drawable.ic_system, R.drawable.ic_developer };

    /**
     * Row callbacks: a toggle receives the new on/off state, a choice or slider receives the index
     * of the option picked, a sensitivity row receives one of the SENSITIVITIES values.
     */
    interface Toggle { void set(boolean value); }
    interface Choice { void pick(int index); }
    interface Sensitivity { void set(float value); }
    /**
     * Builds the rows for any tab without a builder here (SYSTEM, DEVELOPER and any other id),
     * using the public row helpers of the menu it is handed.
     */
    interface SystemRows { void fill(SettingsMenu ui); }

    /**
     * Used for views, system services and file access; the menu's Android views are all created
     * against it.
     */
    private final Activity activity;
    /**
     * The container every row is appended to; show() empties it before each rebuild.
     */
    private final LinearLayout rows;
    /**
     * In game, rows marked by restart() get a badge, the HD cache Clear button is withheld, and
     * the Stage Select and controller bar buttons become available.
     */
    private final boolean inGame;
    /**
     * Run after each save in changed(); may be null.
     */
    private final Runnable onChanged;
    /**
     * The tab last passed to show(); background callbacks compare it with TEXTURES so they redraw
     * only when that tab is still open.
     */
    private int section;
    /**
     * Host hooks. Each one is checked for null before it is run.
     */
    SystemRows systemRows;
    Runnable languageChanged;

    /**
     * Open the controller bar and the stage list; their buttons are offered only in game and while
     * the hook is set.
     */
    Runnable openControllerBar;
    Runnable openStageSelect;
    /**
     * Run at the end of every show(), after the restart tracking for the new rows has been
     * updated.
     */
    Runnable pendingChanged;

    /**
     * Replaced with a fresh instance on every show(), so rows always start from what is stored,
     * not from edits kept only in memory.
     */
    private AppSettings settings;

    SettingsMenu(Activity activity, LinearLayout rows, boolean inGame, Runnable onChanged) {
        this.activity = activity;
        this.rows = rows;
        this.inGame = inGame;
        this.onChanged = onChanged;
        // Loaded here as well, so the object exists before the first show() call.
        settings = new AppSettings(activity);
    }

    int section() { return section; }

    /**
     * A failed write is only logged: the new value stays in the in-memory settings and the screen
     * carries on, but it is lost once show() reloads from storage.
     */
    private void save() {
        try { AppFiles.writeConfig(activity, settings); } catch (Exception e) {
            Log.e(TAG, "could not save the settings", e);
        }
    }

    /**
     * Order matters: the value is saved first, so the host hook and the reload inside show() both
     * see it, and the redraw last rebuilds the tab with the new value selected.
     */
    void changed() {
        save();
        if (onChanged != null) onChanged.run();
        show(section);
    }

    /**
     * Rebuilds one tab from scratch. Each helper call appends a row, so the whole tab is recreated
     * and old views and listeners are dropped.
     */
    void show(int tab) {
        // Entering the Textures tab from another tab forgets the cached HD size, so it is measured
        // again. This is skipped while a measure or clear job runs, so the value that job posts is
        // not discarded.
        if (tab == TEXTURES && section != tab && !hdBusy) hdCacheBytes = -1;
        section = tab;
        // Reloaded before building, so values written by other screens or by the sheets opened
        // from here are shown.
        settings = new AppSettings(activity);
        rows.removeAllViews();
        switch (tab) {
            case DISPLAY: showDisplay(); break;
            case GRAPHICS: showGraphics(); break;
            case PERFORMANCE: showPerformance(); break;
            case CONTROLS: showControls(); break;
            case SAVE_DATA: showSaveData(); break;
            case CHEATS: showCheats(); break;
            case TEXTURES: showTextures(); break;
            // SYSTEM, DEVELOPER and any other id land here; with no systemRows set the tab stays
            // empty.
            default: if (systemRows != null) systemRows.fill(this); break;
        }
        // Runs after the rows are built, because building them is what updates PENDING through
        // restartName().
        if (pendingChanged != null) pendingChanged.run();
    }

    /**
     * Keyed by translated row title: the value each restart row had the first time it was shown in
     * this process. Static, so it outlives any single menu instance.
     */
    private static final Map<String, String> START_VALUES = new HashMap<>();
    /**
     * Title to "old → new" text for restart rows whose current value differs from START_VALUES. A
     * LinkedHashMap keeps the entries in the order they were added.
     */
    private static final Map<String, String> PENDING = new LinkedHashMap<>();
    /**
     * Set by choiceRow, sliderRow and multiRow just before they call card(), read by restartName()
     * and cleared by card(), so it only ever describes the row being built.
     */
    private String rowValue;
    /**
     * Set by restart() and consumed by the next card() call, which clears it.
     */
    private boolean pendingRestart;


    /**
     * Saves, runs the host hook and redraws through changed(), which applies the setting the
     * caller has just written.
     */
    private void confirmRestart(String name, String value, String previous, Runnable revert) {
        changed();
    }

    /**
     * A key is free unless the active low-end preset holds it; held keys are shown disabled.
     */
    private boolean free(String key) { return !settings.lowEndHolds(key); }

    /**
     * Adds the preset note under a row's description when the key is held. For example, with the
     * Low-End preset on, "display_lines" gets the extra line telling the user to turn the preset
     * off.
     */
    private String held(String key, String description) {
        return free(key) ? description
                : description + "\n" + Tr.t("Set by the Preset: turn the preset off to change it.");
    }

    /**
     * A free key gets a working Off/On toggle. A held key gets a disabled Off/On choice row with a
     * callback that does nothing, so its value is shown but cannot be changed.
     */
    private void heldToggle(String key, String title, String description, boolean value,
            Toggle toggle) {
        if (free(key)) toggleRow(title, description, value, toggle);
        else choiceRow(title, held(key, description),
                new String[] { Tr.t("Off"), Tr.t("On") }, value ? 1 : 0, false, i -> {});
    }

    /**
     * getRealMetrics reports the full physical display, including the area under the system bars,
     * so the sizes below describe the whole screen.
     */
    static DisplayMetrics screenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Returns the number of picture lines sent to the screen. A stored size is used only if it is
     * positive and below 95% of the screen's short side; otherwise the screen's own lines are
     * used. With a 1080-line screen: 720 gives 720, 1080 is not below 1026 and gives 1080, and 0
     * gives 1080.
     */
    static int outputLines(Activity activity, AppSettings settings) {
        DisplayMetrics metrics = screenMetrics(activity);
        int nativeLines = Math.min(metrics.widthPixels, metrics.heightPixels);
        int lines = settings.displayLines();
        return lines > 0 && lines < nativeLines * 0.95f ? lines : nativeLines;
    }

    /**
     * Builds the Display Resolution row from AppSettings.DISPLAY_LINES and shows this screen's
     * real size in its description.
     */
    private void displayResolutionRow() {
        int[] sizes = AppSettings.DISPLAY_LINES;
        String[] names = new String[sizes.length];
        int current = 0;
        for (int i = 0; i < sizes.length; i++) {
            // A size of 0 means the screen's own size and is labelled "Screen"; every other size
            // is shown as lines with a "p", for example "720p".
            names[i] = sizes[i] == 0 ? Tr.t("Screen") : sizes[i] + "p";
            // If the stored size is not in the list, the row falls back to index 0.
            if (sizes[i] == settings.displayLines()) current = i;
        }
        // The long side is given as columns and the short side as lines, so a portrait or
        // landscape reading gives the same text, for example 2400×1080.
        DisplayMetrics metrics = screenMetrics(activity);
        int nativeLines = Math.min(metrics.widthPixels, metrics.heightPixels);
        int nativeColumns = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Marks this row as needing a game restart.
        restart(null);
        choiceRow(Tr.t("Display Resolution"),
            held("display_lines",
            Tr.t("The picture the game sends to the screen, which stretches it for free. Lower takes GPU work off every frame, menus too: steadier fps on a slow phone, blurrier picture. This screen: ")
            + nativeColumns + "\u00d7" + nativeLines
            + Tr.t(" (a size at or above it changes nothing).")),
            names, current, free("display_lines"),
            i -> { settings.setDisplayLines(sizes[i]); });
    }

    /**
     * Display tab: screen, gameplay, minimap and overlay groups, built in that order.
     */
    private void showDisplay() {
        group(Tr.t("Screen"));
        choiceRow(Tr.t("Language"),
            Tr.t("The menus' language. Auto follows the phone's region: Indonesian in Indonesia, English elsewhere."),
            new String[] { Tr.t("Auto"), "English", "Bahasa Indonesia" },
            settings.language(), true, index -> {
            // The language index is stored before Tr.init so the reinitialised translations pick
            // it up.
            settings.setLanguage(index);
            Tr.init(activity);
            // Both restart maps are keyed by translated titles, which change with the language;
            // clearing them stops old-language keys from showing up as pending restarts.
            START_VALUES.clear();
            PENDING.clear();
            // Saves and redraws the tab in the new language before the host is told, so the host
            // sees the saved value.
            changed();
            if (languageChanged != null) languageChanged.run();
        });
        choiceRow(Tr.t("Aspect Ratio"),
            Tr.t("The shape of the picture.") + " "
            + Tr.t("Fill Screen covers the whole screen; Fill Screen + Bars keeps the game's black bars at the top and bottom.")
            + " " + Tr.t("4:3 Full Screen stretches the original 4:3 picture to the whole screen."),
            new String[] { Tr.t("Original 4:3"), "16:9", Tr.t("Fill Screen"),
                Tr.t("Fill Screen + Bars"), Tr.t("4:3 Full Screen") },
            settings.aspectMode(), true, index -> { settings.setAspectMode(index); });
        // The Render Resolution row is built by its own method, which has package access.
        resolutionRow();
        displayResolutionRow();
        brightnessRow();

        group(Tr.t("Gameplay"));
        choiceRow(Tr.t("Laser Color"), Tr.t("The color of the laser sight and its dot."),
            new String[] { Tr.t("Red"), Tr.t("Blue"), Tr.t("Yellow"), Tr.t("Green") },
            settings.laserColor(), true, index -> { settings.setLaserColor(index); });
        choiceRow(Tr.t("Crosshair"),
            Tr.t("A sight where the laser hits while aiming, shown even when the laser line is hard to see or turned off by Disable Effects."),
            new String[] { Tr.t("Off"), "+", Tr.t("Dot") },
            settings.crosshair(), true, index -> { settings.setCrosshair(index); });
        {
            // Percent steps offered for the crosshair; the setter stores the percent itself, not
            // the index.
            int[] sizes = { 50, 75, 100, 125, 150, 200 };
            String[] sizeLabels = new String[sizes.length];
            // Index 2 (100%) is shown when the stored size is not one of the steps.
            int index = 2;
            for (int i = 0; i < sizes.length; i++) {
                sizeLabels[i] = sizes[i] + "%";
                if (sizes[i] == settings.crosshairSize()) index = i;
            }
            // The slider is greyed out while the crosshair is Off (value 0).
            sliderRow(Tr.t("Crosshair Size"), sizeLabels, index, settings.crosshair() != 0,
                i -> settings.setCrosshairSize(sizes[i]));
        }
        choiceRow(Tr.t("Camera Distance"),
            Tr.t("A wider view behind the player, as if the camera stood farther back. Cutscenes, the scope, menus and Separate Ways keep the normal view."),
            new String[] { Tr.t("Default"), "1.5x", "2x" },
            settings.cameraDistance(), true, index -> { settings.setCameraDistance(index); });
        toggleRow(Tr.t("Speedrun Mode"),
            Tr.t("A timer in the top right: the game's own play time (IGT), real time since New Game (RTA) and the time of each chapter, also saved to speedrun.csv. Cheats and Stage Select are off while it is on."),
            settings.speedrunMode(), on -> { settings.setSpeedrunMode(on); });

        group(Tr.t("Minimap"));
        minimapRows();

        group(Tr.t("Performance Overlay"));
        heldToggle("show_fps", Tr.t("Performance Overlay"),
            Tr.t("A see-through bar at the top of the game with FPS and phone stats."),
            settings.showFps(), on -> { settings.setShowFps(on); });
        // Shows the stored style but is greyed out, with a hint instead of the description, while
        // the overlay is off.
        choiceRow(Tr.t("Overlay Style"),
            settings.showFps()
            ? Tr.t("Bar: one see-through bar at the top centre. Minimal: no bar, the FPS large in the top left with the other items under it.")
            : Tr.t("Turn Performance Overlay on to choose."),
            new String[] { Tr.t("Bar"), Tr.t("Minimal") },
            settings.overlayStyle(), settings.showFps(), index -> settings.setOverlayStyle(index));
        {
            String[] itemNames = {
                Tr.t("FPS"), Tr.t("CPU %"), Tr.t("GPU %"), Tr.t("Battery"),
                Tr.t("Temperature \u00b0C"), Tr.t("Details (ms, draws, RAM)"), Tr.t("Frametime Graph")
            };
            // Bits 0 to 5 of the stored mask map to the first six chips, in the order of
            // itemNames.
            int mask = settings.overlayItems();
            boolean[] picked = new boolean[7];
            for (int i = 0; i < 6; i++) picked[i] = (mask & (1 << i)) != 0;
            // The seventh chip is a separate boolean, not a mask bit, so picked has one slot more
            // than the loop fills.
            picked[6] = settings.frameGraph();
            multiRow(Tr.t("Overlay Items"),
                settings.showFps()
                ? Tr.t("Tap to show or hide each one. FPS counts the frames the game really draws a second. CPU is how busy the game's thread is: near 100% means the phone's CPU is the limit.")
                : Tr.t("Turn Performance Overlay on to choose."),
                itemNames, picked, settings.showFps(), index -> {
                    // The last chip is the frametime graph, the others are bits of the overlay mask.
                    if (index == 6) { settings.setFrameGraph(!settings.frameGraph()); return; }
                    // XOR flips one bit and keeps the others. For example, mask 0b000101 with
                    // index 1 becomes 0b000111, and tapping again gives 0b000101 back.
                    settings.setOverlayItems(settings.overlayItems() ^ (1 << index));
                });
        }
    }

    /**
     * Builds the Render Resolution slider from AppSettings.RESOLUTION_SCALES, with labels from
     * AppSettings.resolutionLabel.
     */
    void resolutionRow() {
        float[] scales = AppSettings.RESOLUTION_SCALES;
        String[] labels = new String[scales.length];
        float scale = settings.resolutionScale();
        int index = 0;
        for (int i = 0; i < scales.length; i++) {
            labels[i] = AppSettings.resolutionLabel(scales[i]);
            // Selects the closest listed scale to the stored one. The test is strict, so on a tie
            // the earlier step is kept.
            if (Math.abs(scales[i] - scale) < Math.abs(scales[index] - scale)) index = i;
        }
        sliderRow(Tr.t("Render Resolution"), labels, index, true,
            i -> { settings.setResolutionScale(scales[i]); });
    }

    /**
     * Builds the minimap toggle and its option rows; every option row is greyed out while the
     * minimap is off.
     */
    private void minimapRows() {
        // Read once, before the rows are built: all the dependent rows use this snapshot for their
        // enabled state.
        boolean on = settings.minimap();
        toggleRow(Tr.t("Minimap"),
            Tr.t("A small map of the room in a corner: its walls, Leon's arrow and the characters around him. Hidden in cutscenes and menus."),
            on, value -> { settings.setMinimap(value); changed(); });
        String[] names = {
            Tr.t("Enemies"), Tr.t("Ashley / Luis"), Tr.t("Animals"), Tr.t("Items")
        };
        int mask = settings.minimapMarkers();
        boolean[] picked = new boolean[4];
        // Bit i of the stored mask controls chip i: enemies, companions, animals, items.
        for (int i = 0; i < 4; i++) picked[i] = (mask & (1 << i)) != 0;
        // Each tap flips one bit with XOR, as in the overlay items above.
        multiRow(Tr.t("Minimap Shows"),
            Tr.t("Tap to show or hide each kind. Enemies are dark red, bright red with a pulsing ring once they have spotted Leon, turning orange as they are hurt; bosses purple; Ashley yellow, Luis blue; animals grey. Items are diamonds: green healing, amber ammo, blue the rest."),
            names, picked, on, index -> { settings.setMinimapMarkers(settings.minimapMarkers() ^ (1 << index)); });
        choiceRow(Tr.t("Minimap Turns"),
            Tr.t("With the camera: up is where the camera looks. North up: fixed."),
            new String[] { Tr.t("With the camera"), Tr.t("North up") }, settings.minimapOrientation(), on,
            index -> { settings.setMinimapOrientation(index); });
        choiceRow(Tr.t("Minimap Corner"), Tr.t("Where on the screen it sits."),
            new String[] { Tr.t("Top left"), Tr.t("Top right"), Tr.t("Bottom left"),
                Tr.t("Bottom right") },
            settings.minimapCorner(), on,
            index -> { settings.setMinimapCorner(index); });
        choiceRow(Tr.t("Minimap Zoom"), Tr.t("How much of the room it shows."),
            new String[] { Tr.t("Near"), Tr.t("Medium"), Tr.t("Far") },
            settings.minimapZoom(), on,
            index -> { settings.setMinimapZoom(index); });
        {
            // Default index 3 (30%) is shown when the stored size is not one of these steps.
            int[] sizes = { 15, 20, 25, 30, 35, 40, 45, 50, 55, 60 };
            String[] sizeLabels = new String[sizes.length];
            int index = 3;
            for (int i = 0; i < sizes.length; i++) {
                sizeLabels[i] = sizes[i] + "%";
                if (sizes[i] == settings.minimapSize()) index = i;
            }
            sliderRow(Tr.t("Minimap Size"), sizeLabels, index, on,
                i -> settings.setMinimapSize(sizes[i]));
        }
        {
            // Default index 6 (80%) is shown when the stored opacity is not one of these steps.
            int[] values = { 20, 30, 40, 50, 60, 70, 80, 90, 100 };
            String[] labels = new String[values.length];
            int index = 6;
            for (int i = 0; i < values.length; i++) {
                labels[i] = values[i] + "%";
                if (values[i] == settings.minimapOpacity()) index = i;
            }
            sliderRow(Tr.t("Minimap Opacity"), labels, index, on,
                i -> settings.setMinimapOpacity(values[i]));
        }
    }

    /**
     * Builds a slider from -50 to +50 in steps of 10; the setter stores the value itself.
     */
    private void brightnessRow() {
        int[] values = { -50, -40, -30, -20, -10, 0, 10, 20, 30, 40, 50 };
        String[] names = new String[values.length];
        // Index 5 is the 0 step, shown when the stored brightness is not a multiple of 10 in
        // range.
        int current = 5;
        for (int i = 0; i < values.length; i++) {
            // Only positive values get a "+"; negatives already carry their minus sign and 0 shows
            // as "0".
            names[i] = values[i] > 0 ? "+" + values[i] : String.valueOf(values[i]);
            if (values[i] == settings.brightness()) current = i;
        }
        sliderRow(Tr.t("Brightness"), names, current, true,
            index -> settings.setBrightness(values[index]));
    }

    /**
     * Builds the Upscaler choice from UPSCALERS, translating each name; the row is disabled while
     * the preset holds "fsr_on".
     */
    void upscalerRow() {
        String[] names = new String[UPSCALERS.length];
        for (int i = 0; i < names.length; i++) names[i] = Tr.t(UPSCALERS[i]);
        choiceRow(Tr.t("Upscaler"),
            held("fsr_on",
            Tr.t("Keeps a picture rendered below the screen's resolution sharp when it is stretched. FSR Light sharpens it and costs almost nothing. FSR Full adds FSR1's edge-aware upscale: sharpest, but several ms on a small phone GPU. SGSR: Qualcomm's edge-aware upscale in one pass, lighter than FSR Full.")),
            names, settings.fsr(), free("fsr_on"), value -> settings.setFsr(value));
    }

    /**
     * Graphics tab. Each setting in the compatibility, renderer and driver rows is marked for
     * restart before its row is built.
     */
    private void showGraphics() {
        upscalerRow();

        choiceRow(Tr.t("Texture Detail"),
            held("texture_filter",
            Tr.t("Keeps the ground, walls and characters sharp at low Render Resolution and when seen at an angle. Sharpest costs a little more on a small phone GPU.")),
            new String[] { Tr.t("Original"), Tr.t("Sharp"), Tr.t("Sharpest") }, settings.textureFilter(),
            free("texture_filter"), index -> settings.setTextureFilter(index));

        // restart() covers only the next row built, so every restart row needs its own call.
        restart(null);
        choiceRow(Tr.t("Graphics Compatibility"),
            Tr.t("Fixes for phone GPUs whose drivers break the 3D models (scrambled textures, stretched characters). Auto uses them where needed."),
            new String[] { Tr.t("Auto"), Tr.t("On"), Tr.t("Off") }, settings.gpuCompat(),
            true, index -> settings.setGpuCompat(index));

        restart(null);
        // The two lists are filled in step, so position i of rendererNames names the renderer id
        // at position i of renderers.
        List<Integer> renderers = new ArrayList<>();
        List<String> rendererNames = new ArrayList<>();
        int current = 0;
        for (int renderer : AppSettings.RENDERER_ORDER) {
            // Renderers that cannot run with the current settings and driver are skipped and never
            // offered.
            if (!GpuDrivers.rendererRuns(activity, settings, renderer)) continue;

            // The selected index is the position the effective renderer takes in the filtered
            // list. If it is not listed, the row falls back to index 0.
            if (renderer == GpuDrivers.effectiveRenderer(activity, settings)) current = renderers.size();
            renderers.add(renderer);
            rendererNames.add(Tr.t(AppSettings.rendererName(renderer)));
        }
        // When a driver is installed, an extra sentence is added to the description.
        GpuDrivers.Driver driver = GpuDrivers.find(activity, settings.gpuDriver());
        choiceRow(Tr.t("Renderer"),
            Tr.t("Auto picks one for this phone (the Vulkan renderer on most). Vulkan: the game talks to the Vulkan driver directly. WebGPU: the WebGPU (Dawn) renderer, for phones whose Vulkan renderer shows broken graphics. OpenGL ES (Experimental): WebGPU on OpenGL ES, for phones whose Vulkan driver shows a black screen or closes the game.")
            + (driver == null ? "" : " " + Tr.t("With an installed GPU driver, only the renderers that run on it are listed (never OpenGL ES: the driver is Vulkan only).")),
            rendererNames.toArray(new String[0]), current,
            true, index -> {
                // Maps the row index back to a renderer id through the filtered list, since
                // positions and ids differ once entries are skipped.
                int value = renderers.get(index);
                // The old value is captured before it is overwritten, so it can be passed as the
                // previous value.
                int before = settings.renderer();
                settings.setRenderer(value);
                confirmRestart(Tr.t("Renderer"), AppSettings.rendererName(value),
                               AppSettings.rendererName(before), () -> settings.setRenderer(before));
            }, false);
        // Driver rows follow the renderer row on the same tab.
        showGpuDrivers();
    }

    /**
     * Adds the audio, log, shader cache, device info and reset rows. inGame comes in as a
     * parameter and is handed on to the reset sheet.
     */
    void reportRows(boolean inGame) {
        toggleRow(Tr.t("Recording-Friendly Audio"),
            Tr.t("For screen recordings: some phones play the game's sound on a fast path that recordings miss, so the video comes out silent. On keeps the sound on the regular path, with a little more delay. Applies when the game starts again."),
            settings.recordingAudio(), on -> { settings.setRecordingAudio(on); });

        // Without file access, Share Log shows an explanation and no button; a null button text
        // makes valueRow draw a disabled dash.
        boolean access = AppFiles.hasFileAccess(activity);
        actionRow(Tr.t("Share Log"),
            access
            ? Tr.t("Sends the log of the game runs you pick (the one that crashed first) with the device info, as one zip: to Discord, Telegram, WhatsApp or anywhere else.")
            : Tr.t("Needs \"All files access\" for this app, to read the logs."),
            access ? Tr.t("Share") : null,
            () -> LogShare.show(activity));

        actionRow(Tr.t("Share Shader Cache"),
            Tr.t("Sends the list of shaders this phone has used, as one zip. Testers: send it to the developer so a later version can prepare them ahead and stutter less."),
            Tr.t("Share"), () -> LogShare.shareShaderCache(activity));

        actionRow(Tr.t("Device Info"), LogShare.deviceInfo(activity).trim(),
                  Tr.t("Copy"), () -> LogShare.copyDeviceInfo(activity));

        // After a reset the SYSTEM tab is redrawn, so the rows show the new values.
        actionRow(Tr.t("Reset and Clear"),
            Tr.t("Reset all settings, clear the HD texture and shader caches, the testing options or the logs, in one place."),
            Tr.t("Choose"), () -> DevTools.showReset(activity, inGame, () -> show(SYSTEM)));

    }

    /**
     * Textures tab: custom texture packs first, then the mod tools, then the HD texture options.
     */
    private void showTextures() {
        showCustomTextures();

        group(Tr.t("Mod Tools"));
        showTextureTools();

        group(Tr.t("HD Textures"));
        showHdTextures();
    }

    /**
     * Static, so every menu instance shares them. hdBusy blocks a second cache job while one runs;
     * hdCacheBytes is the last measured size, and -1 means it is not known yet.
     */
    private static boolean hdBusy;
    private static long hdCacheBytes = -1;

    /**
     * Measures or clears the HD cache folder on a background thread, then posts the result back to
     * the UI thread.
     */
    private void hdCacheWork(File dir, boolean clear) {
        // While a job runs, further calls return at once; the running job posts its own result.
        if (hdBusy) return;
        // Set on the calling thread before the worker starts, so a redraw straight after this call
        // already shows the busy state.
        hdBusy = true;
        new Thread(() -> {
            if (clear) AppFiles.deleteRecursively(dir);
            // After a clear the size is taken as 0 without reading the folder again.
            long bytes = clear ? 0 : AppFiles.folderSize(dir);
            // The shared fields are written on the UI thread only, which is the thread that reads
            // them while building rows.
            activity.runOnUiThread(() -> {
                hdBusy = false;
                hdCacheBytes = bytes;
                // The tab is redrawn only if the user is still on Textures and the activity is not
                // closing.
                if (section == TEXTURES && !activity.isFinishing()) show(section);
            });
        }, "hd-cache-size").start();
    }

    /**
     * Builds the HD texture choice, the storage limit and the cache size row with its Clear
     * button.
     */
    private void showHdTextures() {
        restart(null);
        choiceRow(Tr.t("HD Textures"),
            held("hd_textures",
                Tr.t("Makes the game's textures twice as sharp: each one is upscaled in the background the first time it appears (blurry, then sharp) and kept for next time. Uses more RAM and storage.")
                + (weakPhone() ? Tr.t(" This phone has little RAM or renders below 1x: the gain is small.") : "")),
            new String[] { Tr.t("Off"), Tr.t("Live") },
            settings.hdTextures(), free("hd_textures"), index -> {
                int before = settings.hdTextures();
                settings.setHdTextures(index);
                confirmRestart(Tr.t("HD Textures"),
                    index == 1 ? Tr.t("Live") : "off",
                    before == 1 ? Tr.t("Live") : "off",
                    () -> settings.setHdTextures(before));
            }, false);
        {
            // Index 1 is shown when the stored limit is not one of the listed sizes.
            int[] values = AppSettings.HD_CACHE_SIZES;
            String[] labels = { Tr.t("512 MB"), Tr.t("1 GB"), Tr.t("2 GB") };
            int index = 1;
            for (int i = 0; i < values.length; i++) if (values[i] == settings.hdCacheMb()) index = i;
            restart(null);
            choiceRow(Tr.t("HD Texture Storage"), settings.hdTextures() != 0
                    ? Tr.t("The most storage the sharper textures may take; once full, no new ones are made.")
                    : Tr.t("Turn HD Textures on to choose."),
                labels, index, settings.hdTextures() != 0,
                i -> settings.setHdCacheMb(values[i]));
        }

        // With no cache folder the size row shows a dash and no measurement starts.
        File dir = AppFiles.hdCacheDir();
        // Starts a measurement only when the size is unknown; the job redraws this tab once it has
        // a number.
        if (dir != null && hdCacheBytes < 0) hdCacheWork(dir, false);
        // Clamped so the unknown marker -1 is never formatted or used to enable Clear.
        final long bytes = Math.max(0, hdCacheBytes);
        // Shows "…" while a job runs or the size is unknown. Otherwise it shows whole MiB, for
        // example 524288000 bytes as "500 MB".
        valueRow(Tr.t("HD Texture Cache"), dir == null ? "\u2013"
                : hdBusy || hdCacheBytes < 0 ? "\u2026"
                : String.format(Locale.ROOT, "%.0f MB", bytes / 1048576.0),
            bytes > 0 && !hdBusy && !inGame ? Tr.t("Clear") : null,
            this::confirmClearHdCache);
    }

    /**
     * Opens a confirmation sheet; only its Clear action touches the cache.
     */
    private void confirmClearHdCache() {
        new Sheet(activity, Tr.t("Clear HD Texture Cache?"),
                Tr.t("The sharper textures are made again while you play."))
            .action(Tr.t("Clear"), null, true, true, () -> {
                // The folder is looked up again when the action runs, rather than reusing the one
                // the row was built with.
                File dir = AppFiles.hdCacheDir();
                if (dir != null) hdCacheWork(dir, true);
                // Redraws at once: hdBusy is already set, so the size row shows "…" until the
                // clearing job finishes.
                changed();
            })
            .action(Tr.t("Cancel"), null, false, false, null).show();
    }

    /**
     * Flags a phone as weak when it reports under 4,500 MiB of RAM (4,718,592,000 bytes) or
     * renders below 1x.
     */
    private boolean weakPhone() {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // If the service is missing, totalMem stays 0 and only the render scale test counts.
        if (am != null) am.getMemoryInfo(mi);
        float scale = settings.resolutionScale();
        // A scale of 0 or below is not counted as below 1x. For example, a 4 GiB phone at 1x is
        // weak, and an 8 GiB phone at 0.75x is weak too.
        return (mi.totalMem > 0 && mi.totalMem < 4_500L * 1024 * 1024) || (scale > 0f && scale < 1f);
    }

    /**
     * Builds the Custom Textures toggle, the status notes, one row per pack and the folder row.
     */
    private void showCustomTextures() {
        final String dir = folderName("Textures");
        // Without file access the toggle is disabled and the tab stops after a warning, since
        // packs cannot be read.
        boolean folders = AppFiles.hasFileAccess(activity);
        restart(null);
        toggleRow(Tr.t("Custom Textures"), null, settings.customTextures(), folders,
                value -> settings.setCustomTextures(value));
        if (!folders) {
            note(Tr.t("Needs \"All files access\" for this app, to read ") + dir + ".", Ui.WARNING);
            return;
        }

        // Packs come from the texture folder together with their saved order and tick state.
        File textures = AppFiles.textureDir();
        List<TexturePacks.Pack> packList = TexturePacks.load(settings, textures);
        boolean live = settings.customTextures();
        // Refreshed on every draw, before the status notes, pack rows and info sheet read it.
        used = TexturePacks.used(textures);
        // The callback redraws this tab only if it is still the one open.
        TexturePacks.countMissing(activity, textures, packList, () -> {
            if (section == TEXTURES) show(section);
        });
        // Maps a pack name to how many of its textures are also in a ticked pack above it.
        Map<String, Integer> covered = TexturePacks.overridden(packList);


        showTextureStatus(packList, covered, live, dir);

        // In game, the group title carries the restart marker, since pack changes apply when the
        // game starts again.
        group(Tr.t("Mods") + (inGame ? "  \u27f3 Restart" : ""));
        if (packList.isEmpty()) {
            note(Tr.t("No mods yet. Put each mod in its own folder in ") + dir
                + Tr.t(" (how: README.txt there)."), Ui.SECONDARY);
        } else {
            note(Tr.t("Tap a mod to tick it, i for what was found in it. The higher mod wins when two change the same texture."),
                    Ui.MUTED);
        }
        // Rows follow the list order, which is also the priority order: the higher pack wins.
        for (int i = 0; i < packList.size(); i++) packRow(packList, i, live, covered);

        // The Tick all and Untick all chips only appear when there are at least two packs.
        if (packList.size() > 1) {
            LinearLayout both = new LinearLayout(activity);
            // Counts down so "Tick all" (i = 1) is added first on the left, and only the second
            // chip gets a left margin.
            for (int i = 1; i >= 0; i--) {
                final boolean ticked = i == 1;
                TextView chip = Ui.chip(activity,
                        Tr.t(ticked ? "Tick all" : "Untick all").toUpperCase(Locale.ROOT),
                        false, live, v -> {
                    // Every pack takes the same state, then the list is saved and the tab is
                    // rebuilt.
                    for (TexturePacks.Pack pack : packList) pack.on = ticked;
                    TexturePacks.save(settings, packList);
                    changed();
                });
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        0, dp(28), 1);
                if (!ticked) param.leftMargin = dp(4);
                both.addView(chip, param);
            }
            rows.addView(both, Ui.matchWidth(dp(4)));
        }

        // Rescan asks TexturePacks to count again; the button then redraws through valueRow's
        // changed() call.
        valueRow(Tr.t("Mods Folder"), dir, Tr.t("Rescan"), () -> { TexturePacks.recount(); });
    }

    /**
     * Pack name to in-game usage (textures loaded and failed), refreshed in showCustomTextures.
     */
    private Map<String, TexturePacks.Used> used = new HashMap<>();

    /**
     * Adds one line of small text in the given color, with a little space above and below.
     */
    private void note(String text, int color) {
        TextView label = Ui.text(activity, text, 12, color);
        label.setPadding(0, dp(2), 0, dp(4));
        rows.addView(label, Ui.matchWidth(0));
    }

    /**
     * Sums the ticked packs into one summary line plus warnings. It stops early while any pack is
     * still being counted, and after the packed-archive warnings when custom textures are off.
     */
    private void showTextureStatus(List<TexturePacks.Pack> packs,
            Map<String, Integer> covered, boolean live, String dir) {
        int usable = 0, ticked = 0, shadowed = 0, empty = 0, unrecognised = 0;
        int hit = 0, failed = 0, unreadable = 0;
        long bytes = 0;
        String failedExample = null;
        boolean allCounted = true;
        for (TexturePacks.Pack pack : packs) {
            TexturePacks.Info info = TexturePacks.info(pack.name);
            // A pack without info is still being counted: the whole summary waits for it, and
            // unticked packs are not added up.
            if (info == null) { allCounted = false; continue; }
            if (!pack.on) continue;
            ticked++;
            // Duplicates inside a pack count once. For example, ticked packs with 100 valid (5
            // duplicates) and 50 valid give 145; with 20 covered by a higher pack, the line reads
            // 125 textures.
            usable += info.valid - info.duplicates;
            bytes += info.bytes;
            if (info.valid == 0) empty++;
            if (info.seen == 0 && info.valid > 0) unrecognised++;
            unreadable += info.unreadable;
            TexturePacks.Used usage = used.get(pack.name);
            if (usage != null) { hit += usage.ok; failed += usage.failed;
                    // Only the first failed sample found, in list order, is quoted.
                    if (failedExample == null) failedExample = usage.failedSample; }
            Integer coveredCount = covered.get(pack.name);
            if (coveredCount != null) shadowed += coveredCount;
        }


        // The first matching case wins: still counting, then off, then nothing ticked, then the
        // totals.
        note(!allCounted ? Tr.t("Checking the mods\u2026")
                : !live ? Tr.t("Off: the game uses its own textures.")
                : ticked == 0 ? Tr.t("No mod ticked: the game uses its own textures.")
                : String.format(Locale.ROOT, Tr.t("%d mods on, %d textures, %s"),
                        ticked, usable - shadowed, megabytes(bytes)),
                Ui.SECONDARY);

        // Nothing else is shown until every pack has been counted.
        if (!allCounted) return;

        if (live && ticked > 0) {
            if (hit > 0) {
                note(String.format(Locale.ROOT,
                        inGame ? Tr.t("\u2713 In game now: %d textures replaced so far.") : Tr.t("\u2713 Last time in game: %d textures replaced."), hit), Ui.SUCCESS);
            } else {
                note(inGame ? Tr.t("In game now: no texture replaced yet (they load when the game shows them).")
                        : Tr.t("Not used in game yet: start the game, and the mods' textures load as they show."),
                        Ui.MUTED);
            }
        }

        // Packed archives are reported even while custom textures are off.
        for (String archive : TexturePacks.archives()) {
            note("\u26a0 " + archive + Tr.t(" is still packed: unpack it into its own folder in ")
                    + dir + Tr.t(", then Rescan."), Ui.WARNING);
        }

        // The warnings below only matter when the game is using custom textures.
        if (!live) return;

        if (failed > 0) {
            note(String.format(Locale.ROOT,
                    Tr.t("\u26a0 %d textures could not be read by the game, for example %s: tap i on its mod."),
                    failed, failedExample), Ui.WARNING);
        }

        if (unreadable > 0) {
            note(String.format(Locale.ROOT, Tr.t("\u26a0 %d files are neither PNG nor DDS inside (often a JPEG renamed): the game skips them."), unreadable), Ui.WARNING);
        }

        if (empty > 0) {
            note(Tr.t("\u26a0 A ticked mod has no texture the game can use: tap i on it."), Ui.WARNING);
        }

        if (unrecognised > 0) {
            note(Tr.t("\u26a0 A ticked mod matches none of the textures in Dump: it may be for another game or version (this one is RB4E08)."),
                Ui.WARNING);
        }

        if (shadowed > 0) {
            note(String.format(Locale.ROOT,
                    Tr.t("%d textures are in more than one ticked mod: the higher mod's are used."), shadowed),
                Ui.MUTED);
        }

        long ramMb = DeviceProfile.ramMb(activity);
        // Warns when the ticked packs exceed a quarter of the RAM in MiB. For example, on 4096 MB
        // a total above 1024 MB triggers it; a RAM reading of 0 or less skips the check.
        if (ramMb > 0 && bytes / 1_048_576 > ramMb / 4) {
            note(Tr.t("\u26a0 The ticked mods are large for this phone's RAM: loading can stutter, or the system can close the game. Untick some, or use a smaller pack."),
                Ui.WARNING);
        }
    }

    /**
     * From 1 GiB up, shows gigabytes with one decimal, so 1610612736 gives "1.5 GB". Below that it
     * rounds up to whole MiB, so 1.2 MiB gives "2 MB" and 0 gives "0 MB".
     */
    private static String megabytes(long bytes) {
        if (bytes >= 1_073_741_824L)
                return String.format(Locale.ROOT, "%.1f GB", bytes / 1_073_741_824.0);

        return String.format(Locale.ROOT, "%.0f MB", Math.ceil(bytes / 1_048_576.0));
    }

    /**
     * Builds one pack row: switch, name, a status summary, the info chip and the move up and down
     * chips.
     */
    private void packRow(List<TexturePacks.Pack> packs, int i, boolean live,
            Map<String, Integer> covered) {
        TexturePacks.Pack pack = packs.get(i);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));

        // Shows off while custom textures are off, whatever the pack's own tick.
        View toggle = Ui.toggle(activity, pack.on && live);
        row.addView(toggle);

        // The loose-files entry gets a translated label instead of its folder name.
        boolean loose = pack.name.equals(TexturePacks.LOOSE);
        TextView name = Ui.text(activity, loose ? Tr.t("(Loose files)") : pack.name, 13, Ui.TEXT);
        name.setSingleLine(true);
        // Long names are cut in the middle, so both the start and the end stay readable.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams namep = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        namep.leftMargin = dp(8);
        row.addView(name, namep);

        TexturePacks.Info info = TexturePacks.info(pack.name);
        Integer shared = covered.get(pack.name);
        String summary;
        int color = Ui.SECONDARY;
        // The summary takes the first case that holds: still counting, nothing usable, load
        // failures, textures in use, names not seen in the dump, covered files, then the plain
        // file count.
        if (info == null) summary = "\u2026";
        else if (info.valid == 0) {
            summary = Tr.t(info.unreadable > 0 ? "\u26a0 unreadable files" : "\u26a0 no valid names");
            color = Ui.WARNING;
        } else {
            TexturePacks.Used usage = used.get(pack.name);
            if (pack.on && live && usage != null && usage.failed > 0) {
                summary = String.format(Locale.ROOT, Tr.t("\u26a0 %d failed"), usage.failed);
                color = Ui.WARNING;
            } else if (pack.on && live && usage != null && usage.ok > 0) {
                summary = String.format(Locale.ROOT, Tr.t("\u2713 %d in use"), usage.ok);
                color = Ui.SUCCESS;
            } else if (pack.on && live && info.seen == 0) {
                summary = Tr.t("\u26a0 not this game?");
                color = Ui.WARNING;
            } else if (pack.on && live && shared != null && shared > 0) {
                summary = String.format(Locale.ROOT, Tr.t("%d files, %d covered"), info.valid, shared);
            } else {
                summary = String.format(Locale.ROOT, Tr.t("%d files"), info.valid);
            }
        }
        TextView stats = Ui.text(activity, summary, 12, color);
        stats.setSingleLine(true);
        row.addView(stats);

        // The info chip is disabled until the pack has been counted.
        TextView more = Ui.chip(activity, "i", false, info != null, v -> showPackInfo(pack, shared));
        more.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams infop = new LinearLayout.LayoutParams(dp(30), dp(28));
        infop.leftMargin = dp(8);
        row.addView(more, infop);

        // delta -1 builds the up chip and +1 the down chip; a chip is disabled past either end of
        // the list or while custom textures are off.
        for (int delta = -1; delta <= 1; delta += 2) {
            final int other = i + delta;
            boolean enabled = live && other >= 0 && other < packs.size();
            TextView order = Ui.chip(activity, delta < 0 ? "\u25b2" : "\u25bc", false, enabled, v -> {
                // Swaps this pack with its neighbour, which changes priority, then saves the order
                // and rebuilds the tab.
                Collections.swap(packs, i, other);
                TexturePacks.save(settings, packs);
                changed();
            });
            order.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(30), dp(28));
            p.leftMargin = dp(2);
            row.addView(order, p);
        }

        // A tap on the row flips the tick only while custom textures are on; otherwise the text is
        // dimmed and the row ignores taps.
        if (live) {
            row.setClickable(true);
            row.setOnClickListener(v -> {
                pack.on = !pack.on;
                TexturePacks.save(settings, packs);
                changed();
            });
        } else {
            name.setAlpha(0.4f); stats.setAlpha(0.4f);
        }
        rows.addView(row, Ui.matchWidth(0));
    }

    /**
     * Opens a sheet with the counts, usage and problems found for one pack.
     */
    private void showPackInfo(TexturePacks.Pack pack, final Integer shared) {
        TexturePacks.Info info = TexturePacks.info(pack.name);
        // Returns without a sheet if the pack has not been counted yet.
        if (info == null) return;
        boolean loose = pack.name.equals(TexturePacks.LOOSE);
        final Sheet sheet = new Sheet(activity,
                loose ? Tr.t("(Loose files)") : pack.name, null);

        sheet.paragraph(String.format(Locale.ROOT,
                Tr.t("%d textures the game can use (%s), %d of them .dds."),
                info.valid, megabytes(info.bytes), info.dds));

        TexturePacks.Used usage = used.get(pack.name);
        if (usage != null && usage.ok > 0) {
            sheet.paragraph(String.format(Locale.ROOT,
                    inGame ? Tr.t("%d of them are in use in the game now.")
                            : Tr.t("%d of them were used the last time in game."), usage.ok));
        } else {
            // The "not ticked" line is also shown when the pack is ticked but custom textures are
            // off.
            sheet.paragraph(pack.on && settings.customTextures()
                    ? Tr.t("None used in game yet: a texture loads when the game shows it.")
                    : Tr.t("Not ticked, so the game does not use it."));
        }

        if (usage != null && usage.failed > 0) {
            sheet.warning(String.format(Locale.ROOT, Tr.t("%d could not be read by the game"), usage.failed),

                    Tr.t("The file is damaged or not a real PNG or DDS. For example:")
                            + " " + usage.failedSample);
        }

        if (info.unreadable > 0) {
            sheet.warning(String.format(Locale.ROOT, Tr.t("%d files are neither PNG nor DDS inside"), info.unreadable),
                    Tr.t("Often a JPEG renamed to .png or .dds. Save it again as PNG. For example:")
                            + " " + info.unreadableSample);
        }

        if (info.renamed > 0) {
            sheet.note(String.format(Locale.ROOT, Tr.t("%d .dds files are PNG images inside (renamed): they are read as PNG, which is fine."), info.renamed));
        }

        // A negative seen count is left out; 0 and above are shown.
        if (info.seen >= 0) {
            sheet.paragraph(String.format(Locale.ROOT, Tr.t("%d of them were seen in Dump (textures the game has shown on this phone)."), info.seen));
        }

        if (shared != null && shared > 0) {
            sheet.paragraph(String.format(Locale.ROOT,
                    Tr.t("%d are also in a mod above this one, so that mod's are used. Move this mod up to use its own."),
                    shared));
        }

        if (info.duplicates > 0) {
            sheet.paragraph(String.format(Locale.ROOT, Tr.t("%d textures are in this mod twice (a .png and a .dds, or two folders): only one of each is used."), info.duplicates));
        }

        if (info.bad > 0) {
            sheet.warning(String.format(Locale.ROOT, Tr.t("%d images with names the game cannot match"), info.bad),
                    Tr.t("Names must look like tex1_64x64_1a2b3c4d5e6f7a8b_5.png (Dolphin style, made by Dump Textures). For example:")
                            + " " + info.badSample);
        }

        // Warns only when the pack has usable textures and none of them was seen in the dump.
        if (info.valid > 0 && info.seen == 0) sheet.warning(Tr.t("Not seen in this game"),
                Tr.t("None of its names are in Dump. Maybe it is made for another game or version (this one is Wii NTSC-U RB4E08), or Dump only has a few textures yet."));

        if (info.dds > 0) {
            sheet.note(Tr.t("On a GPU without BC textures (most Mali) the .dds files are unpacked while loading: they work, with more loading time."));
        }

        sheet.action(Tr.t("Close"), null, true, false, null).show();
    }

    /**
     * Builds the dump and key report toggles, each marked for restart; dumping is disabled while
     * custom textures are off.
     */
    private void showTextureTools() {
        final String dir = folderName("Textures");

        restart(null);
        toggleRow(Tr.t("Dump Textures"),
            settings.customTextures()
                ? Tr.t("Saves each texture the game uses to ") + dir
                + Tr.t("/dump, named the way its replacement must be: edit one and put it in ")
                + dir + Tr.t(". Slows loading and fills storage: turn it off when done.")
                : Tr.t("Turn Custom Textures on to choose."),
            settings.dumpTextures(), settings.customTextures(),
            value -> settings.setDumpTextures(value));
        restart(null);
        toggleRow(Tr.t("Report Texture Keys"),
            Tr.t("Lists the name of every texture the game uses in the log (only the names, no pictures), so testers can check that texture packs match the game."),
            settings.textureKeyReport(), value -> settings.setTextureKeyReport(value));

    }

    /**
     * Builds the driver choice, an install button and one remove row per installed driver; on
     * devices without driver support it adds nothing.
     */
    private void showGpuDrivers() {
        if (!GpuDrivers.supported()) return;
        List<GpuDrivers.Driver> listed = GpuDrivers.installed(activity);
        // Slot 0 is the system driver, stored as an empty id; installed driver i goes to slot i +
        // 1.
        String[] names = new String[listed.size() + 1];
        names[0] = Tr.t("System");
        int current = 0;
        for (int i = 0; i < listed.size(); i++) {
            names[i + 1] = listed.get(i).label();
            // If the stored id matches no installed driver, the row shows System.
            if (listed.get(i).id.equals(settings.gpuDriver())) current = i + 1;
        }
        // Captured before any change, so a revert can put back the driver in use when the row was
        // built.
        final String previousDriver = settings.gpuDriver();
        final String previousLabel = names[current];
        restart(null);
        choiceRow(Tr.t("GPU Driver"),
            Tr.t("System is the phone's own driver. A driver you install (a Turnip .zip made for Dolphin or Yuzu, for Snapdragon / Adreno) can be faster or fix broken graphics. Mali drivers (malisx2) run on the Vulkan renderer, which starts by itself for them. If it fails or the game closes while starting, it goes back to System by itself."),
            names, current, true, index -> {
                // Index 0 stores the empty id, otherwise the id of the matching installed driver.
                settings.setGpuDriver(index == 0 ? "" : listed.get(index - 1).id);
                confirmRestart(Tr.t("GPU Driver"), names[index], previousLabel,
                               () -> settings.setGpuDriver(previousDriver));
            }, false);
        actionRow(Tr.t("Install GPU Driver"),
            Tr.t("Choose a driver .zip (it has a meta.json inside), for example from Download."),
            Tr.t("Install"), this::installGpuDriver);
        for (GpuDrivers.Driver driver : listed) {
            actionRow(driver.label(),
                ((driver.description.isEmpty() ? "" : driver.description + " ")
                + (driver.author.isEmpty() ? "" : Tr.t("By ") + driver.author + ".")).trim(),
                Tr.t("Remove"), () -> {
                    // Removing the selected driver first points the setting back at the system
                    // driver, so it never names a removed folder.
                    if (driver.id.equals(settings.gpuDriver())) settings.setGpuDriver("");
                    GpuDrivers.remove(activity, driver);
                });
        }
    }

    /**
     * Without file access, the permission sheet is shown, and its fallback only shows a toast
     * instead of opening the browser.
     */
    private void installGpuDriver() {
        if (!AppFiles.hasFileAccess(activity)) {
            askFileAccess(() -> Toast.makeText(activity,
                Tr.t("Allow file access to choose a driver .zip."), Toast.LENGTH_LONG).show());
            return;
        }
        // Opens the browser in Download, showing folders and .zip files only.
        FileBrowser.showFiles(activity, FileBrowser.downloads(),
            Tr.t("Choose a GPU driver"),
            Tr.t("A driver .zip with a meta.json inside (Turnip for Adreno)."),
            file -> file.getName().toLowerCase(Locale.ROOT).endsWith(".zip"),
            Tr.t("No folders or .zip files here."),
            file -> {
                // A file that fails to install shows a sheet with the exception message instead of
                // a toast.
                try {
                    GpuDrivers.Driver driver = GpuDrivers.install(activity, file);
                    Toast.makeText(activity,
                        Tr.t("Installed ") + driver.label() + Tr.t(". Choose it under GPU Driver."),
                        Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    new Sheet(activity, Tr.t("Not a driver"), e.getMessage())
                        .action(Tr.t("OK"), null, true, false, null).show();
                }
                // Runs after success and failure alike, so the driver list is rebuilt either way.
                changed();
            });
    }

    /**
     * Performance tab: preset, frame rate, resolution and heat, effects, then system options.
     */
    private void showPerformance() {
        group(Tr.t("Preset"));
        lowEndRow();

        group(Tr.t("Frame Rate"));
        restart(null);
        String[] fpsWords = { Tr.t("Off"), Tr.t("Lite"), Tr.t("Adaptive"), Tr.t("Full") };
        choiceRow(Tr.t("60 FPS"),
            Tr.t("The game keeps its own 30 fps and the phone draws an extra picture between two of its frames, so motion is smoother and the game plays exactly the same. Lite redraws only what moves (characters, doors) and moves the rest with the camera: much lighter on the GPU. Full redraws everything: about twice the GPU work, always 60. Adaptive is Full that drops back to a steady 30 where the phone cannot keep up. Smoke, fire and the menus still move at 30."),
            fpsWords, settings.sixtyFpsMode(), true, index -> {
                // The old mode is read before the write, so its label can be passed as the
                // previous value.
                int before = settings.sixtyFpsMode();
                settings.setSixtyFpsMode(index);

                confirmRestart(Tr.t("60 FPS"), fpsWords[index],
                               fpsWords[before], () -> settings.setSixtyFpsMode(before));
            }, false);
        choiceRow(Tr.t("Frameskip"),
            Tr.t("Leaves out drawing some frames so a slow GPU keeps the game at full speed. The game itself still runs every frame. Auto: only after a frame that ran late. Always: the same as Auto while 60 FPS is off. With 60 FPS Lite it leaves out only inserted pictures: Auto when the phone falls behind, Always every other one (45 fps). Off with 60 FPS Full and Adaptive."),
            new String[] { Tr.t("Off"), Tr.t("Auto"), Tr.t("Always") },
            settings.frameskip(), true, index -> { settings.setFrameskip(index); });
        heldToggle("vsync", Tr.t("V-Sync"),
            Tr.t("Frames go out in step with the display: smoother motion."),
            settings.vsync(), on -> settings.setVSync(on));
        toggleRow(Tr.t("Even Frame Pacing"),
            Tr.t("With V-Sync, a picture that is ready early waits one refresh so every picture stays on screen for the same time: smoother camera, but controls can feel a little slower."),
            settings.pictureHold(), on -> settings.setPictureHold(on));

        group(Tr.t("Resolution and Heat"));
        heldToggle("dynamic_resolution", Tr.t("Dynamic Resolution"),
            Tr.t("Lowers the render resolution while the GPU holds the game back (never below 480 lines) and raises it again when there is room. Render Resolution stays the highest it goes."),
            settings.dynamicResolution(), on -> settings.setDynamicResolution(on));
        // Each toggle in this group is disabled, with an explanation, when the phone does not
        // support it.
        boolean thermal = AppSettings.thermalSupported(activity);
        toggleRow(Tr.t("Thermal Control"),
            thermal
            ? Tr.t("When the phone warms up, lowers the resolution if the GPU is the one working hard. Back to normal once it cools down.")
            : Tr.t("Not available: needs Android 12 or newer with a thermal sensor report."),
            settings.thermalControl(), thermal, on -> settings.setThermalControl(on));

        boolean sustained = AppSettings.sustainedSupported(activity);
        toggleRow(Tr.t("Sustained Performance"),
            sustained
            ? Tr.t("Keeps the CPU and GPU at speeds the phone can hold for hours: a little slower at the start, but no sudden drop once it gets hot in a long session. The game no longer asks for the fastest cores.")
            : Tr.t("Not available: this phone does not offer it."),
            settings.sustainedPerformance(), sustained,
            on -> settings.setSustainedPerformance(on));

        group(Tr.t("Effects"));
        toggleRow(Tr.t("Disable Fog"),
            Tr.t("Removes the distance haze and the drifting fog, dust and rain, the heaviest blending in foggy places such as the village road. Faraway scenery stays clear."),
            settings.disableFog(), on -> settings.setDisableFog(on));
        heldToggle("reduce_effects", Tr.t("Disable Effects"),
            Tr.t("Turns off every effect: sparks, blood, smoke, fire, fog and muzzle flashes. Menus and puzzle rooms keep theirs, as some puzzles are made of effects."),
            settings.reduceEffects(), on -> settings.setReduceEffects(on));
        heldToggle("reduce_screen_filters", Tr.t("Disable Screen Filters"),
            Tr.t("Turns off the full-screen filters: blur, depth of field, glows and the dust, snow and rain layer. Each copies the whole frame, which is heavy on a phone GPU. The scopes, thermal vision and fades stay, as the game needs them."),
            settings.reduceScreenFilters(), on -> settings.setReduceScreenFilters(on));
        heldToggle("reduce_shadows", Tr.t("Disable Shadows"),
            Tr.t("Turns off the shadows cast by lamps and torches, which draw the characters a second time. The small shadows under the feet stay."),
            settings.reduceShadows(), on -> settings.setReduceShadows(on));
        choiceRow(Tr.t("Draw Distance"),
            held("draw_distance",
            Tr.t("How far away the game still draws trees, houses and enemies. Shorter skips the far ones before they are drawn, the biggest saving in open areas such as the village (Short: about half the draws). Far things then appear closer to you.")),
            new String[] { Tr.t("Full"), Tr.t("Medium"), Tr.t("Short") },
            settings.drawDistance(), free("draw_distance"), index -> settings.setDrawDistance(index));

        group(Tr.t("System"));
        restart(null);
        toggleRow(Tr.t("GX Thread"),
            Tr.t("Runs the graphics work on its own CPU core, so busy scenes run faster on slower phones."),
            settings.gxThread(), true, v -> {
                settings.setGxThread(v);
                confirmRestart(Tr.t("GX Thread"), v ? "on" : "off", v ? "off" : "on",
                               () -> settings.setGxThread(!v));
            }, false);
        restart(null);
        choiceRow(Tr.t("Upload Memory"),
            Tr.t("Vulkan renderer: the memory the game writes its graphics data into. Auto measures at start which one is faster on this phone. Standard suits most phones, Cached helps some slow ones."),
            new String[] { Tr.t("Auto"), Tr.t("Standard"), Tr.t("Cached") }, settings.uploadMemory(),
            true, index -> { settings.setUploadMemory(index); });
        restart(null);
        toggleRow(Tr.t("Skip Boot"), Tr.t("Skips the Wii Remote strap screen at start."),
            settings.skipBoot(), on -> settings.setSkipBoot(on));
    }

    /**
     * Builds the preset choice; its description lists the render scales this GPU would get for
     * Low-End and Ultra Low.
     */
    private void lowEndRow() {
        String gpu = settings.gpuName();
        // The preset table stores the scale under "resolution_scale" as a Float; the cast fails if
        // another type is stored there.
        String low = AppSettings.resolutionLabel((Float)
                DeviceProfile.lowEndValues(gpu, 1).get("resolution_scale"));
        String ultra = AppSettings.resolutionLabel((Float)
                DeviceProfile.lowEndValues(gpu, 2).get("resolution_scale"));
        String[] words = { Tr.t("Off"), Tr.t("Low-End"), Tr.t("Ultra Low") };
        choiceRow(Tr.t("Preset"),
            Tr.t("The lightest settings in one tap, for a phone that cannot hold 30 fps: steadier, blurrier.")
            + "\n\u2022 " + Tr.t("Display Resolution") + " 480p"
            + "\n\u2022 " + Tr.t("Render Resolution") + " " + low
            + "\n\u2022 " + Tr.t("Texture Detail") + " " + Tr.t("Original")
            + "\n\u2022 " + Tr.t("Upscaler") + " " + Tr.t("Off")
            + "\n\u2022 " + Tr.t("Dynamic Resolution") + " " + Tr.t("On")
            + "\n\u2022 " + Tr.t("HD Textures") + " " + Tr.t("Off")
            + "\n\u2022 " + Tr.t("Disable Screen Filters") + " " + Tr.t("On")
            + "\n\u2022 " + Tr.t("Disable Shadows") + " " + Tr.t("On")
            + "\n\u2022 " + Tr.t("Draw Distance") + " " + Tr.t("Medium")
            + "\n" + Tr.t("Ultra Low: the same, with Display Resolution 360p, Render Resolution ")
            + ultra + Tr.t(", for a phone that drops in the heaviest effects.") + " "
            + Tr.t("It also turns on Disable Effects and sets Draw Distance to Short.")
            + "\n" + Tr.t("Off puts back the settings from before it. Applies when the game starts again."),
            words, settings.lowEndLevel(), true, index -> {
                // Picking the level already active does nothing.
                if (index == settings.lowEndLevel()) return;
                // The previous preset is undone first, so moving from Low-End to Ultra Low starts
                // from the user's own values and not from the first preset's.
                settings.undoLowEnd();
                // Level 0 (Off) stops after the undo; levels 1 and 2 apply that level's values for
                // this GPU.
                if (index > 0) settings.applyLowEnd(DeviceProfile.lowEndValues(gpu, index), index);
                changed();
            });
    }

    /**
     * Save Data tab: auto save, back up, import and undo import.
     */
    private void showSaveData() {
        toggleRow(Tr.t("Auto Save"),
            Tr.t("Saves to slot 20 each time a room starts. Never while Play As is on."),
            settings.autoSave(), on -> settings.setAutoSave(on));
        boolean exists = SaveData.hasSave(activity);
        // The row shows the last save time in the phone's date and time formats; the Back Up
        // button is disabled while there is no save.
        valueRow(Tr.t("Back Up Save"),
            exists ? DateFormat.getMediumDateFormat(activity).format(new Date(SaveData.lastSaved(activity)))
                    + " " + DateFormat.getTimeFormat(activity).format(new Date(SaveData.lastSaved(activity))) : Tr.t("No save yet"),
            Tr.t("Back Up"), exists, this::backUp);
        actionRow(Tr.t("Import Save"),
            Tr.t("Replaces this phone's save with a .zip made by Back Up. A running game is closed without saving."),
            Tr.t("Import"), this::importSave);
        // The newest backup taken by an import; with none, the Undo button is disabled.
        File last = SaveData.latestBackup(activity);
        valueRow(Tr.t("Undo Last Import"), last == null ? Tr.t("Nothing to undo")
                : DateFormat.getMediumDateFormat(activity).format(new Date(last.lastModified()))
                    + " " + DateFormat.getTimeFormat(activity).format(new Date(last.lastModified())),
            Tr.t("Undo"), last != null,
            this::confirmUndoImport);

    }

    /**
     * Hands the import to the game activity as the "importSave" request. A null source (Undo)
     * sends a null path. The cast requires the host activity to be a GameActivity; any other host
     * throws ClassCastException.
     */
    private void importFromGame(File source) {
        ((GameActivity) activity).toLauncher("importSave", source == null ? null : source.getPath());
    }

    /**
     * Without file access, the permission sheet runs the export through the system path. With
     * access, it opens a folder browser at the saves folder, or at Download when there is none.
     */
    private void backUp() {
        if (!AppFiles.hasFileAccess(activity)) {
            askFileAccess(() -> SaveData.startExport(activity));
            return;
        }
        File savesDir = SaveData.savesDir();
        FileBrowser.showFolder(activity, savesDir == null ? FileBrowser.downloads() : savesDir,
            Tr.t("Where to save the backup"),
            Tr.t("Tap Save Here to keep it in ") + AppFiles.HOME + Tr.t("/Saves, or open another folder first."),
            dir -> SaveData.exportToFolder(activity, dir, this::changed));
    }

    /**
     * Without file access, the permission sheet runs the import through the system path. With
     * access, it opens a file browser filtered by SaveData.isSaveFile.
     */
    private void importSave() {
        if (!AppFiles.hasFileAccess(activity)) {
            askFileAccess(() -> SaveData.startImport(activity));
            return;
        }
        FileBrowser.showFiles(activity, SaveData.importStart(), Tr.t("Choose your save backup"),
            Tr.t("The re4-save-\u2026.zip made by Back Up, or a data.bin copied from a Wii or Dolphin. The save on this phone is replaced (and kept for Undo Last Import)."),
            SaveData::isSaveFile,
            Tr.t("No folders, .zip or .bin files here."), this::importFromGame);
    }

    /**
     * Undo sends a null source, so the game activity restores the save kept before the last
     * import.
     */
    private void confirmUndoImport() {
        new Sheet(activity, Tr.t("Undo the last import?"),
                Tr.t("The save from before that import comes back. A running game is closed without saving."))
            .action(Tr.t("Undo"), null, true, false, () -> importFromGame(null))
            .action(Tr.t("Cancel"), null, false, false, null).show();
    }

    /**
     * Explains the permission in two steps and offers three ways on: open the settings screen, use
     * the system picker (onGranted), or cancel.
     */
    private void askFileAccess(Runnable onGranted) {
        new Sheet(activity,
                Tr.t("Allow file access"),
                Tr.t("To list the folders on this phone."))
            .step("1", Tr.t("Open Settings"), AppFiles.fileAccessStep())
            .step("2", Tr.t("Come back"), Tr.t("Then tap the button again."))
            .action(Tr.t("Open Settings"), null, true, false, () -> {
                // Below API 30 there is no all-files-access screen, so the older permission
                // request is used instead.
                if (Build.VERSION.SDK_INT < 30) {
                    AppFiles.requestLegacyFileAccess(activity);
                    return;
                }
                try {
                    // Opens the all-files-access settings page for this package.
                    activity.startActivity(new Intent(
                            "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (ActivityNotFoundException noSettings) {
                    // If no activity handles that screen, the system picker path is used instead.
                    onGranted.run();
                }
            })
            .action(Tr.t("Use System Picker"),
                    Tr.t("The phone's own file picker, without the permission"), false, false,
                    onGranted)
            .action(Tr.t("Cancel"), null, false, false, null).show();
    }

    /**
     * Cheats tab. The warning notes are added directly to the container, not through card().
     */
    private void showCheats() {
        TextView note = Ui.text(activity, Tr.t("Cheats change your save: back it up first (Save Data). Off in LAN play."), 12, Ui.DANGER_TEXT);
        note.setPadding(0, dp(2), 0, dp(4));
        rows.addView(note, Ui.matchWidth(0));

        // An extra warning is shown while Speedrun Mode is on; the cheat rows themselves stay
        // enabled.
        if (settings.speedrunMode()) {
            TextView warning = Ui.text(activity, Tr.t("Speedrun Mode is on (Display): cheats stay off."), 12, Ui.DANGER_TEXT);
            warning.setPadding(0, 0, 0, dp(4));
            rows.addView(warning, Ui.matchWidth(0));
        }

        group(Tr.t("Unlocks"));
        toggleRow(Tr.t("Unlock All"),
            Tr.t("Opens the extras: costumes, Professional, Separate Ways, Assignment Ada and the Mercenaries characters. What the game saves stays open after you turn this off."),
            settings.cheatUnlockAll(), v -> settings.setCheatUnlockAll(v));
        toggleRow(Tr.t("Special Weapons"),
            Tr.t("The merchant sells the P.R.L. 412, Chicago Typewriter, Handcannon, Infinite Launcher and Matilda from the first playthrough, at the game's prices."),
            settings.cheatSpecialWeapons(), v -> settings.setCheatSpecialWeapons(v));
        toggleRow(Tr.t("Max Money"), Tr.t("Your pesetas stay at 99,999,999."),
            settings.cheatMaxMoney(), v -> settings.setCheatMaxMoney(v));

        group(Tr.t("Player"));
        String[] names = { "Leon", "Ada", "HUNK", "Krauser", "Wesker" };
        // Character ids sit in step with the names. Id 1 is not offered, and a stored id not in
        // the list shows Leon (index 0).
        int[] values = { 0, 2, 3, 4, 5 };
        int choice = 0;
        for (int i = 0; i < values.length; i++) if (values[i] == settings.cheatPlayAs()) choice = i;
        choiceRow(Tr.t("Play As (main story)"),
            Tr.t("Another character plays Leon's story from the next room on, with Leon's case, life and money, plus its own weapons where the case has room. A New Game starts with its Mercenaries set. Experimental: some events may look wrong. Leon is off."),
            names, choice, true, i -> settings.setCheatPlayAs(values[i]));
        toggleRow(Tr.t("Infinite Health"),
            Tr.t("Leon's health (and Ashley's) is refilled as soon as it drops. Instant deaths, such as a chainsaw or a fall, still end the game."),
            settings.cheatInfiniteHealth(), v -> settings.setCheatInfiniteHealth(v));
        toggleRow(Tr.t("One-Shot Kills"), Tr.t("Any hit that hurts an enemy kills it, bosses too."),
            settings.cheatOneShotKills(), v -> settings.setCheatOneShotKills(v));
        toggleRow(Tr.t("Steady Aim"), Tr.t("The aiming pointer no longer shakes."),
            settings.cheatSteadyAim(), v -> settings.setCheatSteadyAim(v));

        group(Tr.t("Weapons and Items"));
        toggleRow(Tr.t("Infinite Ammo"),
            Tr.t("The readied weapon's magazine stays full, even with no spare ammo in the case, and grenades are not used up."),
            settings.cheatInfiniteAmmo(), v -> settings.setCheatInfiniteAmmo(v));
        toggleRow(Tr.t("Item Stack 31,999"),
            Tr.t("Every item in the case stacks up to 31,999: ammo, herbs, sprays and grenades. Pick up or combine two of the same item to stack them; two green herbs stack instead of mixing. Stacks stay in your save after you turn this off."),
            settings.cheatItemStack(), v -> settings.setCheatItemStack(v));
        toggleRow(Tr.t("Largest Attache Case"),
            Tr.t("Your case becomes the XL one at the next room. It stays in your save after you turn this off."),
            settings.cheatBiggestCase(), v -> settings.setCheatBiggestCase(v));

        group(Tr.t("Assist"));
        toggleRow(Tr.t("Auto Aim (not with scopes)"),
            Tr.t("When you aim, the sight locks on the body of the nearest enemy and stays on it while you aim, also when it falls or is stunned; when it dies the sight moves on to the next one. Holding the aim stick for half a second lets go until the next aim. Rifle scopes aim by hand."),
            settings.cheatAutoAim(), v -> settings.setCheatAutoAim(v));
        toggleRow(Tr.t("Auto QTE"),
            Tr.t("Button prompts in cutscenes and fights press themselves: dodges (A+B, L+R) and button mashing."),
            settings.cheatAutoQte(), v -> settings.setCheatAutoQte(v));
        // The Open button appears only in game, with the hook set and Speedrun Mode off; the click
        // checks the hook again before running it.
        actionRow(Tr.t("Stage Select"), Tr.t("Jumps to a room and point of the game's stage list."),
                inGame && openStageSelect != null && !settings.speedrunMode() ? Tr.t("Open") : null,
                () -> { if (openStageSelect != null) openStageSelect.run(); });
    }

    /**
     * Controls tab: gamepad, mouse and keyboard, touch, camera and gyro groups.
     */
    private void showControls() {
        group(Tr.t("Gamepad"));
        actionRow(Tr.t("Gamepad Buttons"), GamepadButtons.summary(settings), Tr.t("Change"),
                () -> new GamepadButtons(activity, settings, this::changed).show());
        actionRow(Tr.t("Check Gamepad"), Tr.t("See which gamepads are connected and test their buttons."),
                Tr.t("Open"), () -> GamepadCheck.show(activity));
        toggleRow(Tr.t("Alternate Controls"),
            Tr.t("LT / L2 aims, RT / R2 fires, LB / L1 readies the knife, RB / R1 opens the map, and the right stick aims while a weapon is ready. Only with the default Gamepad Buttons."),
            settings.altControls(), on -> settings.setAltControls(on));
        toggleRow(Tr.t("Swap A/B and X/Y"),
            Tr.t("On: the face buttons go by their labels (Xbox A is A). Off: by position, like a Wii Classic Controller (A on the right)."),
            settings.swapFace(), on -> settings.setSwapFace(on));
        toggleRow(Tr.t("Swap Sticks"), Tr.t("The right stick moves Leon, the left stick turns the camera."),
            settings.swapSticks(), on -> settings.setSwapSticks(on));
        toggleRow(Tr.t("Invert Camera Y"), Tr.t("Pushing the camera stick up looks down."),
            settings.invertRightY(), on -> settings.setInvertRightY(on));
        sliderRow(Tr.t("Right Stick Axes"),
            new String[] { Tr.t("Auto"), "Z / RZ", "RX / RY" }, settings.rightStickAxes(), true,
            i -> settings.setRightStickAxes(i));
        {
            int[] values = { 0, 5, 10, 15, 20, 25, 30 };
            String[] labels = { "0%", "5%", "10%", "15%", "20%", "25%", "30%" };
            // A stored value between steps shows the step below it; see indexOf.
            sliderRow(Tr.t("Stick Dead Zone"), labels, indexOf(values, settings.stickDeadZone()),
                true, i -> settings.setStickDeadZone(values[i]));
        }
        {
            int[] values = { 50, 60, 70, 80, 90, 100 };
            String[] labels = { "50%", "60%", "70%", "80%", "90%", "100%" };
            sliderRow(Tr.t("Stick Range"), labels, indexOf(values, settings.stickRange()),
                true, i -> settings.setStickRange(values[i]));
        }

        group(Tr.t("Mouse and Keyboard"));
        toggleRow(Tr.t("Mouse Aim"),
            Tr.t("Click the game to capture the mouse. Right button aims (R), left button fires (A), middle button readies the knife. While aiming the mouse moves the sight, otherwise it turns Leon."),
            settings.mouseAim(), on -> settings.setMouseAim(on));
        sensitivityRow(Tr.t("Mouse Sensitivity"), settings.mouseSensitivity(), settings.mouseAim(),
            v -> settings.setMouseSensitivity(v));
        actionRow(Tr.t("Keyboard Keys"), KeyboardKeys.summary(settings), Tr.t("Change"),
                () -> new KeyboardKeys(activity, settings, this::changed).show());
        // A null button text leaves the row with a disabled dash outside the game or when no hook
        // is set.
        actionRow(Tr.t("Controller Settings (F10)"), null,
                inGame && openControllerBar != null ? Tr.t("Open") : null,
                () -> { if (openControllerBar != null) openControllerBar.run(); });
        note(inGame
                ? Tr.t("Opens the F10 bar over the game: Controller settings, Keyboard and mouse per port. F10 or Escape closes it.")
                : Tr.t("In game, press F10 on the keyboard (or open it here from the pause menu's settings) for Controller settings."),
            Ui.SECONDARY);

        group(Tr.t("Touch Controls"));
        toggleRow(Tr.t("Touch Controls"), Tr.t("The on-screen Classic Controller."),
            settings.touchControls(), on -> settings.setTouchControls(on));
        {
            String[] labels = { "20%", "40%", "60%", "80%", "100%" };
            // Turns the stored 0 to 1 opacity into a 20% step index, clamped to 0..4. For example,
            // 0.6 gives round(3.0) - 1 = 2, "60%"; 0.1 gives round(0.5) - 1 = 0; 0 gives -1,
            // clamped to 0. The setter stores (i + 1) / 5.
            int index = Math.max(0, Math.min(4, Math.round(settings.touchOpacity() * 5) - 1));
            sliderRow(Tr.t("Touch Control Opacity"), labels, index,
                settings.touchControls(), i -> settings.setTouchOpacity((i + 1) / 5f));
        }
        // Any non-zero stored mode is shown as Always.
        choiceRow(Tr.t("Show Touch Controls"),
            Tr.t("Auto: hidden while a gamepad is used, a touch on the screen shows them again. Always: they stay on screen."),
            new String[] { Tr.t("Auto"), Tr.t("Always") }, settings.touchShow() == 0 ? 0 : 1,
            settings.touchControls(), i -> settings.setTouchShow(i));
        toggleRow(Tr.t("Tap for QTE"),
            Tr.t("When a button prompt flashes up (dodge, mash, shake off), a tap on the picture presses its buttons. Tap again and again to mash."),
            settings.tapQte(), on -> settings.setTapQte(on));
        toggleRow(Tr.t("Knife by Swipe"),
            Tr.t("A quick swipe on the picture readies the knife and slashes: swipe up to slash high, down to slash low."),
            settings.knifeSwipe(), on -> settings.setKnifeSwipe(on));
        actionRow(Tr.t("Touch Control Layout"),
            settings.touchLayout().isEmpty()
                ? Tr.t("Move and resize the controls while playing: Back > Edit Controls Layout.")
                : Tr.t("Arranged by you. Change it while playing: Back > Edit Controls Layout."),
            settings.touchLayout().isEmpty() ? null : Tr.t("Reset"),
            () -> settings.setTouchLayout(""));
        toggleRow(Tr.t("Fixed Left Stick"),
            Tr.t("On: the stick moves only when touched where it is drawn. Off: a thumb anywhere on the empty left side grabs it."),
            settings.fixedStick(), on -> settings.setFixedStick(on));
        toggleRow(Tr.t("Auto Run"),
            Tr.t("On: pushing the stick forward runs without holding B. Hold B to walk. Works with touch, gamepad and keyboard."),
            settings.autoRun(), on -> settings.setAutoRun(on));
        toggleRow(Tr.t("Toggle Aim"),
            Tr.t("On: press R once to aim and again to lower the weapon, no need to hold it. L (knife) works the same way. Menus, events and L / R prompts use the buttons as usual. Works with touch, gamepad and keyboard."),
            settings.toggleAim(), on -> settings.setToggleAim(on));
        toggleRow(Tr.t("Toggle Run"),
            Tr.t("On: press B once and Leon keeps running, press it again to walk. Menus, events and B prompts use B as usual. Works with touch, gamepad and keyboard."),
            settings.toggleRun(), on -> settings.setToggleRun(on));
        toggleRow(Tr.t("Vibration"), Tr.t("A short buzz when a touch button is pressed."),
            settings.haptics(), on -> settings.setHaptics(on));

        group(Tr.t("Camera"));
        toggleRow(Tr.t("Touch camera"),
            Tr.t("Drag on the empty right side of the screen to turn the camera. The right stick is hidden while this is on."),
            settings.touchCamera(), on -> settings.setTouchCamera(on));
        // Index 0 (Locked) is stored as swipeCamera true and index 1 (Default) as false.
        choiceRow(Tr.t("Camera Mode"),
            Tr.t("Locked: the camera stays behind Leon and he faces where it looks. Drag sideways to turn both, up or down to look up or down; the left stick walks. Default: the game's own camera, the drag works like the right stick and only looks aside, then swings back."),
            new String[] { Tr.t("Locked"), Tr.t("Default") }, settings.swipeCamera() ? 0 : 1,
            settings.touchCamera(), i -> settings.setSwipeCamera(i == 0));
        toggleRow(Tr.t("Invert Camera"),
            Tr.t("On: the right touch stick is reversed both ways. Off: the game's own directions. Touch camera always turns the way the finger is held."),
            settings.invertCamera(), on -> settings.setInvertCamera(on));
        sensitivityRow(Tr.t("Camera Sensitivity"), settings.cameraSensitivity(), true,
                v -> settings.setCameraSensitivity(v));
        sensitivityRow(Tr.t("Aim Sensitivity"), settings.aimSensitivity(), true,
                v -> settings.setAimSensitivity(v));

        group(Tr.t("Gyro Aim"));
        boolean gyro = GyroAim.supported(activity);
        toggleRow(Tr.t("Gyro Aim"),
            gyro ? Tr.t("While R (weapon) or L (knife) is held, turn the phone to move the laser sight.")
                 : Tr.t("Not available: this phone has no gyroscope."),
            settings.gyroAim(), gyro, on -> settings.setGyroAim(on));
        // Enabled only when the phone has a gyroscope and Gyro Aim is on.
        sensitivityRow(Tr.t("Gyro Sensitivity"), settings.gyroSensitivity(),
            gyro && settings.gyroAim(), v -> settings.setGyroSensitivity(v));
        toggleRow(Tr.t("Invert Gyro Up/Down"), Tr.t("On: tilting the top of the phone toward you aims up."),
            settings.gyroInvertY(), gyro && settings.gyroAim(), on -> settings.setGyroInvertY(on));
    }

    /**
     * Sensitivity steps as multipliers; the rows label them in percent and store the float picked.
     */
    static final float[] SENSITIVITIES = { 0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f };

    /**
     * Builds a sensitivity slider over SENSITIVITIES, selecting the step within 0.01 of the stored
     * value.
     */
    private void sensitivityRow(String name, float value, boolean enabled, Sensitivity onChange) {
        String[] labels = new String[SENSITIVITIES.length];
        // Index 3 (100%) is shown when the stored value matches no step.
        int index = 3;
        for (int i = 0; i < SENSITIVITIES.length; i++) {
            // Labels are rounded percents, for example 0.25 gives "25%" and 1.5 gives "150%".
            labels[i] = Math.round(SENSITIVITIES[i] * 100) + "%";
            if (Math.abs(SENSITIVITIES[i] - value) < 0.01f) index = i;
        }
        sliderRow(name, labels, index, enabled, i -> onChange.set(SENSITIVITIES[i]));
    }

    // Index of the last value that is not above the given one.
    private static int indexOf(int[] values, int value) {
        // For values {0, 5, 10, …} and 12, the result is 2 (10%). A value below the first entry
        // also gives 0, and the loop assumes the values ascend.
        int best = 0;
        for (int i = 0; i < values.length; i++) if (values[i] <= value) best = i;
        return best;
    }


    /**
     * Builds the path shown to the user for a folder under the app's home folder.
     */
    private static String folderName(String leaf) {
        return AppFiles.HOME + "/" + leaf;
    }


    /**
     * Returns the output size, or the render size when a scale is set, as a "width×height" string.
     */
    static String renderSize(Activity activity, AppSettings settings) {
        float scale = settings.resolutionScale();
        DisplayMetrics metrics = screenMetrics(activity);
        int nativeColumns = Math.max(metrics.widthPixels, metrics.heightPixels);
        int nativeLines = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The output keeps the screen's shape: for a 2400×1080 screen sending 720 lines, the width
        // becomes round(2400 × 720 / 1080) = 1600.
        int vertical = outputLines(activity, settings);
        int horizontal = nativeColumns;
        if (nativeLines > 0) horizontal = Math.round(horizontal * (float) vertical / nativeLines);
        // A scale of 0 or below returns the output size itself, for example "1600×720".
        if (scale <= 0f) return horizontal + "\u00d7" + vertical;

        int aspectMode = settings.aspectMode();
        // Modes 0 and 4 (4:3 stretched to the screen) render 4:3 and mode 1 is 16:9. The fill
        // modes use the output's own shape but never narrower than 16:9. For example, 1600/720 ≈
        // 2.22 is kept.
        float aspect = aspectMode == AppSettings.ASPECT_4_3
                || aspectMode == AppSettings.ASPECT_4_3_FULL ? 4f / 3
                : aspectMode == AppSettings.ASPECT_16_9 ? 16f / 9
                : vertical > 0 ? Math.max((float) horizontal / vertical, 16f / 9) : 16f / 9;
        // Render height is the scale times 480 lines. At scale 1 in a fill mode on that screen,
        // 480 × 2.222 gives 1067×480; in 4:3 it gives 640×480.
        int renderHeight = Math.round(480 * scale);
        return Math.round(renderHeight * aspect) + "\u00d7" + renderHeight;
    }

    // Marks the next row as one that needs a game restart.
    private void restart(String ignored) {
        // card() reads this flag and clears it, so it only affects the very next row, and only in
        // game.
        pendingRestart = true;
    }

    /**
     * Adds a caption with space above it, then a divider line.
     */
    private void group(String label) {
        TextView header = Ui.caption(activity, label);
        header.setPadding(0, dp(10), 0, 0);
        rows.addView(header);
        rows.addView(Ui.line(activity));
    }

    /**
     * Returns the row title, plus a restart badge and pending tracking when the row is marked in
     * game.
     */
    private View restartName(String name, boolean pending, LinearLayout row) {
        TextView text = Ui.text(activity, name.toUpperCase(Locale.ROOT), 13, Ui.TEXT);
        // Unmarked rows or rows outside the game get a plain title and no entry in the restart
        // maps.
        if (!pending) return text;

        LinearLayout stack = new LinearLayout(activity);
        stack.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text);

        TextView badge = Ui.text(activity, "\u27F3 Restart", 10, Ui.PENDING);
        badge.setBackground(Ui.box(activity, 0, Ui.PENDING, 3));
        badge.setPadding(dp(4), 0, dp(4), 0);
        LinearLayout.LayoutParams badgeParam =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParam.leftMargin = dp(6);
        top.addView(badge, badgeParam);
        stack.addView(top);

        // Remember the value shown when the row first appeared, to list what waits for a restart.
        if (rowValue != null) {
            // The first value seen for a title is kept for the rest of the process. A row shown as
            // "Off" and later as "On" records "Off → On" and is tinted. Going back to "Off"
            // removes the entry.
            String start = START_VALUES.computeIfAbsent(name, k -> rowValue);
            if (!start.equals(rowValue)) {
                PENDING.put(name, start + " \u2192 " + rowValue);
                row.setBackgroundColor(Ui.PENDING_BG);
            } else PENDING.remove(name);
        }
        return stack;
    }

    /**
     * A read-only view of the live map, so the caller sees later changes without being able to
     * edit it.
     */
    static Map<String, String> pendingRestarts() { return Collections.unmodifiableMap(PENDING); }

    /**
     * Lays out one row: the title (with a description under it) and the control, side by side or
     * stacked. The row is added to the container and returned.
     */
    LinearLayout card(String name,String description,View value,boolean stacked,boolean enabled){
        LinearLayout row=new LinearLayout(activity);
        row.setOrientation(stacked?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
        row.setGravity(stacked?Gravity.START:Gravity.CENTER_VERTICAL);
        row.setPadding(0,dp(3),0,dp(3));

        // Must run before the two resets below, because restartName reads both the restart flag
        // and rowValue.
        View heading= restartName(name,pendingRestart && inGame,row);
        // Both are cleared so the next row starts unmarked and with no value unless its helper
        // sets them again.
        pendingRestart=false;
        rowValue=null;
        if(description!=null && !description.isEmpty()){
            LinearLayout named=new LinearLayout(activity);
            named.setOrientation(LinearLayout.VERTICAL);
            named.addView(heading);
            named.addView(Ui.text(activity,description,11,Ui.MUTED));
            heading=named;
        }
        if(stacked){
            row.addView(heading,Ui.matchWidth(0));
            if(value!=null){
                row.addView(value,Ui.matchWidth(dp(4)));
            }
        } else {
            row.addView(heading,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            if(value!=null){
                LinearLayout.LayoutParams p;
                ViewGroup.LayoutParams w=value.getLayoutParams();
                // A control with a positive width of its own keeps its size; otherwise it takes a
                // weighted share of the row, 28dp high.
                if(w!=null && w.width>0) p=new LinearLayout.LayoutParams(w.width,w.height);
                else p=new LinearLayout.LayoutParams(0,dp(28),1.1f);
                p.leftMargin=dp(10); row.addView(value,p);
            }
        }
        // A disabled row is dimmed as a whole; whether its controls accept taps is decided by the
        // helper that built them.
        if(!enabled) row.setAlpha(0.4f);

        rows.addView(row,Ui.matchWidth(0));
        return row;
    }

    /**
     * Toggle rows are Off/On choice rows; these overloads default to enabled and to saving after
     * each change.
     */
    void toggleRow(String name,String description,boolean value,Toggle toggle){
        toggleRow(name,description,value,true,toggle);
    }
    void toggleRow(String name,String description,boolean value,boolean enabled,Toggle toggle){
        toggleRow(name,description,value,enabled,toggle,true);
    }
    private void toggleRow(String name,String description,boolean value,boolean enabled,Toggle toggle,boolean restartAfter){
        // A disabled toggle shows Off whatever the stored value is. The chosen index maps back to
        // a boolean, 1 being on.
        choiceRow(name,description,new String[]{ Tr.t("Off"), Tr.t("On") },
            value && enabled ? 1 : 0, enabled, on-> toggle.set(on == 1), restartAfter);
    }

    /**
     * Public form: always saves and redraws after a pick.
     */
    void choiceRow(String name,String description,String[] options,int selected,boolean enabled,Choice onChoice){
        choiceRow(name,description,options,selected,enabled,onChoice,true);
    }
    /**
     * When restartAfter is false, the click does not save or redraw by itself; the callback must
     * do it, as the rows that call confirmRestart do.
     */
    private void choiceRow(String name,String description,String[] options,int selected,boolean enabled,Choice onChoice,boolean restartAfter){
        LinearLayout row=new LinearLayout(activity);

        // The shown option is clamped into range, so a stored index past the end shows the last
        // option instead of throwing.
        TextView value=Ui.text(activity,options[Math.max(0,Math.min(selected,options.length-1))].toUpperCase(Locale.ROOT),13,Ui.TEXT);
        value.setGravity(Gravity.CENTER);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setPadding(dp(4),0,dp(4),0);
        value.setBackgroundColor(Ui.SURFACE);
        row.addView(value,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));

        // The arrows step to the previous or next option, wrapping around.
        for(int dir=-1;dir<=1;dir+=2){
            // Each arrow's listener gets its step (-1 or +1), the current index, the options, the
            // callback and the restartAfter flag; choiceArrowClicked below takes the same values.
            TextView arrow=Ui.chip(activity,dir<0?"<":">",false,enabled,
                new SettingsMenuClickListener(this,dir,selected,options,onChoice,restartAfter));
            arrow.setPadding(0,0,0,0);
            LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(dp(28),ViewGroup.LayoutParams.MATCH_PARENT);
            param.leftMargin=dp(2);
            row.addView(arrow,param);
        }
        // Recorded with the clamped option so restart tracking compares the text the user sees.
        rowValue=options[Math.max(0,Math.min(selected,options.length-1))];
        card(name,description,row,false,enabled);
    }

    /** An arrow of a choice row: steps from the selected option to the next one. */
    static void choiceArrowClicked(SettingsMenu menu,int step,int selected,String[] options,
            Choice onChoice,boolean restartAfter,View view){
        // Steps with wrap-around that also handles negative sums. With 4 options, index 0 stepped
        // by -1 gives ((-1 % 4) + 4) % 4 = 3, and index 3 stepped by +1 gives 0. With a single
        // option the step lands on the same index and nothing happens.
        int next=((step+selected)%options.length+options.length)%options.length;
        if(next==selected) return;

        onChoice.pick(next);
        // Saves and redraws only when the row asked for it.
        if(restartAfter) menu.changed();
    }

    /**
     * Builds a stepped slider with one step per label, starting at value; value must be a valid
     * label index.
     */
    private void sliderRow(String name,String[] labels,int value,boolean enabled,Choice onChoice){
        Ui.Slider slider=new Ui.Slider(activity,labels.length-1,value);
        slider.setLabel(labels[value]);
        slider.setEnabled(enabled);
        slider.setListener(new Ui.Slider.Listener(){
            // While dragging, only the label follows the thumb; nothing is stored.
            public void changed(int step){ slider.setLabel(labels[step]); }
            public void released(int step){
                // Letting go on the starting step changes nothing.
                if(step==value) return;

                onChoice.pick(step);
                // Qualified because the listener has its own changed(int) method, which would
                // otherwise hide the menu's.
                SettingsMenu.this.changed();
            }
        });
        rowValue=labels[value];
        card(name,null,slider,false,enabled);
    }

    /**
     * Builds chips in a wrapping flow, one per label, each tap toggling that option and redrawing;
     * the row is stacked so the chips get the full width.
     */
    private void multiRow(String name,String description,String[] labels,boolean[] selected,
            boolean enabled,Choice onToggle){
        Ui.FlowLayout flow=new Ui.FlowLayout(activity,dp(2));
        for(int i=0;i<labels.length;i++){
            final int option=i;
            // A selected chip is highlighted and gets a check mark in front of its label.
            flow.addView(Ui.chip(activity,(selected[i]?"\u2713 ":"")+labels[i],selected[i],
                enabled,view->{
                    onToggle.pick(option);
                    changed();
                }));
        }
        StringBuilder on=new StringBuilder();
        for(int i=0;i<labels.length;i++) if(selected[i]){ if(on.length()>0) on.append(", "); on.append(labels[i]); }
        // The tracked value lists the selected labels joined with commas, or "Off" when none is
        // selected.
        rowValue=on.length()>0?on.toString():Tr.t("Off");
        card(name,description,flow,true,enabled);
    }

    /**
     * The description goes under the name and the button fills the control area; a null button
     * text gives a disabled dash.
     */
    void actionRow(String name,String description,String buttonText,Runnable onClick){
        valueRow(name,null,description,buttonText,buttonText!=null,onClick);
    }

    /**
     * The subtitle goes in a box to the left of the button; these overloads differ only in whether
     * availability is passed explicitly.
     */
    void valueRow(String name,String subtitle,String buttonText,Runnable onClick){
        valueRow(name,subtitle,buttonText,buttonText!=null,onClick);
    }
    void valueRow(String name,String subtitle,String buttonText,boolean available,Runnable onClick){
        valueRow(name,subtitle,null,buttonText,available,onClick);
    }
    /**
     * Builds a row with an optional value box and a button. The button is active only when
     * available and it has text, and each click runs the action and then redraws.
     */
    private void valueRow(String name,String subtitle,String description,String buttonText,boolean available,Runnable onClick){
        LinearLayout action=new LinearLayout(activity);
        if(subtitle!=null){
            TextView label=Ui.text(activity,subtitle,13,Ui.TEXT);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(dp(4),0,dp(4),0);
            label.setBackgroundColor(Ui.SURFACE);
            action.addView(label,new LinearLayout.LayoutParams(
                0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        }
        TextView button=Ui.chip(activity,buttonText==null ? "\u2013" : buttonText.toUpperCase(Locale.ROOT),false,
            available && buttonText!=null,view->{
                onClick.run();
                // Saves and redraws after every action, so rows that depend on the action's result
                // show it.
                changed();
            });
        LinearLayout.LayoutParams param=subtitle==null ?
            new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)
            : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        if(subtitle!=null) param.leftMargin=dp(2);
        action.addView(button,param);
        // Value and action rows are never drawn disabled as a whole; only the button can be.
        card(name,description,action,false,true);
    }

    /**
     * Converts dp to pixels for this activity's display through Ui.dp.
     */
    private int dp(int value){
        return Ui.dp(activity,value);
    }

    /**
     * Reports no section as disabled.
     */
    static boolean disabled(int section) {
        return false;
    }

    /**
     * Only the Cheats tab is reported as risky.
     */
    static boolean risky(int section) {
        return section == CHEATS;
    }
}
