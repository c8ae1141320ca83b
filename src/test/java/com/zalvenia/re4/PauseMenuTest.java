/*
 * Opens the game's pause menu through Start, switches to one tab and checks three menu actions: a
 * stage jump sent to the engine, a save backup written through the system document picker, and a
 * language change that redraws the menu. Start's tap matches whole labels, ignoring case, and
 * settles afterwards, so each assertion sees the screen after the app's work and any activity it
 * started.
 */
package com.zalvenia.re4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the backup
     * document.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so Start's device setup runs again every time.
     */
    private final Start app = new Start();

    /**
     * Opens the pause menu, then taps the named tab and fails if that tab isn't shown.
     */
    private void pauseMenu(String tab) throws Exception {
        app.pauseMenu();
        assertTrue(app.tap(tab));
    }

    @Test
    public void stageSelectJumpsThroughTheEngine() throws Exception {
        File roominfo = new File(AppFiles.gameDir(RuntimeEnvironment.getApplication()),
                "files/debug/roominfo.dat");
        roominfo.getParentFile().mkdirs();
        // Puts the sample roominfo.dat under the game folder's files/debug, where the stage list
        // is read from.
        Files.write(roominfo.toPath(), DiscImages.sampleFiles().get("debug/roominfo.dat"));
        pauseMenu("Cheats");
        assertTrue(app.screen(), app.screen().contains("Jumps to a room and point"));
        int mark = Start.engine().length();
        assertTrue(app.tap("Stage Select/Open"));
        // The label must match exactly, including its two spaces, because find compares the whole
        // text.
        assertTrue(app.screen(), app.tap("100.0  Village"));
        assertTrue(Start.engine().substring(mark).contains("nativeRoomJump(256, 0, 10, 20, 30, 90)"));
    }

    @Test
    public void backUpThroughTheSystemPickerWritesTheZip() throws Exception {
        File save = new File(SaveData.saveDir(RuntimeEnvironment.getApplication()), "bh4_system");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[] { 1, 2, 3 });
        pauseMenu("Save Data");
        assertTrue(app.tap("Back Up Save/Back Up"));
        assertTrue(app.screen(), app.tap("Use System Picker"));
        Intent pick = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertTrue(pick.getAction(), Intent.ACTION_CREATE_DOCUMENT.equals(pick.getAction()));
        File document = folder.newFile("backup.zip");
        // The picker's answer is a file Uri to the temporary document; settle then waits while the
        // app's save-copy thread still runs.
        shadowOf(app.activity()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(document)));
        app.settle();
        try (ZipFile zip = new ZipFile(document)) {
            // The zip must hold an entry ending in the name of the three-byte save written above.
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("bh4_system")));
        }
    }

    @Test
    public void indonesianRedrawsThePauseMenu() throws Exception {
        pauseMenu("Display");
        // The "<" arrow in the Language row should switch the menu to Indonesian.
        assertTrue(app.tap("Language/<"));
        assertTrue(app.screen(), app.screen().contains("TAMPILAN"));
        assertTrue(app.screen(), app.screen().contains("BAHASA"));
        // Headings show in upper case, so the expected label is upper-cased before it is compared.
        assertTrue(app.screen(), app.screen().contains("Lanjutkan".toUpperCase()));
    }
}
