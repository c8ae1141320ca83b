package com.zalvenia.re4;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
        int mark = Start.engine().length();
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.tap("Speedrun Mode/>"));
        String engine = Start.engine().substring(mark);
        assertTrue(engine, engine.contains("nativeSetMenuPause(true)"));
        assertTrue(engine, engine.contains("nativeSetSpeedrunMode(true)"));
    }

    @Test
    public void controllerSettingsSendsF10ToSdl() throws Exception {
        Start app = new Start();
        app.open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.tap("Controls"));
        int mark = Start.engine().length();
        assertTrue(app.tap("Controller Settings (F10)/Open"));
        String engine = Start.engine().substring(mark);
        assertTrue(engine, engine.contains("onNativeKeyDown(" + android.view.KeyEvent.KEYCODE_F10
                + ")\nonNativeKeyUp(" + android.view.KeyEvent.KEYCODE_F10 + ")"));
    }
}
