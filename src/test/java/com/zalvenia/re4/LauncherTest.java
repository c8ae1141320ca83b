/*
 * Checks that a new install's first screen asks for file access, and that a crash record giving an
 * ANR as its reason is counted as a crashed run.
 */
package com.zalvenia.re4;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void newInstallAsksForFileAccessFirst() throws Exception {
        Start app = new Start();
        app.launch();
        assertTrue(app.screen(), app.screen().contains("Allow file access first"));
    }

    @Test
    public void anAnrCountsAsACrash() throws Exception {
        new Start();
        Start.fileAccess(true);
        // A run's crash folder lives under the logs root, in a folder named for that run.
        File crash = new File(AppFiles.logsRoot(), "2026-12-16_10-00-00/crash");
        crash.mkdirs();
        Files.writeString(new File(crash, "last_crash.txt").toPath(), "reason: ANR (6)\n");
        // The run read back first must be marked crashed because of the ANR reason alone.
        assertTrue(LogShare.runs().get(0).crashed);
    }
}
