package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Stand-in for SDL's Java glue, the host that GameActivity extends. It is not SDL: it holds only
 * the members GameActivity uses. onCreate loads the libraries that getLibraries names (a failure
 * sets mBrokenLibraries and the activity still opens) and shows a plain SurfaceView as mSurface.
 * onNativeKeyDown and onNativeKeyUp are SDL's natives; the engine stand-in implements them.
 */
public class SDLActivity extends Activity {
    protected static SurfaceView mSurface;
    public static boolean mBrokenLibraries = true;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
    }

    protected String getMainSharedObject() {
        String[] libs = getLibraries();
        return getApplicationInfo().nativeLibraryDir + "/lib" + libs[libs.length - 1] + ".so";
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("SDL", "could not load the engine", e);
            mBrokenLibraries = true;
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
