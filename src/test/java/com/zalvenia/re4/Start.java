package com.zalvenia.re4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches the manifest's MAIN activity in its host (Robolectric), prints what the
 * screen shows, taps the labels given in -Dtaps ("|" between them) in order and prints the screen
 * after each. Files in -Dfiles ("," between them) are first put in the device's Download folder.
 * Where the app sends the user to a system settings screen, this plays the device's part.
 * Run through the README's start command; the tests use {@link #screen} and {@link #tap}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    ActivityController<? extends Activity> current;

    /** The release feed stand-in's folder: -Dfeed, else an empty one; and the feed itself. */
    static File feedFolder;
    private static ReleaseFeed feed;

    /**
     * The device's side of a new install: an arm64 phone with shared storage, the app's uid
     * belongs to its package, a Vulkan 1.1 GPU, and all-files access and installs from this source
     * are off until the user turns them on. PhoneEnvironment keeps its process environment.
     */
    public Start() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS",
                new String[] {"arm64-v8a", "armeabi-v7a", "armeabi"});
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS",
                new String[] {"arm64-v8a"});
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_32_BIT_ABIS",
                new String[] {"armeabi-v7a", "armeabi"});
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(),
                app.getPackageName());
        fileAccess(false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        android.content.pm.FeatureInfo vulkan = new android.content.pm.FeatureInfo();
        vulkan.name = android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = (1 << 22) | (1 << 12);  // a Vulkan 1.1 GPU
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        try {
            if (feed == null) {
                String folder = System.getProperty("feed", "");
                feedFolder = folder.isBlank()
                        ? Files.createTempDirectory("feed").toFile() : new File(folder);
                feed = new ReleaseFeed(feedFolder);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.shadows.ShadowSystemProperties.override("debug.re4.update_url", feed.url());
    }

    /** Turns all-files access on or off, as the system settings screen does. */
    static void fileAccess(boolean on) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(),
                on ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void start() throws Exception {
        String files = System.getProperty("files", "");
        for (String name : files.split(",")) {
            if (!name.isBlank()) download(new File(name.trim()));
        }
        launch();
        System.out.println(screen());
        String taps = System.getProperty("taps", "");
        for (String label : taps.split("\\|")) {
            if (label.isBlank()) continue;
            System.out.println("> tap \"" + label.trim() + "\"");
            if (!tap(label.trim())) System.out.println("  (no \"" + label.trim() + "\" on the screen)");
            System.out.println(screen());
        }
    }

    /** Copies a file into the device's Download folder, as a user would. */
    static File download(File file) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File to = new File(dir, file.getName());
        Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** What the engine stand-in was handed so far (ENGINE_LOG). */
    static String engine() throws Exception {
        File log = new File(System.getenv("ENGINE_LOG"));
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    /** Writes the words the engine stand-in reads its game states from (ENGINE_STATE). */
    static void engineState(String words) throws Exception {
        Files.writeString(new File(System.getenv("ENGINE_STATE")).toPath(), words);
    }

    /** Starts the launcher activity that the manifest names for MAIN. */
    Activity launch() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(main);
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(type, intent).setup();
        settle();
        return current.get();
    }

    /** Opens the game and presses Back, which opens its pause menu; gives the game. */
    Activity pauseMenu() throws Exception {
        Activity game = open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        game.onBackPressed();
        settle();
        return game;
    }

    Activity activity() {
        return current.get();
    }

    /**
     * Lets about 1.5 s pass on the main looper, in steps that also give the app's own threads
     * real time, and longer while one of them still works (up to 20 s); follows the activities
     * the app starts.
     */
    void settle() throws Exception {
        for (int round = 0; round < 15 || (round < 200 && appBusy()); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null) follow(next);
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a thread that the app started (update, import, unpack, copy) is still running. */
    private static boolean appBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && !t.isDaemon() && t.getName().matches(
                    "Thread-\\d+|update-check|game-.*|unpack-libmain|save-copy")) return true;
        }
        return false;
    }

    private void follow(Intent next) throws Exception {
        String action = next.getAction();
        if (next.getComponent() != null && next.getComponent().getPackageName()
                .equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("> the app opens " + next.getComponent().getShortClassName());
            ActivityController<? extends Activity> before = current;
            if (!before.get().isFinishing()) before.pause().stop();
            open(next);
            if (before.get().isFinishing()) before.destroy();
            return;
        }
        System.out.println("> the app opens " + action);
        if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(action)
                || Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(action)) {
            fileAccess(true);
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(action)) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setCanRequestPackageInstalls(true);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(action)
                || Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            // The system picker: a new document in Download, or the file given first there.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String given = System.getProperty("files", "").split(",")[0].trim();
            File document = Intent.ACTION_CREATE_DOCUMENT.equals(action)
                    ? new File(dir, next.getStringExtra(Intent.EXTRA_TITLE))
                    : new File(dir, new File(given).getName());
            System.out.println("> the picker answers " + document.getName());
            shadowOf(current.get()).receiveResult(next, Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.fromFile(document)));
            return;
        } else {
            return;
        }
        System.out.println("> the device grants it and returns");
        current.pause().stop().restart().start().resume();
    }

    /** The views that take touches now: the newest dialog that still shows, else the activity. */
    View top() {
        Dialog dialog = sheet();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return current.get().getWindow().getDecorView();
    }

    /** The newest dialog that still shows over the activity on the screen, or null. */
    private Dialog sheet() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (ours(shown.get(i))) return shown.get(i);
        return null;
    }

    /** Whether a dialog is open over the activity on the screen. */
    private boolean ours(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) return false;
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && context != current.get())
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context == current.get();
    }

    /** The texts of the visible views: the activity, then any open sheet or dialog. */
    String screen() {
        List<String> lines = new ArrayList<>();
        lines.add("[" + current.get().getClass().getSimpleName() + "]");
        texts(current.get().getWindow().getDecorView(), lines);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!ours(dialog)) continue;
            lines.add("[sheet]");
            texts(dialog.getWindow().getDecorView(), lines);
        }
        return String.join("\n", lines);
    }

    private static void texts(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) lines.add("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), lines);
        }
    }

    /**
     * Clicks the visible view whose text is the label (any case), the one nearest to a clickable
     * view first; "Row/label" clicks the label within the row of that name, such as a choice
     * row's arrow "Speedrun Mode/>". "Back" with no such label shown presses the phone's Back
     * key. False when none is shown.
     */
    boolean tap(String label) throws Exception {
        List<View> found = new ArrayList<>();
        find(top(), label.toLowerCase(Locale.ROOT), found);
        if (found.isEmpty())
            find(current.get().getWindow().getDecorView(), label.toLowerCase(Locale.ROOT), found);
        int slash = label.lastIndexOf('/');
        if (found.isEmpty() && slash > 0) {
            // Of the views that carry the row's name (a group heading and a row), the one in the
            // smallest view that also holds the label wins: that view is deepest in the tree.
            List<View> rows = new ArrayList<>();
            find(top(), label.substring(0, slash).toLowerCase(Locale.ROOT), rows);
            int deepest = -1;
            for (View name : rows) {
                List<View> in = new ArrayList<>();
                View row = name;
                while (row != null) {
                    find(row, label.substring(slash + 1).toLowerCase(Locale.ROOT), in);
                    if (!in.isEmpty()) break;
                    row = parent(row);
                }
                int depth = 0;
                for (View up = row; up != null; up = parent(up)) depth++;
                if (!in.isEmpty() && depth > deepest) {
                    deepest = depth;
                    found = in;
                }
            }
        }
        View best = null;
        int bestSteps = Integer.MAX_VALUE;
        for (View view : found) {
            int steps = 0;
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
                steps++;
            }
            if (clickable.isClickable() && steps < bestSteps) {
                best = clickable;
                bestSteps = steps;
            }
        }
        if (best == null && label.equalsIgnoreCase("Back")) {
            // The phone's Back key: the open sheet or dialog takes it first.
            Dialog dialog = sheet();
            if (dialog != null) dialog.onBackPressed();
            else current.get().onBackPressed();
            settle();
            return true;
        }
        if (best == null) return false;
        best.performClick();
        settle();
        return true;
    }

    private static View parent(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    private static void find(View view, String label, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence description = view.getContentDescription();
        if ((view instanceof TextView && ((TextView) view).getText().toString()
                .toLowerCase(Locale.ROOT).equals(label))
                || (description != null && description.toString().toLowerCase(Locale.ROOT).equals(label)))
            found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), label, found);
        }
    }
}
