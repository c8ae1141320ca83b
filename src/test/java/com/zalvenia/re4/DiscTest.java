/*
 * End-to-end tests of choosing a game image, run under Robolectric. choose builds a sample image
 * with DiscImages, places it with Start.download, turns file access on, launches the app and taps
 * through the steps to pick it. The tests cover extracting the image into the game folder, reading
 * from the image in place, refusing an image with another game id, and keeping the current game
 * when a new choice is cancelled from settings.
 */
package com.zalvenia.re4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscTest {
    /**
     * TemporaryFolder gives each test a new folder and removes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Start app = new Start();

    /** Starts with file access on and a game image in Downloads, then chooses it. */
    private File choose(String id, String how) throws Exception {
        File image = Start.download(DiscImages.make(folder.newFile("game.iso"), id,
                DiscImages.sampleFiles()));
        Start.fileAccess(true);
        app.launch();
        assertTrue(app.tap("Done"));
        // Passing the screen text as the message shows what was on screen if the tap fails.
        assertTrue(app.screen(), app.tap("game.iso"));
        assertTrue(app.tap("Open"));
        assertTrue(app.screen(), app.tap(how));
        return image;
    }

    @Test
    public void extractFillsTheGameFolderAndPlays() throws Exception {
        choose("RB4E08", "Extract");
        File game = AppFiles.gameDir(RuntimeEnvironment.getApplication());
        // Extract writes the system data under sys/ and the disc files under files/, with the same
        // bytes the image was built from.
        assertTrue(new File(game, "sys/main.dol").isFile());
        assertArrayEquals(DiscImages.sampleFiles().get("debug/roominfo.dat"),
                Files.readAllBytes(new File(game, "files/debug/roominfo.dat").toPath()));
        assertEquals(0x440, new File(game, "sys/boot.bin").length());
        assertTrue(app.activity() instanceof GameActivity);
    }

    @Test
    public void readFromFileKeepsTheSource() throws Exception {
        File image = choose("RB4E08", "Read from File");
        assertTrue(image.isFile());
        assertNotNull(AppFiles.gameSource(RuntimeEnvironment.getApplication()));
        // Reading from the file keeps the source and writes no game folder.
        assertFalse(AppFiles.gameDir(RuntimeEnvironment.getApplication()).exists());
        assertTrue(app.activity() instanceof GameActivity);
    }

    @Test
    public void anotherGameIsRefused() throws Exception {
        // An image whose game id differs from the one the other tests use.
        choose("GZZE01", "Extract");
        assertTrue(app.screen(), app.screen().contains("Couldn't load the game"));
        assertTrue(app.screen(), app.screen().contains("That is GZZE01"));
        // A refused image leaves neither a game folder nor a source behind.
        assertFalse(AppFiles.gameDir(RuntimeEnvironment.getApplication()).exists());
        assertNull(AppFiles.gameSource(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancellingAnotherGameFileKeepsPlay() throws Exception {
        // Starts from a game already extracted, then goes back and asks to change it.
        choose("RB4E08", "Extract");
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.tap("System"));
        assertTrue(app.tap("Game File/Change"));
        assertTrue(app.tap("Choose"));
        assertTrue(app.screen(), app.activity() instanceof LauncherActivity);
        // Cancelling the new choice must still leave Play able to start the game.
        assertTrue(app.screen(), app.tap("Cancel"));
        assertTrue(app.screen(), app.tap("Play"));
        assertTrue(app.screen(), app.activity() instanceof GameActivity);
    }
}
