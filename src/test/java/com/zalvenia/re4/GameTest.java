/*
 * Drives the game activity through Start and checks what reaches the engine log (the file at
 * ENGINE_LOG). Each test records the log's length as a mark just before the action under test and
 * searches only the text appended after it, so calls made while the game starts or opens its menu
 * can't satisfy an assertion. The actions covered are a pause-menu toggle, the controller settings
 * key, a stored keyboard binding, leaving a LAN session and installing a GPU driver from a zip in
 * Download.
 */
package com.zalvenia.re4;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void pauseMenuChangeReachesEngine() throws Exception {
        Start app = new Start();
        app.open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        // The mark is taken after the game has opened, so only what the menu change sends is
        // searched.
        int mark = Start.engine().length();
        // Back on the game opens its pause menu, the same step that Start.pauseMenu takes.
        app.activity().onBackPressed();
        app.settle();
        // "Row/label" taps the ">" arrow inside the row named Speedrun Mode rather than any ">" on
        // the screen.
        assertTrue(app.tap("Speedrun Mode/>"));
        String engine = Start.engine().substring(mark);
        assertTrue(engine, engine.contains("nativeSetMenuPause(true)"));
        assertTrue(engine, engine.contains("nativeSetSpeedrunMode(true)"));
    }

    @Test
    public void controllerSettingsSendsF10ToSdl() throws Exception {
        Start app = new Start();
        app.pauseMenu();
        assertTrue(app.tap("Controls"));
        int mark = Start.engine().length();
        assertTrue(app.tap("Controller Settings (F10)/Open"));
        String engine = Start.engine().substring(mark);
        // The key-down and key-up lines must be next to each other in the log, with only a newline
        // between them.
        assertTrue(engine, engine.contains("onNativeKeyDown(" + android.view.KeyEvent.KEYCODE_F10
                + ")\nonNativeKeyUp(" + android.view.KeyEvent.KEYCODE_F10 + ")"));
    }

    @Test
    public void keyboardKeysKeepACommaAsSecondKey() throws Exception {
        // What Keyboard Keys stores after J, then "," added as a second key, for Action / Fire.
        new AppSettings(RuntimeEnvironment.getApplication()).setKeyboardKeys("classic_a=J,,");
        Start app = new Start();
        // The mark comes before open here, because the binding is expected while the game starts
        // up.
        int mark = Start.engine().length();
        app.open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        String engine = Start.engine().substring(mark);
        // The surrounding pipes make the whole entry match, so a binding cut down to "J," or "J"
        // would fail.
        assertTrue(engine, engine.contains("|classic_a=J,,|"));
    }

    @Test
    public void leaveLanPreparesAndRestarts() throws Exception {
        Start app = new Start();
        // The engine reads its game state from this file; the finally block clears it so later
        // tests don't inherit a session.
        Start.engineState("session");
        try {
            Activity game = app.pauseMenu();
            int mark = Start.engine().length();
            assertTrue(app.screen(), app.tap("Leave LAN"));
            assertTrue(Start.engine(), Start.engine().substring(mark).contains("nativePrepareToLeave()"));
            // Start.settle follows activities the app starts, so a restart leaves a new
            // GameActivity instance as the current activity.
            assertTrue(app.activity() instanceof GameActivity && app.activity() != game);
        } finally {
            Start.engineState("");
        }
    }

    @Test
    public void chosenGpuDriverReachesEngine() throws Exception {
        Start app = new Start();
        // All-files access is turned on, as the device's settings screen would do.
        Start.fileAccess(true);
        File zip = new File(Files.createTempDirectory("driver").toFile(), "turnip.zip");
        // The zip holds a meta.json naming the library, plus that library as a one-byte entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"name\":\"Turnip\",\"driverVersion\":\"1\",\"libraryName\":\"vulkan.turnip.so\"}"
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("vulkan.turnip.so"));
            out.write(1);
        }
        Start.download(zip);
        app.pauseMenu();
        assertTrue(app.tap("Graphics"));
        assertTrue(app.tap("Install GPU Driver/Install"));
        assertTrue(app.tap("turnip.zip"));
        assertTrue(app.tap("Open"));
        assertTrue(app.screen(), app.tap("GPU Driver/>"));
        int mark = Start.engine().length();
        assertTrue(app.tap("Restart"));
        // Restart is tapped a second time, on the screen the first tap leaves.
        assertTrue(app.screen(), app.tap("Restart"));
        String engine = Start.engine().substring(mark);
        // The (?s) flag lets .* cross newlines; the driver path must end in
        // turnip-1/vulkan.turnip.so, the library named in meta.json.
        assertTrue(engine, engine.matches("(?s).*setenv\\(RE4_GPU_DRIVER, [^)]*/turnip-1/vulkan.turnip.so\\).*"));
    }
}
