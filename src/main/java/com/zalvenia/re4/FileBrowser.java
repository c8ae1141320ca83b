/*
 * Shows a modal dialog that walks the device's storage and hands one chosen file or folder to a
 * Listener. Each static entry point builds an instance whose constructor finds the storage roots,
 * builds the views, opens the hint folder or the root list and shows the dialog. From then on taps
 * drive open, which rebuilds the rows for a folder; select, which tracks the highlighted file and
 * whether the proceed button is enabled; and choose, which dismisses and reports. A null accept
 * predicate puts the browser in folder mode, where files are hidden and the folder on screen is
 * the result.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The app's own file picker. */
final class FileBrowser {
    /**
     * Called at most once per dialog, with the chosen file, right after the dialog is dismissed.
     */
    interface Listener { void onChosen(File file); }

    private final Activity activity;
    private final Listener listener;
    private final Predicate<File> accept;
    /**
     * True exactly when accept is null; accept is only tested behind this flag, so the null
     * predicate is never called.
     */
    private final boolean folderMode;
    private final String emptyText;
    /**
     * Top-level folders for the root list, filled once in the constructor; the fallback there
     * keeps it from ever being empty.
     */
    private final List<File> roots = new ArrayList<>();
    private final TextView path;
    private final LinearLayout list;
    private final ScrollView scroll;
    private final TextView picked;
    private final TextView go;
    /**
     * Assigned after the Cancel lambda is created; that lambda reads the field only when clicked,
     * by which time it is set.
     */
    private Dialog dialog;
    /**
     * Folder on screen, or null while the root list is shown; in folder mode a null here keeps the
     * proceed button disabled.
     */
    private File current;
    /**
     * File highlighted by the first tap; a second tap on the same row or the proceed button
     * chooses it, and every open clears it.
     */
    private File selected;

    /** Picks the game file: folders plus ISO and RVZ files. */
    static void show(Activity activity, File hint, Listener listener) {
        // File mode with the ISO / RVZ filter; the dialog shows itself from the constructor, so no
        // reference to the instance is kept.
        new FileBrowser(activity, hint, Tr.t("Choose your game file"), null, FileBrowser::isGameFile,
                Tr.t("No folders or ISO / RVZ files here."), listener);
    }

    /** Picks a folder; only folders are listed and the current one is chosen. */
    static void showFolder(Activity activity, File hint, String title, String subtitle, Listener listener) {
        new FileBrowser(activity, hint, title, subtitle, null,
                Tr.t("No folders here."), listener);
    }

    /** Picks a single file among those {@code accept} lets through. */
    static void showFiles(Activity activity, File hint, String title, String subtitle,
            Predicate<File> accept, String emptyText, Listener listener) {
        new FileBrowser(activity, hint, title, subtitle, accept, emptyText, listener);
    }

    /** Where Android stores the user's own downloads. */
    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private FileBrowser(Activity activity, File hint, String title, String subtitle,
            Predicate<File> accept, String emptyText, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.accept = accept;
        this.folderMode = accept == null;
        this.emptyText = emptyText;
        StorageManager storage = (StorageManager) activity.getSystemService(Activity.STORAGE_SERVICE);
        // From API 30 each volume reports its own directory; volumes with no directory or an
        // unreadable one are skipped.
        if (Build.VERSION.SDK_INT >= 30) {
            for (StorageVolume volume : storage.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir != null && dir.canRead()) roots.add(dir);
            }
        } else {
            // Older releases only give the app's folder on each volume, so the volume root is cut
            // from that path: /storage/emulated/0/Android/data/<package>/files becomes
            // /storage/emulated/0. Null entries and paths without the marker are skipped.
            for (File file : activity.getExternalFilesDirs(null)) {
                if (file == null) continue;
                String absolute = file.getAbsolutePath();
                int cut = absolute.indexOf("/Android/data/");
                File root = cut > 0 ? new File(absolute.substring(0, cut)) : null;
                if (root != null && root.canRead()) roots.add(root);
            }
        }
        // Ensures the root list always has at least the primary storage, even if nothing above was
        // readable.
        if (roots.isEmpty()) roots.add(Environment.getExternalStorageDirectory());

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(Ui.box(activity, Ui.ELEVATED, Ui.BORDER, 0f));
        content.setPadding(1, 1, 1, 1);
        content.addView(Ui.titleBar(activity, title, null), Ui.matchWidth(0));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(10), dp(6), dp(10), dp(8));
        // Zero height with weight 1 makes the body fill the space under the title bar; the scroll
        // view below does the same inside the body, so the footer stays visible.
        content.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        path = Ui.text(activity, "", 13, Ui.TEXT);
        path.setSingleLine(true);
        // Ellipsizing at the start keeps the deepest folder names visible for long paths.
        path.setEllipsize(TextUtils.TruncateAt.START);
        path.setPadding(dp(8), dp(4), dp(8), dp(4));
        path.setBackgroundColor(Ui.SURFACE);
        body.addView(path, Ui.matchWidth(0));
        // The header is built with the same column widths as the list rows so the headings line up
        // over them.
        body.addView(columns(Tr.t("Type"), Tr.t("Name").toUpperCase(Locale.ROOT), Tr.t("Size"), Ui.MUTED, 11),
                Ui.matchWidth(dp(4)));
        body.addView(Ui.line(activity));
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(activity);
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        body.addView(Ui.line(activity));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        picked = Ui.text(activity, "", 11, Ui.MUTED);
        picked.setSingleLine(true);
        picked.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        buttons.addView(picked, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(button(Tr.t("Cancel"), false, v -> dialog.dismiss()), buttonParams());
        // In folder mode the button saves into the folder on screen; otherwise it opens the
        // selected file.
        go = button(Tr.t(folderMode ? "Save Here" : "Open"), true, v -> choose());
        buttons.addView(go, buttonParams());
        body.addView(buttons, Ui.matchWidth(dp(2)));

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.65f);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            boolean landscape = metrics.widthPixels > metrics.heightPixels;
            // Landscape width is 74% of the screen capped at 680dp, height 90%; portrait uses 94%
            // by 80%. Example: a 2400x1080 landscape screen at density 2.75 caps at 1870px but 74%
            // is 1776px, so the dialog is 1776x972.
            window.setLayout(landscape ? Math.min(dp(680), Math.round(metrics.widthPixels * 0.74f))
                    : Math.round(metrics.widthPixels * 0.94f),
                    Math.round(metrics.heightPixels * (landscape ? 0.9f : 0.8f)));
        }
        dialog.setOnShowListener(d -> SystemBars.hide(window));
        // A hint that is null or not a directory falls back to the root list; rows are filled
        // before show so the first frame already has content.
        open(hint != null && hint.isDirectory() ? hint : null);
        dialog.show();
    }

    /** Open a directory ({@code null} = the list of storage roots) and list what it holds. */
    private void open(File targetDir) {
        list.removeAllViews();
        current = targetDir;
        // Runs after current is set, so in folder mode the proceed button reflects the new folder
        // (disabled on the root list).
        select(null);
        scroll.scrollTo(0, 0);
        if (targetDir == null) {
            path.setText(Tr.t("Storage"));
            for (File root : roots) {
                row("[DIR]", volumeName(root), "", false, v -> open(root));
            }
            return;
        }
        path.setText(targetDir.getPath());
        // At a storage root or the file system root, ".." returns to the root list instead of
        // climbing above it.
        row("[DIR]", "..", "", false, v -> open(isRoot(targetDir) ? null : targetDir.getParentFile()));
        // Null when the folder cannot be read; that case is listed as empty, still with the ".."
        // row.
        File[] found = targetDir.listFiles();
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        if (found != null) {
            // Case-insensitive name order, kept within the separate folder and file groups built
            // below.
            Arrays.sort(found, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File file : found) {
                // Names starting with a dot are hidden in both modes.
                if (file.getName().startsWith(".")) continue;
                // Folders are always listed; files only outside folder mode and only if the
                // predicate accepts them.
                if (file.isDirectory()) dirs.add(file);
                else if (!folderMode && accept.test(file)) files.add(file);
            }
        }
        for (File dir : dirs) {
            row("[DIR]", dir.getName(), "", false, v -> open(dir));
        }
        for (File file : files) {
            // First tap selects and highlights the file; a tap on the already selected file
            // chooses it at once.
            row("", file.getName(), size(file.length()), true, v -> {
                if (file.equals(selected)) choose();
                else {
                    select(file);
                    // Repaints every row: the one tagged with this file gets the selected box, all
                    // others (folder rows have no tag) go back to the plain touch box.
                    for (int i = 0; i < list.getChildCount(); i++) {
                        View view = list.getChildAt(i);
                        boolean mine = file.equals(view.getTag());
                        view.setBackground(mine ? Ui.box(activity, Ui.SELECTED, 0, 0f) : Ui.touchBox(activity, 0, 0, 0f));
                    }
                }
            }).setTag(file);
        }
        // The empty text shows only when there are no folders or files; the ".." row stays above
        // it.
        if (dirs.isEmpty() && files.isEmpty()) {
            TextView empty = Ui.text(activity, emptyText, 13, Ui.MUTED);
            empty.setPadding(dp(4), dp(8), dp(4), dp(8));
            list.addView(empty);
        }
    }

    /** Keep the footnote and the proceed button in step with what is picked. */
    private void select(File file) {
        selected = file;
        picked.setText(file == null ? "" : file.getName());
        // Folder mode can proceed whenever a real folder is open; file mode needs a selected file.
        boolean proceed = folderMode ? current != null : file != null;
        go.setEnabled(proceed);
        go.setAlpha(proceed ? 1f : 0.4f);
    }

    /** The storage roots and the file system root are the top of the tree; ".." there leads to the root list. */
    private boolean isRoot(File dir) {
        // Storage roots count as the top even when their parent exists; otherwise only a path with
        // no parent does.
        for (File root : roots) if (root.equals(dir)) return true;
        return dir.getParentFile() == null;
    }

    private String volumeName(File root) {
        // The primary external storage gets its own label; every other root is shown by its
        // directory name.
        if (root.equals(Environment.getExternalStorageDirectory())) return Tr.t("Phone storage");
        return Tr.t("SD card (") + root.getName() + ")";
    }

    /** True for ISO and RVZ files. */
    static boolean isGameFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".iso") || name.endsWith(".rvz");
    }

    private void choose() {
        File file = folderMode ? current : selected;
        // Guards the proceed button and the double tap when nothing valid is picked.
        if (file == null) return;
        dialog.dismiss();
        listener.onChosen(file);
    }

    private View row(String type, String name, String size, boolean enabled, View.OnClickListener click) {
        // The left column shows the type tag and the right column the size in the muted colour.
        LinearLayout row = columns(type, name, size, Ui.TEXT, 13);
        ((TextView) row.getChildAt(0)).setTextColor(0xFFFF6B6B);
        ((TextView) row.getChildAt(2)).setTextColor(Ui.MUTED);
        row.setPadding(dp(4), dp(7), dp(4), dp(7));
        row.setBackground(Ui.touchBox(activity, 0, 0, 0f));
        row.setClickable(true);
        row.setOnClickListener(click);
        list.addView(row, Ui.matchWidth(0));
        return row;
    }

    /**
     * Left and right texts are upper-cased and held at fixed 48dp and 80dp widths; the middle
     * takes the remaining width and ellipsizes in the middle so both ends of a name stay visible.
     */
    private LinearLayout columns(String left, String middle, String right, int color, float sp) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), 0, dp(4), 0);
        TextView l = Ui.text(activity, left.toUpperCase(Locale.ROOT), sp, color);
        row.addView(l, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView m = Ui.text(activity, middle, sp, color);
        m.setSingleLine(true);
        m.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.addView(m, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView r = Ui.text(activity, right.toUpperCase(Locale.ROOT), sp, color);
        r.setGravity(Gravity.END);
        row.addView(r, new LinearLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView button(String label, boolean accent, View.OnClickListener click) {
        TextView view = Ui.chip(activity, label.toUpperCase(Locale.ROOT), accent, true, click);
        view.setPadding(dp(8), 0, dp(8), 0);
        return view;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(90), dp(30));
        params.leftMargin = dp(4);
        return params;
    }

    /**
     * Binary units: at least 1 GiB prints two decimals in GB; under 1 MiB rounds up to whole KB
     * with a minimum of 1, so 0 bytes shows 1 KB and 1500 bytes shows 2 KB; anything between is
     * whole MB, so 5,500,000 bytes is 5.2 and shows 5 MB.
     */
    private static String size(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) return String.format(Locale.ROOT, Tr.t("%.2f GB"), bytes / 1073741824.0);
        if (bytes < 1024L * 1024) return String.format(Locale.ROOT, "%d KB", Math.max(1, (bytes + 1023) >> 10));
        return String.format(Locale.ROOT, Tr.t("%.0f MB"), bytes / 1048576.0);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 10dp becomes 27.5 and rounds to 28px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
