package com.zalvenia.re4;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The packed native library: libmain.so ships as a zstd asset and is unpacked into app
 * internal storage before it is loaded, again whenever the app version changes.
 */
final class NativeLib {
    private static final String TAG = "RE4NativeLib";
    private static final String ASSET = "native/libmain.so.zst";

    private NativeLib() {
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "native");
    }

    private static File lib(Context context) {
        return new File(dir(context), "libmain.so");
    }

    private static File stampFile(Context context) {
        return new File(dir(context), "libmain.stamp");
    }

    /** Whether this APK ships libmain as the packed asset; without it there is nothing to
     *  prepare. */
    static boolean packed(Context context) {
        try {
            // openFd also fails for assets stored compressed in the APK. Such an asset counts as
            // not packed.
            context.getAssets().openFd(ASSET).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Identity of this install (version code + update time): an APK update changes it,
     *  which invalidates the unpacked copy. */
    static String stamp(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // A reinstall of the same version changes lastUpdateTime, which forces a fresh unpack.
            // A failed lookup yields "?".
            return info.getLongVersionCode() + ":" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    static boolean ready(Context context) {
        // Unpacked APKs load from the system library dir, so there is nothing to check.
        if (!packed(context)) return true; // nothing to prepare
        try {
            // Needs both the library and a stamp file equal to the current stamp. A missing stamp
            // file throws and reads as not ready.
            return lib(context).isFile()
                    && stamp(context).equals(new String(
                    Files.readAllBytes(stampFile(context).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unpacks libmain.so when it is not ready, clearing older files first. Returns null or
     * a reason.
     */
    static synchronized String prepare(Context context) {
        if (ready(context)) return null;
        File dir = dir(context);
        // Remove everything stale first (old libmain, old .part).
        File[] old = dir.listFiles();
        // The stamp is deleted too. An unpack interrupted after this point can never look ready.
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
        File tmp = new File(dir, "libmain.so.part");
        long t0 = System.nanoTime();
        try (AssetFileDescriptor asset = context.getAssets().openFd(ASSET)) {
            // Native decode straight from the asset's file descriptor.
            String err = DiscImport.unpackZstd(asset.getParcelFileDescriptor().getFd(),
                    asset.getStartOffset(), asset.getLength(), tmp.getPath());
            if (err != null) {
                tmp.delete();
                return err;
            }
        } catch (IOException e) {
            tmp.delete();
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // Move the finished file into place.
        if (!tmp.renameTo(lib(context))) return "cannot rename " + tmp;
        // The stamp is written last, so ready() turns true only once the library is in place. If
        // this write fails, the next prepare unpacks again.
        try (FileOutputStream out = new FileOutputStream(stampFile(context))) {
            out.write(stamp(context).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        Log.i(TAG, String.format(Locale.ROOT,
                "libmain.so unpacked: %.1f MB in %d ms", lib(context).length() / 1.048576e6,
                (System.nanoTime() - t0) / 1_000_000));
        return null;
    }

    /** The path to load: the unpacked file for packed APKs, the APK's native library dir
     *  otherwise. */
    static String path(Context context) {
        // Does not check ready(). Packed APKs need a successful prepare() before loading from this
        // path.
        return packed(context) ? lib(context).getPath()
                : context.getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }
}
