package com.zalvenia.re4;

import static org.junit.Assert.assertTrue;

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
}
