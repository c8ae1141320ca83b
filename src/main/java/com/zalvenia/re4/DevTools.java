/*
 * Keeps test-only NAME=value lines in env.txt in the app home folder, and provides the screens
 * that list, paste, edit and clear them, plus a reset-and-clear screen. Every reader builds on
 * envLines. setEnv and the editor's Save both write through writeEnv, which also restarts a start
 * counter kept in the "settings" preferences. onGameStart counts that number down and, once it
 * reaches zero, empties env.txt and sets a flag that checkExpired reports once. showReset gathers
 * toggles and hands a copy to run, which resets preferences on the calling thread and does the
 * file deletions on a worker thread.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Testing options kept in env.txt, which the game reads when it starts, and
 * the reset-and-clear screen. Testing options turn themselves off after
 * RUNS game starts.
 */
final class DevTools {

    /**
     * Only static members, so no instance is ever made.
     */
    private DevTools() { }

    ///////////////////////////////////////////////////////////
    ///// env.txt

    static File envFile() {
        final File home = AppFiles.homeDir();
        // When AppFiles.homeDir gives null, this returns null, and readers then treat env.txt as
        // absent while writeEnv reports failure.
        return home == null ? null : new File(home, "env.txt");
    }

    /** env.txt as lines, the way it reads in the editor. */
    static List<String> envLines() {
        final List<String> lines = new ArrayList<>();
        final File file = envFile();
        if (file != null && file.isFile()) {
            try {
                // A read error is swallowed, which leaves the list empty, the same result as a
                // missing file.
                final String text = new String(
                        Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Removing \r makes CRLF files read like LF files. For "A=1\r\n\r\n", split drops
                // the final empty piece and gives ["A=1\r", "\r"], which becomes ["A=1", ""].
                for (String line : text.split("\n")) lines.add(line.replace("\r", ""));
            } catch (IOException ignored) { }
            // Trailing blank lines are dropped, so the example above ends as ["A=1"] and saving
            // again does not keep adding empty lines.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) {
                lines.remove(lines.size() - 1);
            }
        }
        return lines;
    }

    /** Value of envVar in env.txt, or null when env.txt has no such line. */
    static String env(String envVar) {
        for (String line : envLines()) {
            // Only a line that begins exactly with NAME= matches, so "#NAME=1", " NAME=1" and
            // "NAME =1" are all skipped. The first match wins, and its value is trimmed.
            if (line.startsWith(envVar + "=")) {
                return line.substring(envVar.length() + 1).trim();
            }
        }
        return null;
    }

    /** Set (or remove, with a null value) one variable in env.txt. */
    static void setEnv(Context context, String envVar, String value) {
        final List<String> lines = envLines();
        boolean replaced = false;
        // Walks from the end so a removal never shifts a line still to be visited. The last NAME=
        // line is the one kept and set, and earlier duplicates are dropped. A null value drops
        // them all. Spaces around the name, as typed in the editor, still match.
        for (int i = lines.size() - 1; i >= 0; i--) {
            // eq > 0 skips lines that have no '=' or that start with it. A comment such as "#A=1"
            // gives the name "#A", so it never matches. Example: with ["A=1","B=2","A=3"] and
            // setEnv("A","9"), the walk sets index 2 to "A=9" and then removes "A=1", leaving
            // ["B=2","A=9"].
            final int eq = lines.get(i).indexOf('=');
            if (eq > 0 && lines.get(i).substring(0, eq).trim().equals(envVar)) {
                if (value != null && !replaced) {
                    lines.set(i, envVar + "=" + value);
                    replaced = true;
                } else {
                    lines.remove(i);
                }
            }
        }
        // No line matched, so the new line is appended at the end.
        if (value != null && !replaced) lines.add(envVar + "=" + value);
        // writeEnv also restarts the start counter through arm.
        writeEnv(context, String.join("\n", lines));
    }

    /** env.txt lines that are not empty, not comments and have a NAME=value shape. */
    static int activeEnvCount() {
        int count = 0;
        for (String line : envLines()) {
            // Trimming first means indented lines still count. The line "=x" still fails because
            // '=' must come after at least one character.
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') > 0) count++;
        }
        return count;
    }

    /**
     * Returns false without calling arm when there is no home folder or the write fails, so the
     * counter is left as it was.
     */
    private static boolean writeEnv(Context context, String text) {
        final File file = envFile();
        if (file == null) return false;
        // Text that is only whitespace gives an empty file. Any other text is trimmed at both ends
        // and given exactly one final newline.
        text = text.trim().isEmpty() ? "" : text.trim() + "\n";
        try {
            // Files.write with no options creates the file or truncates it before writing.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return false;
        }
        // arm reads the file back after the write, so its active-line count matches what was just
        // saved.
        arm(context);
        return true;
    }

    /** Open env.txt in a code editor. onSaved runs after Save is tapped. */
    static void editEnv(Activity activity, Runnable onSaved) {
        final EditText box = new EditText(activity);
        box.setText(String.join("\n", envLines()));
        box.setHint("RE4_LOG_FPS=1");
        box.setTypeface(Typeface.MONOSPACE);
        box.setTextSize(13f);
        box.setTextColor(Color.WHITE);
        box.setHintTextColor(Ui.MUTED);
        box.setGravity(Gravity.TOP | Gravity.START);
        box.setMinLines(6);
        // Multi-line plain text with suggestions turned off, so the keyboard offers no
        // replacements for names and values.
        box.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Long lines wrap instead of scrolling sideways.
        box.setHorizontallyScrolling(false);
        final int pad = Ui.dp(activity, 12);
        box.setPadding(pad, pad, pad, pad);
        box.setBackground(Ui.box(activity, Ui.ELEVATED, Ui.BORDER, 10));

        new Sheet(activity, Tr.t("Edit env.txt"),
                Tr.t("One NAME=value a line, # starts a comment."
                        + " Read when the game starts. For testing only:"
                        + " a wrong value can make the game slow or close."))
                .view(box)
                .action(Tr.t("Save"), null, true, false, () -> {
                    // \r is stripped again here because pasted text can bring CRLF line ends into
                    // the box.
                    if (!writeEnv(activity, box.getText().toString().replace("\r", ""))) {
                        Toast.makeText(activity, Tr.t("Could not save env.txt."),
                                Toast.LENGTH_LONG).show();
                    }
                    // onSaved runs even when the save failed, right after the failure toast.
                    if (onSaved != null) onSaved.run();
                })
                .action(Tr.t("Cancel"), null, false, false, null)
                .pinActions()
                .show();
    }

    ///////////////////////////////////////////////////////////
    ///// The count before a test turns off on its own

    /** Testing options turn themselves off after this many game starts. */
    static final int RUNS = 3;

    /**
     * A missing RUNS_LEFT means no countdown is running. EXPIRED stays true from the moment the
     * countdown empties env.txt until checkExpired shows its message.
     */
    private static final String RUNS_LEFT = "env_runs_left";
    private static final String EXPIRED = "env_expired";

    private static SharedPreferences prefs(Context context) {
        // The same "settings" file that resetSettings clears, apart from the KEEP keys.
        return context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
    }

    /** env.txt was written: restart the count when it has active lines,
     *  drop it when it has none. */
    private static void arm(Context context) {
        // Saving "RE4_LOG_FPS=1" sets RUNS_LEFT to 3. Saving only comments or blank lines removes
        // the key instead, and commit writes it before returning.
        if (activeEnvCount() > 0) {
            prefs(context).edit().putInt(RUNS_LEFT, RUNS).commit();
        } else {
            prefs(context).edit().remove(RUNS_LEFT).commit();
        }
    }

    /** Game starts left before the test switches itself off, or -1. */
    static int runsLeft(Context context) {
        // Gives -1 both when the file has no active lines and when no count is stored, so callers
        // only need to check for a negative value.
        return activeEnvCount() > 0 ? prefs(context).getInt(RUNS_LEFT, -1) : -1;
    }

    /**
     * Called when the game starts: uses up one of the allowed starts, and
     * once none are left empties env.txt.
     */
    static void onGameStart(Context context) {
        final int runsLeft = prefs(context).getInt(RUNS_LEFT, -1);
        // Does nothing when no countdown is running, or when the file has no active lines even
        // though a count is stored.
        if (runsLeft < 0 || activeEnvCount() == 0) return;
        // After arm sets 3, the first three calls store 2, 1 and 0. The fourth call finds 0 and
        // empties the file.
        if (runsLeft == 0) {
            final File file = envFile();
            if (file != null) {
                // Writes directly rather than through writeEnv, so arm does not run. A write error
                // is ignored, and the key is removed and the flag set all the same.
                try { Files.write(file.toPath(), new byte[0]); }
                catch (IOException ignored) { }
            }
            prefs(context).edit()
                    .remove(RUNS_LEFT)
                    .putBoolean(EXPIRED, true)
                    .commit();
            return;
        }
        prefs(context).edit().putInt(RUNS_LEFT, runsLeft - 1).commit();
    }

    /** The count ran out since the last look: say what happened. */
    static void checkExpired(Context context) {
        if (!prefs(context).getBoolean(EXPIRED, false)) return;
        // The flag is cleared before the toast, so the message appears at most once for each
        // expiry.
        prefs(context).edit().remove(EXPIRED).commit();
        Toast.makeText(context,
                String.format(Locale.ROOT,
                        Tr.t("Testing options turned off by themselves" +
                                " after %d game starts."), RUNS),
                Toast.LENGTH_LONG).show();
    }

    ///////////////////////////////////////////////////////////
    ///// Descriptions: what some env vars do, for people, not for machines

    private static final String[][] KNOWN = {
        {"AURORA_VK_GPU_TIMING", "0", "GPU timing off",
            "The log no longer says how long the GPU works on a frame."},
        {"AURORA_VK_DRAW_TIMING", "1", "GPU timing per draw",
            "Times every draw in the log: slower, for finding a heavy effect."},
        {"RE4_DYNRES", "2", "Dynamic resolution test",
            "The resolution steps down and back up every two seconds."},
        {"RE4_LOG_FPS", null, "Frame timing log",
            "Writes the frame times to the log."},
        {"RE4_LOG_TEXSTAT", null, "Texture statistics",
            "Writes how many textures load and how long it takes to the log."},
        {"RE4_LOG_VOICES", null, "Sound log",
            "Writes the voices and sounds that play to the log."},
        {"RE4_GX_THREAD", null, "GX Thread forced",
            "Turns GX Thread on (1) or off (0), whatever Performance says."},
        {"RE4_RENDERER", null, "Renderer forced",
            "Uses the named renderer, whatever Graphics says."},
        {"RE4_PROFILE", null, "CPU profile",
            "Records where the game spends its time, into the log folder."},
        {"RE4_THERMAL", null, "Thermal control forced",
            "Thermal Control on (1) or off (0), whatever Performance says."},
        {"RE4_NO_DVD_PRELOAD", null, "Disc preload off",
            "Reads the game file only when needed."},
        {"TU_DEBUG", null, "Turnip driver debug",
            "A debug switch for the Turnip GPU driver."},
    };

    /** {title, what it does} for a line of env.txt. */
    static String[] describe(String line) {
        final int eq = line.indexOf('=');
        // A line with no '=' (or starting with '=') uses the whole trimmed line as the name and ""
        // as the value.
        final String name = eq > 0 ? line.substring(0, eq).trim() : line.trim();
        final String value = eq > 0 ? line.substring(eq + 1).trim() : "";
        for (String[] k : KNOWN) {
            // Rows are checked in order and the first match wins.
            if (k[0].equals(name) && (k[1] == null || k[1].equals(value))) {
                return new String[] { Tr.t(k[2]), Tr.t(k[3]) };
            }
        }
        return new String[] { Tr.t("Developer option"),
                Tr.t("Not in the app's list: from the developer.") };
    }

    ///////////////////////////////////////////////////////////
    ///// Paste from Discord

    /** The NAME=value lines in a clipboard text. Backticks and a leading
     *  "export " are dropped. */
    static List<String> parse(String text) {
        final List<String> lines = new ArrayList<>();
        // Null clipboard text gives an empty list, which paste then reports as nothing to paste.
        if (text == null) return lines;
        for (String line : text.replace("\r", "").split("\n")) {
            // Backticks are removed anywhere in the line, values included, and before the export
            // check. So "`export RE4_DYNRES=2`" first becomes "export RE4_DYNRES=2" and then
            // "RE4_DYNRES=2".
            line = line.trim().replace("`", "");
            if (line.startsWith("export ")) line = line.substring(7).trim();
            // The name must start with a letter or underscore and be followed directly by '=', so
            // "A = 1" and "1A=2" are rejected.
            if (line.matches("[A-Za-z_][A-Za-z0-9_]*=.*")) lines.add(line);
        }
        return lines;
    }

    ///////////////////////////////////////////////////////////
    ///// The testing options screen

    /** The list of test settings that are on, with paste and edit. */
    static void showOptions(Activity activity, Runnable onExit) {
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // A one-slot array lets the lambda call itself, so the list can be redrawn after each
        // Remove.
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            final List<String> active = new ArrayList<>();
            for (String line : envLines()) {
                line = line.trim();
                // The same filter as activeEnvCount, so the rows shown and the counter's on/off
                // state agree.
                if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') > 0) {
                    active.add(line);
                }
            }
            if (active.isEmpty()) {
                list.addView(Ui.text(activity,
                        Tr.t("None on. Copy the code the developer sends you on" +
                                " Discord, then tap Paste from Discord."),
                        14, Ui.SECONDARY));
                return;
            }
            final int runsLeft = runsLeft(activity);
            // A negative value means no countdown is running, so no warning box is shown.
            if (runsLeft >= 0) {
                list.addView(Sheet.warningBox(activity,
                        Tr.t("Testing options are on"),
                        String.format(Locale.ROOT,
                                Tr.t("They turn off by themselves after %d more" +
                                        " game starts."), runsLeft)),
                        Ui.matchWidth(0));
            }
            for (String line : active) {
                final String[] d = describe(line);
                final LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                        Ui.dp(activity, 12), Ui.dp(activity, 10));
                row.setBackground(Ui.box(activity,
                        Ui.ELEVATED, Ui.BORDER, 10));
                final LinearLayout desc = new LinearLayout(activity);
                desc.setOrientation(LinearLayout.VERTICAL);
                final TextView title = Ui.text(activity, d[0], 15, Color.WHITE);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                desc.addView(title);
                desc.addView(Ui.text(activity, d[1], 13, Ui.SECONDARY));
                final TextView code = Ui.text(activity, line, 12, Ui.MUTED);
                code.setTypeface(Typeface.MONOSPACE);
                desc.addView(code);
                final LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                dp.rightMargin = Ui.dp(activity, 10);
                row.addView(desc, dp);
                // The name comes from a trimmed line and setEnv compares trimmed names, so Remove
                // deletes every line with that name. The list is then redrawn from the file.
                final String name = line.substring(0, line.indexOf('=')).trim();
                row.addView(Ui.chip(activity, Tr.t("Remove"), false, true,
                        v -> { setEnv(activity, name, null); fill[0].run(); }));
                list.addView(row, Ui.matchWidth(Ui.dp(activity, 8)));
            }
        };
        fill[0].run();

        new Sheet(activity, Tr.t("Testing Options"),
                Tr.t("Settings the developer asks you to try. They apply the" +
                        " next time the game starts."))
                .view(list)
                .action(Tr.t("Paste from Discord"),
                        Tr.t("Copy the code first, then tap here."), true, false,
                        () -> paste(activity, onExit))
                .action(Tr.t("Edit manually"), null, false, false,
                        () -> editEnv(activity, () -> showOptions(activity, onExit)))
                .action(Tr.t("Close"), null, false, false, onExit)
                .onCancel(onExit != null ? onExit : () -> { })
                .pinActions()
                .show();
    }

    private static void paste(Activity activity, Runnable onExit) {
        final ClipboardManager cm = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = null;
        // Only the first clip item is read. coerceToText turns a non-text item into text.
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            final CharSequence cs = cm.getPrimaryClip().getItemAt(0)
                    .coerceToText(activity);
            text = cs != null ? cs.toString() : null;
        }
        final List<String> lines = parse(text);
        // An empty result covers both an empty clipboard and text with no NAME=value lines. OK
        // returns to the options screen.
        if (lines.isEmpty()) {
            new Sheet(activity,
                    Tr.t("Nothing to paste"),
                    Tr.t("The copied text has no NAME=value lines. Copy the" +
                            " whole code from Discord (for example RE4_LOG_FPS=1)," +
                            " then try again."))
                    .action(Tr.t("OK"), null, true, false,
                            () -> showOptions(activity, onExit))
                    .show();
            return;
        }

        final StringBuilder preview = new StringBuilder();
        for (String line : lines) {
            // Each entry is a bullet with its title, then the raw line indented below it. The
            // final trim drops the last newline.
            preview.append("\u2022 ").append(describe(line)[0])
                    .append("\n   ").append(line).append("\n");
        }
        new Sheet(activity,
                String.format(Locale.ROOT,
                        Tr.t("Add %d testing options?"), lines.size()),
                String.format(Locale.ROOT,
                        Tr.t("They apply the next %d times the game starts," +
                                " then turn off by themselves."), RUNS))
                .paragraph(preview.toString().trim())
                .action(Tr.t("Add"), null, true, false, () -> {
                    // parse only keeps lines with '=' after a name, so eq is always above zero
                    // here. Each setEnv rewrites the file and resets the counter to RUNS, and a
                    // name that appears twice in the paste ends with its later value.
                    for (String line : lines) {
                        final int eq = line.indexOf('=');
                        setEnv(activity, line.substring(0, eq).trim(),
                                line.substring(eq + 1).trim());
                    }
                    showOptions(activity, onExit);
                })
                .action(Tr.t("Cancel"), null, false, false,
                        () -> showOptions(activity, onExit))
                .pinActions()
                .show();
    }

    ///////////////////////////////////////////////////////////
    ///// Reset and Clear

    /** Keys the settings keep through a reset. */
    private static final String[] KEEP = {
        "language", "beta_ended", "beta_ended_code"
    };

    /** The reset-and-clear screen: one toggle per task. */
    static void showReset(Activity activity, boolean gameRunning, Runnable onExit) {
        // names, descs and on share indexes, and run gives each index a fixed meaning: 0 settings,
        // 1 HD cache, 2 shader cache, 3 env.txt, 4 logs. Reordering one list means changing run to
        // match.
        final String[] names = {
                Tr.t("Reset all settings"),
                Tr.t("Clear HD texture cache"),
                Tr.t("Clear shader cache"),
                Tr.t("Clear testing options (env.txt)"),
                Tr.t("Delete logs"),
        };
        final String[] descs = {
                Tr.t("Every setting back to its default for this phone, touch"
                        + " layout too. The language, game file, saves and installed"
                        + " GPU drivers stay."),
                Tr.t("The sharper HD textures are made again while you play."),
                Tr.t("The first battles stutter a little while it is built again."
                        + " Try it when graphics look broken after an update."),
                Tr.t("Removes every line from env.txt."),
                Tr.t("Removes the Logs folder (game runs and crash reports)."),
        };
        final boolean[] on = new boolean[names.length];

        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            for (int i = 0; i < names.length; i++) {
                final LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                        Ui.dp(activity, 12), Ui.dp(activity, 10));
                row.setBackground(Ui.touchBox(activity,
                        on[i] ? Ui.ACCENT : Ui.ELEVATED,
                        on[i] ? Ui.ACCENT : Ui.BORDER, 10));
                final LinearLayout desc = new LinearLayout(activity);
                desc.setOrientation(LinearLayout.VERTICAL);
                final TextView title = Ui.text(activity, names[i], 15, Color.WHITE);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                desc.addView(title);
                desc.addView(Ui.text(activity, descs[i], 13, Ui.SECONDARY));
                final LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                dp.rightMargin = Ui.dp(activity, 10);
                row.addView(desc, dp);
                row.addView(Ui.toggle(activity, on[i]));
                row.setClickable(true);
                final int index = i;
                // A tap flips the flag and rebuilds every row, so the background colours and the
                // toggle show the new state.
                row.setOnClickListener(v -> { on[index] = !on[index]; fill[0].run(); });
                // The first row gets no top margin and the rest get 6dp.
                list.addView(row, Ui.matchWidth(i == 0 ? 0 : Ui.dp(activity, 6)));
            }
        };
        fill[0].run();

        // While the game runs, the rows are built but only a notice is shown and nothing is
        // deleted.
        if (gameRunning) {
            new Sheet(activity, Tr.t("Reset and Clear"),
                    Tr.t("Stop the game first: these files are in use while it runs."))
                    .action(Tr.t("OK"), null, true, false, null)
                    .show();
            return;
        }

        new Sheet(activity, Tr.t("Reset and Clear"),
                Tr.t("Pick what to reset or clear. This cannot be undone."))
                .view(list)
                .action(Tr.t("Reset and Clear"), null, true, false, () -> {
                    boolean any = false;
                    // At least one task must be picked, or the tap just shows a toast.
                    for (boolean b : on) any |= b;
                    if (!any) {
                        Toast.makeText(activity, Tr.t("Pick at least one."),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A copy is handed over so that toggles changed afterwards cannot affect the
                    // worker thread.
                    run(activity, on.clone(), onExit);
                })
                .action(Tr.t("Cancel"), null, false, false, null)
                .pinActions()
                .show();
    }

    /** Settings are reset on the calling thread; the file work runs on a
     *  background thread. */
    private static void run(Activity activity, boolean[] on, Runnable onExit) {
        // The application context is used for preferences and file paths.
        final Context context = activity.getApplicationContext();
        // The settings reset runs and commits before the worker thread starts.
        if (on[0]) resetSettings(context);
        Toast.makeText(activity, Tr.t("Working..."), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            if (on[1]) {
                final File hd = AppFiles.hdCacheDir();
                if (hd != null) AppFiles.deleteRecursively(hd);
            }
            if (on[2]) clearShaderCache(context);
            // Writing "" empties env.txt, and arm then removes RUNS_LEFT because no active lines
            // are left.
            if (on[3]) writeEnv(context, "");
            if (on[4]) {
                final File logs = AppFiles.logsRoot();
                if (logs != null) AppFiles.deleteRecursively(logs);
                // Logs under the data folder are removed as well as logsRoot, which may be null.
                AppFiles.deleteRecursively(new File(AppFiles.dataDir(context), "Logs"));
            }
            // The share folder of LogShareProvider is deleted on every run, whatever was picked.
            AppFiles.deleteRecursively(LogShareProvider.dir(context));
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, Tr.t("Done."), Toast.LENGTH_SHORT).show();
                // After a settings reset, translations are loaded again and the activity is
                // recreated, and onExit is not called. Otherwise onExit runs, if one was given.
                if (on[0]) {
                    Tr.init(activity);
                    activity.recreate();
                } else if (onExit != null) {
                    onExit.run();
                }
            });
        }, "dev-reset").start();
    }

    /** Removes every setting except the KEEP keys, then applies the device
     *  profile and writes the config again. */
    private static void resetSettings(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "settings", Context.MODE_MULTI_PROCESS);
        // getAll gives a snapshot. All removals go into one editor and are committed together.
        final Map<String, ?> all = prefs.getAll();
        final SharedPreferences.Editor editor = prefs.edit();
        for (String key : all.keySet()) {
            boolean keep = false;
            for (String k : KEEP) if (k.equals(key)) keep = true;
            if (!keep) editor.remove(key);
        }
        editor.commit();
        // Runs only after the commit, so it starts from the cleared preferences before the config
        // is written from fresh AppSettings. A config write error is ignored.
        DeviceProfile.applyOnce(context, new AppSettings(context));
        try { AppFiles.writeConfig(context, new AppSettings(context)); }
        catch (IOException ignored) { }
    }

    /** Pipeline caches in the places they are written, but never inside the
     *  game data folder. */
    private static void clearShaderCache(Context context) {
        final File game = AppFiles.gameDir(context);
        final File[] roots = {
                context.getFilesDir(),
                context.getCacheDir(),
                AppFiles.dataDir(context),
                context.getCodeCacheDir(),
        };
        // The game folder is passed as keep, so deleteCaches never enters it even when a root
        // contains it.
        for (File root : roots) deleteCaches(root, game, 0);
    }

    private static void deleteCaches(File file, File keep, int depth) {
        // Roots start at depth 0 and recursion stops past depth 4, so files up to five levels
        // below a root are checked. A null file, or a folder that listFiles cannot read, returns
        // at once.
        final File[] children = file != null && depth <= 4 ? file.listFiles() : null;
        if (children == null) return;
        for (File child : children) {
            // File.equals compares paths, so the game folder is only skipped when its path is
            // written the same way as the listed child.
            if (child.equals(keep)) continue;
            if (child.isDirectory()) {
                deleteCaches(child, keep, depth + 1);
            } else {
                final String name = child.getName();
                // Prefix matching also catches names that have suffixes after these stems. Only
                // files are deleted; folders stay, and a failed delete is ignored.
                if (name.startsWith("vk_pipeline_cache")
                        || name.startsWith("pipeline_cache.db")
                        || name.startsWith("dawn_cache.db")) {
                    child.delete();
                }
            }
        }
    }
}
