/*
 * Tests the in-app update flow under Robolectric by publishing a release into Start.feedFolder,
 * launching the app through Start and asserting on the rendered screen text. release writes a
 * seeded random APK named for version 1.3, optionally a min-version file, then calls
 * Start.fileAccess(true). emptyFeed clears the folder after each test so one test's release never
 * reaches the next.
 */
package com.zalvenia.re4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Start app = new Start();

    /**
     * A null min writes no min-version file, while "1.3" makes the published 1.3 release its own
     * minimum.
     */
    private File release(String min) throws Exception {
        byte[] apk = new byte[300_000];
        // The fixed seed 7 gives identical APK bytes on every run.
        new Random(7).nextBytes(apk);
        File file = new File(Start.feedFolder, "re4-1.3-android-arm64.apk");
        Files.write(file.toPath(), apk);
        if (min != null) Files.writeString(new File(Start.feedFolder, "min-version").toPath(), min);
        Start.fileAccess(true);
        return file;
    }

    @After
    public void emptyFeed() {
        for (File f : Start.feedFolder.listFiles()) f.delete();
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    @Test
    public void autoUpdateDownloadsChecksAndCommits() throws Exception {
        release(null);
        new AppSettings(RuntimeEnvironment.getApplication()).setAutoUpdate(true);
        app.launch();
        assertTrue(app.screen(), app.screen().contains("RE4 1.3 is available"));
        assertTrue(app.tap("Open Settings"));
        assertTrue(app.screen(), app.screen().contains("Installing RE4 1.3"));
        // Exactly one PackageInstaller session shows the APK was handed to the installer.
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void requiredUpdateStays() throws Exception {
        release("1.3");
        app.launch();
        assertTrue(app.screen(), app.screen().contains("Update required"));
        // After back is pressed and the app settles, the required-update screen must still show.
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.screen(), app.screen().contains("Update required"));
    }

    @Test
    public void downloadThatDoesNotMatchItsDigestFails() throws Exception {
        File apk = release(null);
        app.launch();
        assertTrue(app.screen(), app.tap("Update"));
        // Zero-filling the APK after Update is tapped makes its bytes differ from the release as
        // published, so the expected failure is a checksum mismatch.
        Files.write(apk.toPath(), new byte[300_000]);
        assertTrue(app.tap("Open Settings"));
        assertTrue(app.screen(), app.screen().contains("The update failed"));
        assertTrue(app.screen(), app.screen().contains("the download doesn't match the release's checksum"));
    }
}
