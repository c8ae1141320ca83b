/*
 * Runs the start screen that sits in front of the game. It passes through a fixed chain of gates
 * in next(): the beta-ended notice, a required update, all-files access, an update check, release
 * notes, game data present, and one-time disc and GPU warnings. When all of them pass, it hands
 * off to GameActivity and finishes. Intents sent from the game can skip that chain to restart the
 * game, pick a new disc image, import a save or check for updates. A disc image is either unpacked
 * through a staging folder that replaces game/ by rename, or recorded as the game source and read
 * in place. Network checks, downloads and unpacking run on worker threads and post their results
 * back through the main-thread Handler. Waits for system Settings screens are kept in the saved
 * instance state and picked up again in onResume.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** Front page: status and the Play button. */
public final class LauncherActivity extends Activity {
    /**
     * Package-wide palette. In this class BACKGROUND paints the page, SURFACE the progress track,
     * MUTED the status and detail text, and FAINT the version line.
     */
    static final int BACKGROUND = 0xFF0F0F0F;
    static final int SURFACE = 0xFF1D2F48;
    static final int RAISED = 0xFF1F3B5E;
    static final int ACCENT = 0xFF3369AD;
    static final int MUTED = 0xFFC8C8C8;
    static final int FAINT = 0xFF808080;
    static final int AMBER = 0xFFFF6B6B;
    static final int GREEN = 0xFF6CC070;
    static final Typeface MEDIUM = Ui.MEDIUM;

    /** Closed-test builds. */
    private static final boolean TRACK = false;

    /**
     * Keys of the extras handleIntent reads. Each one is removed after it is read, so a later call
     * with the same Intent object does not act on it twice.
     */
    static final String EXTRA_ACTION = "action";
    static final String ACTION_UPDATE = "update";
    static final String ACTION_DISC = "disc";
    static final String ACTION_IMPORT_SAVE = "importSave";
    static final String EXTRA_FILE = "file";
    static final String PROJECT_URL =
            "https://project.example";
    /**
     * Request code that links the system picker opened in pickWithSystem to its result in
     * onActivityResult.
     */
    private static final int REQUEST_DISC = 1;
    /**
     * Gives the automatic update check in next() this long before finishCheck moves start-up on
     * without it. A result that arrives later is still acted on only when it is a release required
     * for the installed version, or when the check failed.
     */
    private static final int UPDATE_WAIT_MS = 5000;

    /**
     * Boolean extra. When it is set, handleIntent marks every gate as passed and reopens the game
     * after a short delay.
     */
    static final String EXTRA_RESTART_GAME = "restartGame";

    /**
     * Bundle keys under which the three waits for Settings screens survive recreation. onCreate
     * restores them and onResume consumes them.
     */
    private static final String STATE_WAITING_UPDATE = "waiting_update";
    private static final String STATE_WAITING_FILE_ACCESS = "waiting_file_access";
    private static final String STATE_WAITING_PLAY_ACCESS = "waiting_play_access";

    /**
     * Main-looper Handler. Worker threads post all view and flag updates through it. onCreate also
     * posts next() on it, so start-up runs after onCreate returns.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate before page(), DeviceProfile.applyOnce and any gate use it.
     */
    private AppSettings settings;
    /**
     * status, primary and primaryLabel are created by page(). refresh() and showState() rewrite
     * them.
     */
    private TextView status;
    private LinearLayout primary;
    private TextView primaryLabel;
    /**
     * True while a hand-off to the game is under way, or while a save import runs. next() returns
     * at once while it is set and launch() refuses to run twice. It is cleared when preparation
     * fails, when a load completes, or when Play is pressed.
     */
    private boolean launched;
    /**
     * Set while readInPlace or loadGame runs. It blocks onPrimary and next(), and makes refresh()
     * show the loading text.
     */
    private boolean importing;
    /**
     * Whether the one-time warning step is done for this instance. refresh() keeps the Play button
     * hidden for a playable game until this is true, so on a normal start the game launches
     * without a tap.
     */
    private boolean warned;
    /**
     * Release notes are offered at most once per activity instance.
     */
    private boolean notesDone;
    /**
     * Set once the update check has ended, or when an intent action skips it.
     */
    private boolean checked;
    /**
     * True while checkForUpdates or checkBeta is in flight. It stops a second check from starting
     * and hides the primary button.
     */
    private boolean updating;
    /** The install sheet and what runs when the install ends. */
    private static Sheet installing;
    /**
     * Static, like installing, so the static installEnded can reach both. The Runnable is bound to
     * the activity instance that stored it, which is why installEnded guards its run.
     */
    private static Runnable afterInstall;
    /**
     * Keeps showBetaEnded from stacking a second sheet. Each sheet's onDismiss clears it.
     */
    private boolean betaEndedShowing;
    /**
     * Continuation that finishCheck runs once an update check ends. A non-null value also tells
     * checkForUpdates that start-up is waiting on the result.
     */
    private Runnable afterCheck;
    /**
     * Once set, next() shows requireUpdate before any other gate. It stays set for the life of
     * this instance.
     */
    private Updater.Release requiredUpdate;
    /**
     * Release to install after the user returns from the unknown-sources screen. onResume starts
     * it as soon as installing is allowed.
     */
    private Updater.Release waitingUpdate;
    /**
     * Set when the user goes to grant file access from pickDisc. On return, the file browser opens
     * if access was granted.
     */
    private boolean waitingFileAccess;
    /**
     * Set when the user goes to grant file access from requireAccess. On return, next() resumes
     * start-up.
     */
    private boolean waitingPlayAccess;

    /**
     * The blocking access sheet. It is kept so that next() opens only one and requireAccess can
     * dismiss an old one.
     */
    private Sheet accessSheet;
    /**
     * Static, so one successful test-server contact counts for every activity instance in the
     * process. trackAsked below is per instance.
     */
    private static boolean trackOpen;
    private boolean trackAsked;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent first = getIntent();
        if (first != null && (first.getBooleanExtra(EXTRA_RESTART_GAME, false)
                || ACTION_UPDATE.equals(first.getStringExtra(EXTRA_ACTION))
                || ACTION_IMPORT_SAVE.equals(first.getStringExtra(EXTRA_ACTION)))) {
            // Opened from the game: stay in landscape.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Settings, translations and the device profile are ready before page(), because page()
        // builds translated labels.
        CrashReport.installLauncherHandler(this);
        settings = new AppSettings(this);
        Tr.init(this);
        // The first start on a low-rated phone moves it to the ready-made
        // Low-End preset, once, with a notice.
        if (DeviceProfile.applyOnce(this, settings)) {
            android.widget.Toast.makeText(this, Tr.t("This phone now uses the Low-End preset: steadier, a bit blurrier. Undo it in the game's menu: Performance > Preset."),
                    android.widget.Toast.LENGTH_LONG).show();
        }
        // page() must run before handleIntent or next(), since refresh() dereferences primary.
        setContentView(page());
        // Only the flags are restored here. onResume, which runs after onCreate, acts on them.
        if (saved != null) {
            waitingUpdate = Updater.Release.from(saved.getBundle(STATE_WAITING_UPDATE));
            waitingFileAccess = saved.getBoolean(STATE_WAITING_FILE_ACCESS, false);
            waitingPlayAccess = saved.getBoolean(STATE_WAITING_PLAY_ACCESS, false);
        }
        // When the intent carried an action, handleIntent drives the flow itself and next() is not
        // posted.
        if (!handleIntent(getIntent())) main.post(this::next);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. With no action in it, the screen
        // is left as it is.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Handles an action passed in the intent; true when one was handled. */
    private boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        // Restart path: notes, check and warnings count as done, and launched=true makes any stray
        // next() return. openGame runs after 700 ms.
        if (intent.getBooleanExtra(EXTRA_RESTART_GAME, false)) {
            intent.removeExtra(EXTRA_RESTART_GAME);
            warned = true;
            notesDone = true;
            checked = true;
            launched = true;
            showState(Tr.t("Restarting the game…"));
            main.postDelayed(this::openGame, 700);
            return true;
        }
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (action == null) return false;
        // The flags below skip release notes and the automatic update check for every action.
        // launched=false lets start-up run again later.
        intent.removeExtra(EXTRA_ACTION);
        notesDone = true;
        checked = true;
        launched = false;
        // The running game is ended before a new disc image can replace its files.
        if (ACTION_DISC.equals(action)) {
            warned = true;
            endGame();
            refresh();
            pickDisc();
        } else if (ACTION_IMPORT_SAVE.equals(action)) {
            warned = true;
            String file = intent.getStringExtra(EXTRA_FILE);
            Runnable after = () -> {
                launched = false; // the normal start-up decides what to show next
                refresh();
            };
            launched = true; // keeps next() from racing us until the import is done
            refresh();
            if (file != null) {
                // With no file extra, the last import is undone instead. Both calls receive
                // endGame and the same follow-up.
                SaveData.importFile(this, new File(file), this::endGame, after);
            } else {
                SaveData.undoLastImport(this, this::endGame, after);
            }
        } else if (ACTION_UPDATE.equals(action)) {
            warned = true;
            refresh();
            // After this manual check ends, whether up to date, declined or failed, launch()
            // starts the game directly without going through next().
            afterCheck = this::launch;
            checkForUpdates(false);
        }
        // Any non-null action returns true, even one this method does not recognise, so onCreate
        // then skips next().
        return true;
    }

    /**
     * Each gate either shows something and returns, leaving a continuation that calls next()
     * again, or falls through to the next gate. The order matters: the beta notice, a required
     * update and file access all come before any network check, and the game must be present
     * before the warnings and the launch. It is entered again from onCreate, onResume, permission
     * results, onPrimary, update continuations and load completion.
     */
    private void next() {
        if (launched || isFinishing()) return;
        refresh();
        // With TRACK off this gate depends only on a stored beta-ended reason. With TRACK on it
        // waits until the test server has been asked in this instance.
        if (settings.betaEnded() != null && (!TRACK || trackAsked)) {
            showBetaEnded();
            return;
        }
        // A required update comes before the file access.
        if (requiredUpdate != null) {
            requireUpdate(requiredUpdate);
            return;
        }
        // Only one access sheet at a time. While waitingPlayAccess is set the user is in Settings,
        // so nothing is shown until onResume clears the flag and calls next() again.
        if (!AppFiles.hasFileAccess(this)) {
            if (accessSheet == null && !waitingPlayAccess) {
                requireAccess();
            }
            return;
        }
        // With TRACK off this is simply the first pass before the update check. Its continuation
        // marks the check done and re-enters. The timer below ends the wait if the network is
        // still busy after UPDATE_WAIT_MS.
        if (!checked || (TRACK && !trackOpen && !trackAsked)) {
            if (!updating) {
                afterCheck = () -> {
                    trackAsked = true;
                    checked = true;
                    next();
                };
                checkForUpdates(true);
                main.postDelayed(() -> {
                    if (!checked && updating) finishCheck();
                }, UPDATE_WAIT_MS);
            }
            return;
        }
        // Reached only with TRACK on, when the server was asked but not reached. Try Again clears
        // trackAsked so the gate above asks again.
        if (TRACK && !trackOpen) {
            new Sheet(this, Tr.t("Couldn't reach the test server"),
                    Tr.t("This test needs the internet each time it starts. Connect and try again."))
                    .cancelable(false)
                    .action(Tr.t("Try Again"), null, true, false, () -> {
                        trackAsked = false;
                        next();
                    })
                    .action(Tr.t("Close"), null, false, false, () -> finish())
                    .show();
            return;
        }
        if (!notesDone) {
            // notesDone is set first so the re-entry through the passed callback falls through.
            // When showIfNew returns true, this pass stops and the callback continues.
            notesDone = true;
            if (ReleaseNotes.showIfNew(this, settings, this::next)) return;
        }
        // A running load calls next() itself when it completes.
        if (importing) return;
        if (!AppFiles.gameReady(this)) {
            pickDisc();
            return;
        }
        // Disc warning first. Its Play Anyway runs ready, which may show the GPU warning, whose
        // Play Anyway runs launch. Each warning returns false when it shows nothing, so the chain
        // continues directly. Setting warned first lets refresh() show the Play button behind a
        // dismissed sheet.
        if (!warned) {
            warned = true;
            Runnable ready = () -> {
                if (!warnOldGpu(this::launch)) launch();
            };
            if (!warnChangedDisc(ready)) ready.run();
            return;
        }
        launch();
    }

    private void launch() {
        // launched guards against a second hand-off from overlapping callers such as a
        // continuation and a button tap.
        if (launched) return;
        launched = true;
        // When the native library is not ready yet, NativeLib.prepare runs on a worker thread. On
        // an error launched is cleared, so Play can try again.
        if (NativeLib.ready(this)) {
            showState(Tr.t("Starting…"));
            openGame();
            return;
        }
        showState(Tr.t("Preparing the game (first start after an update)…"));
        new Thread(() -> {
            String error = NativeLib.prepare(this);
            runOnUiThread(() -> {
                if (error == null) {
                    showState(Tr.t("Starting…"));
                    openGame();
                } else {
                    launched = false;
                    showState(Tr.t("Could not prepare the game: ") + error);
                }
            });
        }, "unpack-libmain").start();
    }

    private void openGame() {
        // Brings a running game activity to the front instead of stacking another.
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // The launcher finishes right after the hand-off. The zero transition drops the animation
        // between the two screens.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * One centred column: title, version, status text and the primary button. The button stays
     * hidden until refresh() decides.
     */
    private View page() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(BACKGROUND);
        layout.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView title = text("Resident Evil 4", 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title, matchWidth(0));

        TextView version = text(Tr.t("RE4 ") + versionText(), 13);
        version.setTextColor(FAINT);
        layout.addView(version, matchWidth(dp(4)));

        status = text("", 14);
        status.setTextColor(MUTED);
        layout.addView(status, matchWidth(dp(22)));

        // Starts as the file chooser. refresh() later sets its label to Play or Choose Game File
        // and sets its visibility.
        primary = Ui.button(this, R.drawable.ic_folder, Tr.t("Choose Game File"), Ui.PRIMARY,
                b -> onPrimary());
        LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(
                dp(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        wide.topMargin = dp(16);
        layout.addView(primary, wide);
        primaryLabel = findLabel(primary);
        primary.setVisibility(View.GONE);

        // Keep the column clear of the system bars.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            android.graphics.Insets bars = SystemBars.bars(insets, true);
            // Each side gets its bar inset plus the base 24 dp, so the original padding is kept.
            // Example: a 48-pixel top bar with 24 dp equal to 72 px gives 120 px.
            view.setPadding(bars.left + dp(24), bars.top + dp(24),
                    bars.right + dp(24), bars.bottom + dp(24));
            return SystemBars.consumed(insets);
        });
        return layout;
    }

    /** The label of a {@link Ui#button}, to change its text. */
    private static TextView findLabel(LinearLayout button) {
        // Searches backwards from the last child, so in a button made of an icon and a label the
        // label is found. It returns null when there is no TextView, which refresh() checks for.
        for (int i = button.getChildCount() - 1; i >= 0; i--) {
            if (button.getChildAt(i) instanceof TextView) {
                return (TextView) button.getChildAt(i);
            }
        }
        return null;
    }

    private void onPrimary() {
        // Taps are ignored during a load. With a playable game, the tap skips the warnings and
        // re-enters next(). Otherwise it opens the disc picker.
        if (importing) return;
        if (AppFiles.gameReady(this)) {
            warned = true;
            launched = false;
            next();
        } else {
            pickDisc();
        }
    }

    private void showState(String text) {
        // Null-safe because page() creates status.
        if (status != null) status.setText(text);
    }

    private void refresh() {
        // The first matching case wins: loading, no data, a data problem, checking, then ready.
        // gameProblem is asked only when data is present. Example: data present, no problem, not
        // updating, warned false gives the ready text with the button hidden. Once warned is true,
        // the Play button appears.
        if (status == null) return;
        boolean has = AppFiles.hasGameData(this);
        String problem = has ? AppFiles.gameProblem(this) : null;
        boolean playable = has && problem == null;
        if (importing) {
            showState(Tr.t("Loading your game…"));
        } else if (!has) {
            showState(Tr.t("Choose your own ISO or RVZ of the game (USA, RB4E08). "
                    + "Unpack it once (about 4 GB), or play it straight from the "
                    + "file; afterwards the app goes straight into the game."));
        } else if (problem != null) {
            showState(Tr.t("The game can't be played. ") + problem);
        } else if (updating) {
            showState(Tr.t("Checking for updates…"));
        } else {
            showState("RB4E08 • " + Tr.t("Ready to play"));
        }
        // The button hides while anything is running or launching, and for a playable game whose
        // warnings have not run yet.
        boolean show = !(importing
                || updating || launched || (playable && !warned));
        primary.setVisibility(show ? View.VISIBLE : View.GONE);
        if (primaryLabel != null) {
            primaryLabel.setText(Tr.t(playable ? "Play" : "Choose Game File"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The update is saved only when one is waiting. Bundle.getBundle in onCreate then yields
        // null for the missing key.
        if (waitingUpdate != null) out.putBundle(STATE_WAITING_UPDATE, waitingUpdate.toBundle());
        out.putBoolean(STATE_WAITING_FILE_ACCESS, waitingFileAccess);
        out.putBoolean(STATE_WAITING_PLAY_ACCESS, waitingPlayAccess);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to the foreground. The betaEndedShowing flag prevents
        // duplicates.
        showBetaEnded();
        DevTools.checkExpired(this);
        String crash = CrashReport.checkLastGameExit(this);
        if (crash != null) {
            android.widget.Toast.makeText(this,
                    "The game closed unexpectedly: " + crash,
                    android.widget.Toast.LENGTH_LONG).show();
        }
        // GPU start checks run only when no game process is found. gameProcess may end a leftover
        // process first.
        int gamePid = gameProcess();
        if (gamePid == 0) {
            String gpu = GpuDrivers.checkLastStart(this, new AppSettings(this));
            if (gpu != null) {
                android.widget.Toast.makeText(this, gpu, android.widget.Toast.LENGTH_LONG).show();
            }
            String lost = GpuDrivers.checkGpuLost(this, new AppSettings(this));
            if (lost != null) {
                android.widget.Toast.makeText(this, lost, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        // Without install permission yet, waitingUpdate stays set and is tried again on the next
        // resume.
        if (waitingUpdate != null && Updater.canInstall(this)) {
            Updater.Release waiting = waitingUpdate;
            waitingUpdate = null;
            startUpdate(waiting);
        }
        // The flag is cleared either way. The browser opens only when access was actually granted.
        if (waitingFileAccess) {
            waitingFileAccess = false;
            if (AppFiles.hasFileAccess(this)) browseDisc();
        }
        // next() checks access itself and shows the access sheet again if it is still off.
        if (waitingPlayAccess) {
            waitingPlayAccess = false;
            next();
        }
    }    

    /** The pid of a game process this launcher ended, so it isn't found again. */
    private int endedGame;

    /** The game's process, or 0. Recognised by its process name. */
    private int gameProcess() {
        ActivityManager am = getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> running =
                am == null ? null : am.getRunningAppProcesses();
        if (running == null) return 0;
        String name = getPackageName() + ":game";
        for (ActivityManager.RunningAppProcessInfo p : running) {
            // A game process found here with no task holding GameActivity is recorded through
            // CrashReport.endedOnPurpose, killed, remembered in endedGame, and reported as 0.
            if (name.equals(p.processName) && p.pid != endedGame) {
                // A game process without a game task is left over: end it.
                if (!gameTaskAlive(am)) {
                    CrashReport.endedOnPurpose(this, p.pid);
                    android.os.Process.killProcess(p.pid);
                    endedGame = p.pid;
                    return 0;
                }
                return p.pid;
            }
        }
        return 0;
    }

    /** Whether one of the app's tasks still holds {@link GameActivity}. */
    private boolean gameTaskAlive(ActivityManager am) {
        String game = GameActivity.class.getName();
        // A task counts as alive when it has more than one activity, or when its base or top
        // activity is GameActivity. A task that disappears during the loop throws
        // IllegalArgumentException and is skipped.
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            try {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null) continue;
                if (info.numActivities > 1
                        || (info.baseActivity != null
                                && game.equals(info.baseActivity.getClassName()))
                        || (info.topActivity != null
                                && game.equals(info.topActivity.getClassName()))) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                // The task is gone; look at the next one.
            }
        }
        return false;
    }

    /** Ends a running game process on purpose. */
    void endGame() {
        // GpuDrivers and CrashReport are told before the kill, and the pid is remembered so
        // gameProcess skips it afterwards.
        int pid = gameProcess();
        if (pid != 0) {
            GpuDrivers.endedOnPurpose(this);
            CrashReport.endedOnPurpose(this, pid);
            android.os.Process.killProcess(pid);
            endedGame = pid;
        }
    }

    /**
     * Warns once per disc signature when the game's archives differ from the
     * original disc.
     */
    private boolean warnChangedDisc(Runnable ready) {
        // Null differences means nothing to warn about. Otherwise the disc signature is stored
        // under "warned" in "disc_check". Because it is saved before the sheet appears, the same
        // signature never warns twice, even if the app is closed while the sheet is up.
        String changed = AppFiles.discDifferences(this);
        if (changed == null) return false;
        SharedPreferences seen = getSharedPreferences("disc_check", MODE_PRIVATE);
        String signature = AppFiles.discSignature(this);
        if (signature.equals(seen.getString("warned", null))) return false;
        seen.edit().putString("warned", signature).apply();
        new Sheet(this, Tr.t("This isn't the original disc"),
                Tr.t("The game file's archives differ from the original RB4E08 disc, "
                        + "so the game may stop after the first screen or crash later. "
                        + "A dump of your own disc avoids this.") + "\n\n" + changed)
                .action(Tr.t("Play Anyway"), null, true, false, ready)
                .action(Tr.t("Choose Another File"), null, false, false, this::pickDisc)
                .onCancel(this::refresh)
                .show();
        // warned is already true, so this refresh() shows the Play button behind the sheet.
        refresh();
        return true;
    }

    /** Warns once per GPU name when the GPU is an old Adreno 5xx. */
    private boolean warnOldGpu(Runnable ready) {
        // Keyed by GPU name in "gpu_check", so a different GPU is warned about afresh. Returning
        // true tells the caller that the sheet, not the caller, continues the launch.
        String gpu = settings.gpuName();
        if (!DeviceProfile.oldAdreno5(gpu)) return false;
        SharedPreferences seen = getSharedPreferences("gpu_check", MODE_PRIVATE);
        if (gpu.equals(seen.getString("warned", null))) return false;
        seen.edit().putString("warned", gpu).apply();
        new Sheet(this, Tr.t("This GPU isn't supported"),
                gpu + Tr.t(" on Android 10 has a Vulkan driver that stops the game "
                        + "on its first screens. The game tries OpenGL ES instead, "
                        + "which may be slower or still close."))
                .action(Tr.t("Play Anyway"), null, true, false, ready)
                .action(Tr.t("Cancel"), null, false, false, this::refresh)
                .onCancel(this::refresh)
                .show();
        return true;
    }

    /** Stops everything until "All files access" is switched on. */
    private void requireAccess() {
        // Any earlier access sheet is dismissed first. The new one cannot be cancelled, so
        // start-up waits on it.
        if (accessSheet != null) accessSheet.dismiss();
        accessSheet = new Sheet(this, Tr.t("Allow file access first"),
                Tr.t("The game writes its log to the ") + AppFiles.HOME
                        + Tr.t(" folder on your phone's storage, so problems can be reported."))
                .step("1", Tr.t("Open Settings"), AppFiles.fileAccessStep())
                .step("2", Tr.t("Come back"), Tr.t("The game starts by itself."))
                .cancelable(false)
                .action(Tr.t("Open Settings"), null, true, false, () -> {
                    accessSheet = null;
                    waitingPlayAccess = true;
                    // Below Android 11 (API 30, R) the legacy request is made, and its answer
                    // arrives in onRequestPermissionsResult. From API 30 the per-app all-files
                    // screen is tried, then the general list, and finally a toast gives the path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        AppFiles.requestLegacyFileAccess(this);
                        return;
                    }
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException e) {
                        waitingPlayAccess = false;
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        } catch (android.content.ActivityNotFoundException e2) {
                            android.widget.Toast.makeText(this,
                                    Tr.t("Open Settings > Apps > special access > All files access"),
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                });
        accessSheet.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The play wait resumes next() whatever the answer, and next() checks access again. The
        // file wait opens the browser only when access is now granted.
        if (waitingPlayAccess) {
            waitingPlayAccess = false;
            next();
        } else if (waitingFileAccess && AppFiles.hasFileAccess(this)) {
            waitingFileAccess = false;
            browseDisc();
        }
    }

    /**
     * One-button sheet. done is attached to dismissal, so it runs when the sheet closes.
     */
    private void message(String title, String body, Runnable done) {
        Sheet sheet = new Sheet(this, title, body)
                .action(Tr.t("OK"), null, true, false, null);
        if (done != null) sheet.onDismiss(done);
        sheet.show();
    }

    private ProgressBar progressBar() {
        ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF3D85E0));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(SURFACE));
        bar.setIndeterminateTintList(ColorStateList.valueOf(0xFF3D85E0));
        // Progress is counted in tenths of a percent. Callers scale as done * 1000 / total, for
        // example 1.5 GiB of 4 GiB gives 375.
        bar.setMax(1000);
        return bar;
    }

    /**
     * The bar is stacked over the detail line for use as a Sheet's custom view.
     */
    private LinearLayout progressBox(ProgressBar bar, TextView detail) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(bar, matchWidth(dp(4)));
        detail.setGravity(Gravity.START);
        detail.setTextColor(MUTED);
        box.addView(detail, matchWidth(dp(6)));
        return box;
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // System bars are applied again each time the window regains focus.
        if (focused) SystemBars.show(getWindow());
    }
    /** Ends an update check and runs what was waiting on it. */
    private void finishCheck() {
        // afterCheck is cleared before it runs. A second call, such as the timeout in next()
        // followed by a late result, then finds nothing to run, and a continuation that starts
        // another check can set a fresh one.
        Runnable waiting = afterCheck;
        afterCheck = null;
        updating = false;
        refresh();
        if (waiting != null) waiting.run();
    }

    private void checkForUpdates(boolean automatic) {
        // Re-entry is refused while a check runs. Exceptions on the worker become a message
        // string.
        if (updating) return;
        updating = true;
        refresh();
        new Thread(() -> {
            Updater.Release latest = null;
            String error = null;
            try {
                latest = Updater.latest();
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            Updater.Release release = latest;
            String failure = error;
            main.post(() -> {
                if (isFinishing()) return;
                // An automatic result with no waiter is dropped unless the release is required for
                // the installed version. This is the path the late result takes after the
                // UPDATE_WAIT_MS timeout.
                if (automatic && afterCheck == null && release != null
                        && !release.required(Updater.installedVersion(this))) return;
                updating = false;
                refresh();
                String installed = Updater.installedVersion(this);
                // Nothing to install. A manual check explains why in a sheet whose dismissal runs
                // finishCheck. An automatic check simply continues.
                if (release == null || release.apkUrl == null
                        || !Updater.isNewer(release.version, installed)) {
                    if (!automatic) {
                        if (failure != null) {
                            message(Tr.t("Couldn't check for updates"), failure, this::finishCheck);
                        } else if (release != null && release.apkUrl != null) {
                            new Sheet(this, Tr.t("You're up to date"),
                                    Tr.t("RE4 ") + installed + Tr.t(" is the latest version."))
                                    .action(Tr.t("OK"), null, true, false, null)
                                    .onDismiss(this::finishCheck)
                                    .show();
                        } else {
                            message(Tr.t("No Android download"), Tr.t("The latest release has no Android download."), this::finishCheck);
                        }
                    } else {
                        finishCheck();
                    }
                    return;
                }
                // A required release drops the waiting continuation. requireUpdate then blocks,
                // and next() shows it again on later passes.
                if (release.required(installed)) {
                    afterCheck = null;
                    requireUpdate(release);
                    return;
                }
                // With automatic updates off, each version is offered once. The version is stored
                // before the sheet appears, so Not Now, cancelling, or a later start with the same
                // version all continue without asking again.
                if (automatic && !settings.autoUpdate()) {
                    if (release.version.equals(settings.offeredUpdate())) {
                        // Offered before: carry on.
                        finishCheck();
                        return;
                    }
                    settings.setOfferedUpdate(release.version);
                    new Sheet(this, Tr.t("RE4 ") + release.version + Tr.t(" is available"),
                            Tr.t("Your saves and settings stay."))
                            .action(Tr.t("Update"), null, true, false,
                                    () -> startUpdate(release))
                            .action(Tr.t("Not Now"), null, false, false, this::finishCheck)
                            .onCancel(this::finishCheck)
                            .show();
                } else {
                    // Automatic updates that are on, and every manual check, go straight to the
                    // download.
                    startUpdate(release);
                }
            });
        }, "update-check").start();
    }

    /**
     * The release is remembered for next(). The sheet cannot be cancelled and has only Update, so
     * play stays blocked.
     */
    private void requireUpdate(Updater.Release release) {
        requiredUpdate = release;
        new Sheet(this, Tr.t("Update required"),
                Tr.t("This version can't be played any more. Install RE4 ")
                        + release.version + Tr.t(" to keep playing; your saves and settings stay."))
                .action(Tr.t("Update"), null, true, false, () -> startUpdate(release))
                .cancelable(false)
                .show();
    }

    private void startUpdate(Updater.Release release) {
        // Required is decided by identity with requiredUpdate. Without install permission, the
        // user is sent to Settings and waitingUpdate makes onResume resume the update. An optional
        // update also gets Not Now, which continues start-up.
        boolean required = release == requiredUpdate;
        if (!Updater.canInstall(this)) {
            Sheet sheet = new Sheet(this,
                    Tr.t("RE4 ") + release.version + Tr.t(" is available"),
                            Tr.t("To install updates, let RE4 install apps."))
                    .step("1", Tr.t("Open Settings"),
                            Tr.t("Turn on Allow from this source."))
                    .step("2", Tr.t("Come back"),
                            Tr.t("The update carries on by itself."))
                    .action(Tr.t("Open Settings"), null, true, false, () -> {
                        waitingUpdate = release;
                        startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    });
            if (required) {
                sheet.cancelable(false);
            } else {
                sheet.action(Tr.t("Not Now"), null, false, false, this::finishCheck)
                        .onCancel(this::finishCheck);
            }
            sheet.show();
            return;
        }
        ProgressBar bar = progressBar();
        bar.setIndeterminate(true);
        TextView detail = text(Tr.t("Downloading…"), 14);
        Sheet dialog = new Sheet(this,
                Tr.t("Updating to RE4 ") + release.version,
                        Tr.t("Your saves and settings stay."))
                .view(progressBox(bar, detail))
                .cancelable(false);
        dialog.show();
        new Thread(() -> {
            String error = null;
            try {
                // Progress arrives on the download thread and is posted to the UI. A total of 0 or
                // less keeps the bar indeterminate. Example: 50 MB done of 200 MB gives 52428800 *
                // 1000 / 209715200 = 250, and the shift by 20 shows 50 of 200 MB.
                Updater.downloadAndInstall(getApplicationContext(), release, (done, total) ->
                        main.post(() -> {
                            bar.setIndeterminate(total <= 0);
                            if (total > 0) {
                                bar.setProgress((int) (done * 1000 / total));
                                detail.setText(String.format(Locale.US,
                                        Tr.t("Downloading… %d of %d MB"), done >> 20, total >> 20));
                            }
                        }));
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String failure = error;
            main.post(() -> {
                // On failure, a required update shows its blocking sheet again after the message.
                // An optional one continues start-up.
                if (failure != null) {
                    dialog.dismiss();
                    message(Tr.t("The update failed"), failure,
                            requiredUpdate != null ? () -> requireUpdate(requiredUpdate) : this::finishCheck);
                    return;
                }
                // The sheet stays up until installEnded closes it.
                bar.setIndeterminate(false);
                bar.setProgress(1000);
                detail.setText(Tr.t("Installing… RE4 closes when the update is in."));
                showState(Tr.t("Installing RE4 ") + release.version + "…");
                // The sheet and its follow-up are kept in static fields so installEnded can close
                // the sheet and continue, even without a reference to this instance.
                installing = dialog;
                afterInstall = requiredUpdate != null ? () -> requireUpdate(requiredUpdate) : this::finishCheck;
            });
        }, "update-download").start();
    }

    /** Closes the install sheet and runs what waited on the install. */
    static void installEnded() {
        // Both fields are cleared before anything else runs, so each sheet and follow-up is
        // handled at most once. Each step is guarded, because the activity behind them may already
        // be gone.
        Sheet stuck = installing;
        if (stuck != null) {
            try {
                stuck.dismiss();
            } catch (RuntimeException ignored) {
                // Its window may be gone already.
            }
            installing = null;
        }
        Runnable done = afterInstall;
        afterInstall = null;
        if (done != null) {
            try {
                done.run();
            } catch (RuntimeException ignored) {
                // Its activity may be gone already.
            }
        }
    }

    /**
     * Like checkForUpdates, but BetaGate is asked first, and a beta release is fetched only when
     * no end reason comes back.
     */
    private void checkBeta(boolean automatic) {
        if (updating) return;
        updating = true;
        refresh();
        new Thread(() -> {
            String endedReason = null;
            Updater.Release latest = null;
            String error = null;
            try {
                endedReason = BetaGate.check();
                if (endedReason == null) latest = Updater.latestBeta();
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String ended = endedReason;
            Updater.Release release = latest;
            String failure = error;
            main.post(() -> {
                if (isFinishing()) return;
                // trackAsked is set whatever the outcome. trackOpen is set only with TRACK on and
                // a contact that succeeded without an end reason.
                trackAsked = true;
                if (TRACK && ended == null && failure == null) {
                    trackOpen = true;
                    settings.clearBetaEnded();
                }
                updating = false;
                refresh();
                // An end reason is stored in settings, so later starts show it too, and any
                // waiting continuation is dropped.
                if (ended != null) {
                    afterCheck = null;
                    settings.setBetaEnded(ended);
                    showBetaEnded();
                    return;
                }
                // Acts only for a manual check or when start-up waits. A beta number above the
                // installed one starts the update.
                if (!automatic || afterCheck != null) {
                    if (release != null && release.beta > Updater.installedBeta(this)) {
                        startUpdate(release);
                    } else if (!automatic) {
                        if (failure != null) {
                            message(Tr.t("Couldn't check for updates"), failure, this::finishCheck);
                        } else {
                            new Sheet(this, Tr.t("You're up to date"),
                                    "RE4 " + Updater.displayVersion(this)
                                            + Tr.t(" is the latest Beta. Thanks for testing!"))
                                    .action(Tr.t("OK"), null, true, false, null)
                                    .onDismiss(this::finishCheck)
                                    .show();
                        }
                    } else {
                        finishCheck();
                    }
                }
            });
        }, "beta-check").start();
    }

    private void showBetaEnded() {
        String reason = settings.betaEnded();
        // The game is ended first, and betaEndedShowing keeps a second sheet away until this one
        // is dismissed. With TRACK on, the sheet waits until the test server has been asked.
        if (reason == null || betaEndedShowing) return;
        if (TRACK && !trackAsked) return;
        betaEndedShowing = true;
        endGame();
        if (TRACK) {
            new Sheet(this, Tr.t("The test has ended"), reason)
                    .cancelable(false)
                    .action(Tr.t("Uninstall"), null, true, true, () ->
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()))))
                    .action(Tr.t("Close"), null, false, false, () -> finish())
                    .onDismiss(() -> betaEndedShowing = false)
                    .show();
            return;
        }
        // The sheet cannot be cancelled. Close finishes the activity, and Uninstall Beta opens
        // this app's system details screen.
        new Sheet(this, Tr.t("The Beta has ended"), reason)
                .paragraph(Tr.t("Thanks for testing! Download RE4 ") + "1.0"
                        + Tr.t(" or later from the project's Releases page. It installs as "
                                + "its own app: load your disc there again, then uninstall this Beta."))
                .cancelable(false)
                .action(Tr.t("Download"), null, true, false,
                        () -> openWeb("https://project.example/releases/latest"))
                .action(Tr.t("Uninstall Beta"), null, false, true, () ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .action(Tr.t("Close"), null, false, false, () -> finish())
                .onDismiss(() -> betaEndedShowing = false)
                .show();
    }

    private void openWeb(String url) {
        try {
            // Without an app to open the page, the address is shown as text in a message.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            message(Tr.t("Open this page in a browser"), url, null);
        }
    }

    private String versionText() {
        try {
            // An empty string is returned when the package cannot be found.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void pickDisc() {
        // With access, the app's own browser opens. Without it, a sheet offers the Settings route
        // or the system picker. When the Settings screen is missing, it falls back to the system
        // picker.
        refresh();
        if (!AppFiles.hasFileAccess(this)) {
            new Sheet(this, Tr.t("Allow file access"),
                    Tr.t("To list the folders on this phone and find your ISO or RVZ."))
                    .step("1", Tr.t("Open Settings"), AppFiles.fileAccessStep())
                    .step("2", Tr.t("Come back"), Tr.t("The file browser opens by itself."))
                    .action(Tr.t("Open Settings"), null, true, false, () -> {
                        waitingFileAccess = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            AppFiles.requestLegacyFileAccess(this);
                            return;
                        }
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException e) {
                            waitingFileAccess = false;
                            pickWithSystem();
                        }
                    })
                    .action(Tr.t("Use System Picker"),
                            Tr.t("The phone's own file picker, without the permission"),
                            false, false, this::pickWithSystem)
                    .action(Tr.t("Cancel"), null, false, false, null)
                    .show();
            return;
        }
        browseDisc();
    }

    /** Opens the app's file browser in Downloads. */
    private void browseDisc() {
        // The File is turned into a file Uri, so both pickers reach chooseHow with a Uri.
        // useInPlace asks for a lasting permission only for content Uris.
        FileBrowser.show(this, FileBrowser.downloads(), file ->
                chooseHow(Uri.fromFile(file)));
    }

    /** The system's own picker, which needs no file permission. */
    private void pickWithSystem() {
        // Any type is accepted, since the header check decides. The initial location is the
        // Download folder of primary external storage, and the result comes back through
        // onActivityResult under REQUEST_DISC.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download"));
        pick.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(pick, REQUEST_DISC);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick or one without data is ignored.
        if (request == REQUEST_DISC && result == RESULT_OK && data != null && data.getData() != null) {
            chooseHow(data.getData());
        }
    }

    /**
     * How the game will be run: unpacked (fastest loading, about 4 GB more) or
     * straight from the disc image (no space, but the file has to stay where it is).
     * Both paths run {@link #endGame} first.
     */
    private void chooseHow(Uri source) {
        // inPlace tells whether an unpacked copy exists, so the Read from File description can
        // mention that the copy will be deleted.
        boolean inPlace = AppFiles.isGameRoot(AppFiles.gameDir(this));
        new Sheet(this, Tr.t("How to load the game"),
                Tr.t("Both play the same game, and your saves stay."))
                .action(Tr.t("Extract"),
                Tr.t("Unpacks the game once, about 4 GB. The fastest loading."),
                true, false, () -> loadGame(source))
                .action(Tr.t("Read from File"),
                inPlace
                ? Tr.t("Plays straight from the ISO or RVZ, which must stay where it is. Needs no space; the unpacked copy (4 GB) is deleted.")
                : Tr.t("Plays straight from the ISO or RVZ, which must stay where it is. Needs no space."),
                false, false, () -> readInPlace(source))
                .action(Tr.t("Cancel"), null, false, false, this::refresh)
                .onCancel(this::refresh)
                .show();
    }

    private void readInPlace(Uri source) {
        // The game is ended before its files change. The spinner sheet cannot be cancelled, and
        // importing holds off next() and onPrimary until the worker finishes.
        endGame();
        ProgressBar spinner = progressBar();
        spinner.setIndeterminate(true);
        Sheet loading = new Sheet(this, Tr.t("Loading your game"),
                Tr.t("Looking at the game file…"))
                .view(progressBox(spinner, text("", 14)))
                .cancelable(false);
        loading.show();
        importing = true;
        refresh();
        new Thread(() -> {
            String problem;
            try {
                problem = useInPlace(source);
            } catch (Exception e) {
                problem = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String error = problem;
            main.post(() -> {
                importing = false;
                loading.dismiss();
                refresh();
                if (error != null) {
                    message(Tr.t("Couldn't load the game"), error + Tr.t("\n\nNothing was changed."), null);
                } else {
                    // Success clears warned so the warnings run again for the new source. launched
                    // is cleared so next() can proceed.
                    warned = false;
                    launched = false;
                    next();
                }
            });
        }, "game-read").start();
    }

    /** Null when the game can start; the complaint otherwise. */
    private String useInPlace(Uri source) throws IOException {
        // The image is opened read-only to check its header and read the archive sizes. The
        // descriptor closes before anything is recorded, and a header problem returns before any
        // change.
        long[] files;
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(source, "r")) {
            if (pfd == null) throw new IOException(Tr.t("Couldn't open that file."));
            String problem = AppFiles.headerProblem(DiscImport.readHeader(pfd.getFd()));
            if (problem != null) return problem;
            files = DiscImport.fileSizes(pfd.getFd(), AppFiles.archivePaths());
        }
        // A content Uri needs a persistable read grant so it can be reopened after a restart. File
        // Uris from the app's browser skip this.
        if ("content".equals(source.getScheme())) {
            try {
                getContentResolver().takePersistableUriPermission(source,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                // Without a lasting permission the file can't be opened on a later start.
                return Tr.t("This file's location can't be kept for later. Move it to the phone's storage (Download), or choose Extract.");
            }
        }
        // A different file replaces the previous source.
        Uri before = AppFiles.gameSource(this);
        // The stored source is cleared only when it points somewhere else. Re-picking the same
        // file just records it again with fresh sizes.
        if (before != null && !before.equals(source)) AppFiles.clearGameSource(this);
        AppFiles.setGameSource(this, source, files);
        // The unpacked copy isn't needed any more.
        AppFiles.deleteRecursively(AppFiles.gameDir(this));
        return null;
    }

    /** Unpacks a picked disc image into {@code game/}, then continues to Play. */
    private void loadGame(Uri source) {
        // cancelled is written on the UI thread and read on the worker, hence the atomic flag. The
        // listener's false return is what stops the unpack.
        endGame();
        ProgressBar bar = progressBar();
        bar.setIndeterminate(true);
        TextView detail = text(Tr.t("Looking at the game file…"), 14);
        java.util.concurrent.atomic.AtomicBoolean cancelled =
                new java.util.concurrent.atomic.AtomicBoolean();
        Sheet loading = new Sheet(this, Tr.t("Loading your game"),
                Tr.t("Unpacked once, about 4 GB. Keep the app open until it is done."))
                .view(progressBox(bar, detail))
                .cancelable(false);
        // The unpack stops at the listener's next call.
        loading.actionStay(Tr.t("Cancel"), true, button -> {
            cancelled.set(true);
            button.setText(Tr.t("Stopping…"));
            detail.setText(Tr.t("Stopping…"));
        });
        loading.show();
        importing = true;
        refresh();
        // The screen stays on for the whole unpack. The flag is cleared when the result is posted.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            String problem;
            try {
                problem = unpack(source, (done, total) -> {
                    main.post(() -> {
                        if (cancelled.get()) return;
                        bar.setIndeterminate(false);
                        // Math.max keeps a total of 0 from dividing by zero. Example: 1.5 GiB of 4
                        // GiB gives 375, shown as 1.5 of 4.0 GB.
                        bar.setProgress((int) (done * 1000 / Math.max(total, 1)));
                        detail.setText(String.format(Locale.ROOT,
                                Tr.t("%.1f of %.1f GB"),
                                done / (double) (1 << 30),
                                total / (double) (1 << 30)));
                    });
                    return !cancelled.get();
                });
            } catch (Exception e) {
                // A thrown failure leaves no half-written staging folder behind.
                AppFiles.deleteRecursively(stagingDir());
                problem = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String error = problem;
            main.post(() -> {
                importing = false;
                loading.dismiss();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                refresh();
                // A non-null but empty result ends without a message and without starting. Success
                // resets the shader-wait setting and the warnings before next().
                if (error == null || error.equals("")) {
                    if (error == null) {
                        new AppSettings(this).clearShaderWaitDone();
                        warned = false;
                        launched = false;
                        next();
                    }
                    return;
                }
                message(Tr.t("Couldn't load the game"), error + Tr.t("\n\nNothing was changed."), null);
            });
        }, "game-import").start();
    }

    /** The folder extraction writes into. Only a completed one becomes the game. */
    private File stagingDir() {
        // The staging folder sits beside game/ inside the data folder, so install() can rename it
        // into place.
        return new File(AppFiles.dataDir(this), "game.importing");
    }

    /** Null when the game is in place; the problem otherwise. */
    private String unpack(Uri source, DiscImport.Listener listener)
            throws IOException {
        // The header is checked before staging is touched, and staging is emptied before each
        // attempt. The folder is deleted after extract and install either way. After a successful
        // install it has already been renamed, so nothing is left there.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(source, "r")) {
            if (pfd == null) throw new IOException(Tr.t("Couldn't open that file."));
            String problem = AppFiles.headerProblem(DiscImport.readHeader(pfd.getFd()));
            if (problem != null) return problem;
            File staging = stagingDir();
            AppFiles.deleteRecursively(staging); // left over from an earlier attempt
            if (!staging.mkdirs()) throw new IOException(Tr.t("Couldn't create ") + staging);
            // Extraction gets the data folder's usable space and reports progress through the
            // listener, which can stop it.
            String failure = DiscImport.extract(pfd.getFd(), staging.getPath(),
                    AppFiles.dataDir(this).getUsableSpace(), listener);
            if (failure == null) failure = install(staging);
            AppFiles.deleteRecursively(staging);
            return failure;
        }
    }

    private String install(File staging) throws IOException {
        // The staging copy must pass the same check as a live game before it can replace one.
        String problem = AppFiles.gameProblem(staging);
        if (problem != null) return problem;
        File game = AppFiles.gameDir(this);
        // The old copy steps aside so the staging folder can take its name, and comes back when
        // that fails.
        File old = new File(AppFiles.dataDir(this), "game.old");
        AppFiles.deleteRecursively(old);
        // When there is no old game/, this rename simply fails. If the staging rename then fails,
        // the restore below has nothing to move back either.
        game.renameTo(old);
        if (!staging.renameTo(game)) {
            old.renameTo(game);
            throw new IOException(Tr.t("Couldn't move the game into place."));
        }
        AppFiles.deleteRecursively(old);
        // The game is unpacked now, not read from the disc image.
        AppFiles.clearGameSource(this);
        return null;
    }

    /**
     * Centred white text in sp units. Callers recolour it as needed.
     */
    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    private LinearLayout.LayoutParams matchWidth(int top) {
        // Delegates to Ui, so spacing matches the other screens.
        return Ui.matchWidth(top);
    }

    private int dp(int value) {
        // Converts dp to pixels for this activity's display.
        return Ui.dp(this, value);
    }
}
