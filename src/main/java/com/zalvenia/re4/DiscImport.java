package com.zalvenia.re4;

import java.io.IOException;

/** native access to a disc image */
final class DiscImport {

    /** progress callback for extract; its returned flag decides whether the copy goes on */
    interface Listener {
        boolean onProgress(long read, long total);
    }

    /** result of a cancelled extract */
    static final String CANCELLED = "";

    static {
        // the native library loads when the class is first used; if it is missing, class setup
        // throws UnsatisfiedLinkError and no method here can run.
        System.loadLibrary("re4_disc");
    }

    private DiscImport() {
    }

    static native byte[] readHeader(int disc) throws IOException;

    /** sizes of the named files */
    static native long[] fileSizes(int disc, String[] names) throws IOException;

    /** extracts from the disc into dest, reporting progress to the listener */
    static native String extract(int disc, String dest, long alloc, Listener listener);

    /** unpacks a zstd-compressed region of the disc into dest */
    static native String unpackZstd(int disc, long offset, long compressedSize, String dest);
}
