package com.zalvenia.re4;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the beta channel's status file whether this Beta may still run.
 */
final class BetaGate {
    /** The release version this Beta is measured against. */
    static final String RELEASE_VERSION = "1.0";

    /**
     * The beta channel's status file.
     */
    private static final String BETA_STATUS =
            "https://raw.githubusercontent.com/example-dev/re4-beta-android/main/beta-channel" +
            ".json";

    /** The answer to a tester whose beta was closed under them. */
    private static final String TRACK_CLOSED =
            "This test has been closed. Thanks for testing!";

    private BetaGate() {}

    /**
     * The reason the app refuses to start, or null when it may run. Throws
     * IOException when the status file simply cannot be read.
     */
    static String check() throws IOException {
        // No request is made when this is empty, and the app may run.
        if (BETA_STATUS.isEmpty()) return null;   // no status file to ask

        // Once the release is out, a Beta has nothing left to ask.
        Updater.Release latest = Updater.latest();
        // A null latest release skips this check and falls through to the status file.
        if (latest != null && !Updater.isNewer(RELEASE_VERSION, latest.version)) {
            return "RE4 " + latest.version + " is out.";
        }

        // A local override for poking the gate without touching the real status file.
        HttpURLConnection c = Updater.open(Updater.debugProperty(
                "debug.re4.beta_url", BETA_STATUS));
        try {
            int status = c.getResponseCode();
            // Deleting the status file lifts every restriction. Any other non-200 answer is left
            // for the caller to handle as an error.
            if (status == 404) return null;   // no status file: nothing to enforce
            if (status != 200) throw new IOException("GitHub answered " + status);
            JSONObject beta = new JSONObject(Updater.readAll(c.getInputStream()));
            // A file without "enabled" lets the Beta run.
            if (!beta.optBoolean("enabled", true)) {
                return beta.optString("message",
                        "The Beta has been switched off.");
            }
            // Without "min_beta" the floor is 0, so every build passes. With min_beta 22, build 21
            // is refused.
            if (com.zalvenia.re4.BuildConfig.VERSION_CODE < beta.optInt("min_beta", 0)) {
                return beta.optString("min_beta_message",
                        "This Beta is too old. Ask the developer for the new one.");
            }
            return null;
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle one kind of failure.
            throw new IOException("unreadable beta-channel.json: " + e.getMessage());
        } finally {
            // Runs on every return and throw.
            c.disconnect();
        }
    }
}
