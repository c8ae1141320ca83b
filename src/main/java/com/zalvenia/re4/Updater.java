/*
 * Checks GitHub's release feed for a newer Android build of this app and installs it in place.
 * latest() reads the single newest release, and latestBeta() scans up to 30 releases for the
 * highest beta tag; both turn the JSON into a Release, which travels between components as a
 * Bundle through toBundle() and from(). Callers compare a Release against installedVersion() with
 * isNewer() or required(), then hand it to downloadAndInstall(), which streams the APK into a
 * PackageInstaller session, hashes the same bytes and commits after the digest comparison. All
 * network calls share open() and readAll() and block the calling thread.
 */
package com.zalvenia.re4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries GitHub's releases API for the newest Android build and, on request,
 * installs it through PackageInstaller. The downloaded APK is verified
 * against the digest the release itself publishes. Everything here runs on
 * the calling thread.
 */
final class Updater
{
    /**
     * Listing endpoint used by latestBeta(); per_page=30 means only the 30 releases the API
     * returns first are ever searched for betas.
     */
    private static final String ALL_RELEASES =
            "https://api.github.com/repos/example-owner/example-app/"
                    + "releases?per_page=30";

    /**
     * Derived by cutting ALL_RELEASES at "/releases?" and appending "/releases/latest", giving
     * ".../example-app/releases/latest", so both endpoints always point at the same repository.
     */
    private static final String LATEST_RELEASE = ALL_RELEASES.substring(0,
            ALL_RELEASES.indexOf("/releases?"))
            + "/releases/latest";

    /**
     * Asset name ending that marks the APK to install; latestBeta() additionally requires "-beta"
     * right before it.
     */
    private static final String APK_SUFFIX = "-android-arm64.apk";

    /**
     * Applied separately to connecting and to each read, so a slow download only fails if a single
     * read stalls for 15 seconds.
     */
    private static final int TIMEOUT_MS = 15_000;

    private Updater()
    {
    }

    /**
     * Plain holder for one release, filled by latest() or latestBeta(), or rebuilt from a Bundle.
     */
    static final class Release
    {
        /**
         * Display version: the tag without a leading v for latest(), or "X Beta N" for
         * latestBeta().
         */
        String version;
        /**
         * Stays null when latest() finds no matching asset, and from() treats a Bundle without it
         * as no release.
         */
        String apkUrl;
        /**
         * Byte size from the asset, or -1 when unknown; downloadAndInstall() only trusts values
         * above 0.
         */
        long size;
        /**
         * Lowercase hex digest taken from an asset digest of the form "sha256:...", or null when
         * the asset has none.
         */
        String sha256;
        /** Set when this is a beta; the asset name decides the channel. */
        int beta;
        /**
         * Oldest version a running install may be, read from an
         * "<!-- re4-min-version: X -->" line in the release notes. null
         * means the release updates normally.
         */
        String minVersion;

        /** True when a running install of the given version must replace. */
        boolean required(String currentVersion)
        {
            // Example: minVersion "1.2.0" and current "1.1.9" compare 1=1, 2>1, so the update is
            // required; without a min-version line it never is.
            return minVersion != null && currentVersion != null
                    && isNewer(minVersion, currentVersion);
        }

        /**
         * Keys here must match the ones read back in from().
         */
        Bundle toBundle()
        {
            Bundle bundle = new Bundle();
            bundle.putString("version", version);
            bundle.putString("apkUrl", apkUrl);
            bundle.putLong("size", size);
            bundle.putString("sha256", sha256);
            bundle.putInt("beta", beta);
            bundle.putString("minVersion", minVersion);
            return bundle;
        }

        /**
         * Defaults mirror the parsers: size -1 for unknown and beta 0 for a normal release.
         */
        static Release from(Bundle bundle)
        {
            if (bundle == null || bundle.getString("apkUrl") == null)
            {
                return null;
            }
            Release release = new Release();
            release.version = bundle.getString("version");
            release.apkUrl = bundle.getString("apkUrl");
            release.size = bundle.getLong("size", -1);
            release.sha256 = bundle.getString("sha256");
            release.beta = bundle.getInt("beta", 0);
            release.minVersion = bundle.getString("minVersion");
            return release;
        }
    }

    /**
     * Invoked once per chunk written, on whatever thread runs downloadAndInstall(); total is -1
     * when neither the release nor the server gave a length.
     */
    interface Progress
    {
        /** Called from the caller's thread as bytes arrive. */
        void update(long done, long total);
    }

    /** The installed build for display, with its beta number if any. */
    static String displayVersion(Context context)
    {
        String name = installedVersion(context);
        int beta = installedBeta(context);
        if (beta > 0)
        {
            // Example: version "1.1.0" with beta 3 becomes "1.1.0 Beta 3", the same form
            // latestBeta() builds.
            name += " Beta " + beta;
        }
        return name;
    }

    static String installedVersion(Context context)
    {
        try
        {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Falls back to "0", which any real version compares as newer in isNewer().
            return "0";
        }
    }

    /** The installed beta number; always 0 for this build. */
    static int installedBeta(Context context)
    {
        return 0;
    }

    /** True when version a sorts above version b. */
    static boolean isNewer(String a, String b)
    {
        // Compares dot-separated components numerically, padding the shorter version with zeros,
        // so "1.10" is newer than "1.2" and "1.2.0" equals "1.2".
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); ++i)
        {
            // number() reads only leading digits, so "0-staging" counts as 0 and the suffix is
            // settled by the check below.
            int va = i < pa.length ? number(pa[i]) : 0;
            int vb = i < pb.length ? number(pb[i]) : 0;
            if (va != vb)
            {
                return va > vb;
            }
        }
        // Same numeric core: a staging build is older than its own release,
        // and identical strings are not newer.
        return b.contains("staging") && !a.contains("staging");
    }

    static boolean canInstall(Context context)
    {
        // Reports whether the user has allowed this app to install packages; without that
        // permission the install session cannot proceed.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /** The newest published beta; beta numbers rise with every beta. */
    static Release latestBeta() throws IOException
    {
        // The listing URL can be replaced through a system property, falling back to ALL_RELEASES.
        HttpURLConnection connection = open(debugProperty(
                "debug.re4.beta_releases_url", ALL_RELEASES));
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try
        {
            int code;
            try
            {
                code = connection.getResponseCode();
            }
            catch (IOException e)
            {
                throw new IOException(
                        "couldn't reach GitHub. Check the internet connection and try again.");
            }
            // A missing repository or listing means there is nothing to offer, not an error.
            if (code == 404)
            {
                return null;
            }
            if (code != 200)
            {
                throw new IOException("GitHub answered " + code);
            }
            JSONArray releases = new JSONArray(readAll(connection.getInputStream()));
            Release newest = null;
            // Match tags like "1.1.0-beta.N" and keep the highest beta,
            // whatever order the API lists.
            Pattern betaTag = Pattern.compile("^[vV]?([0-9.]+)-beta\\.([0-9]+)$");
            // Draft releases and tags not matching the beta pattern are ignored; a tag only counts
            // if it has a beta APK asset, otherwise newest stays at the previous candidate.
            for (int i = 0; i < releases.length(); ++i)
            {
                JSONObject release = releases.getJSONObject(i);
                if (release.optBoolean("draft", false))
                {
                    continue;
                }
                Matcher match = betaTag.matcher(
                        release.optString("tag_name", ""));
                if (!match.matches())
                {
                    continue;
                }
                int number = Integer.parseInt(match.group(2));
                // Keeps the highest beta number regardless of listing order; ties keep the first
                // one seen.
                if (newest != null && number <= newest.beta)
                {
                    continue;
                }
                JSONArray assets = release.getJSONArray("assets");
                for (int a = 0; a < assets.length(); ++a)
                {
                    JSONObject asset = assets.getJSONObject(a);
                    if (!asset.getString("name").endsWith("-beta" + APK_SUFFIX))
                    {
                        continue;
                    }
                    newest = new Release();
                    // Example: tag "v1.1.0-beta.4" gives group 1 "1.1.0" and number 4, so version
                    // becomes "1.1.0 Beta 4".
                    newest.version = match.group(1) + " Beta " + number;
                    newest.beta = number;
                    newest.apkUrl = asset.getString("browser_download_url");
                    newest.size = asset.optLong("size", -1);
                    String digest = asset.optString("digest", "");
                    // Removes the 7-character "sha256:" prefix and lowercases so it compares
                    // directly with hex() output.
                    newest.sha256 = digest.startsWith("sha256:")
                            ? digest.substring(7).toLowerCase() : null;
                    break;
                }
            }
            return newest;
        }
        catch (JSONException e)
        {
            // JSON errors are folded into IOException so callers handle one failure type.
            throw new IOException("unreadable answer from GitHub: " + e.getMessage());
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** @return the latest release, null if none has been published yet. */
    static Release latest() throws IOException
    {
        // Same request shape as latestBeta() but against the single-release endpoint, which
        // returns one object rather than an array.
        HttpURLConnection connection = open(releaseUrl());
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try
        {
            int code;
            try
            {
                code = connection.getResponseCode();
            }
            catch (IOException e)
            {
                throw new IOException(
                        "couldn't reach GitHub. Check the internet connection and try again.");
            }
            if (code == 404)
            {
                // No published release yet.
                return null;
            }
            if (code != 200)
            {
                throw new IOException("GitHub answered " + code);
            }
            JSONObject release = new JSONObject(readAll(connection.getInputStream()));
            Release result = new Release();
            // Strips one leading v or V, so tag "v1.2.0" compares as "1.2.0" in isNewer().
            result.version = release.getString("tag_name").replaceFirst("^[vV]", "");
            // Optional release-notes line: "<!-- re4-min-version: 1.2.0 -->".
            Matcher minMatch = Pattern
                    .compile("<!--\\s*re4-min-version:\\s*([0-9.]+)\\s*-->")
                    .matcher(release.optString("body", ""));
            // Only the first min-version marker in the notes is used.
            if (minMatch.find())
            {
                result.minVersion = minMatch.group(1);
            }
            JSONArray assets = release.getJSONArray("assets");
            for (int i = 0; i < assets.length(); ++i)
            {
                JSONObject asset = assets.getJSONObject(i);
                // Takes the first asset whose name ends with the suffix; if none does, apkUrl,
                // size and sha256 keep their defaults.
                if (!asset.getString("name").endsWith(APK_SUFFIX))
                {
                    continue;
                }
                result.apkUrl = asset.getString("browser_download_url");
                result.size = asset.optLong("size", -1);
                String digest = asset.optString("digest", "");
                result.sha256 = digest.startsWith("sha256:")
                        ? digest.substring(7).toLowerCase() : null;
                break;
            }
            return result;
        }
        catch (JSONException e)
        {
            throw new IOException("unreadable answer from GitHub: " + e.getMessage());
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** Streams the APK into an install session and commits it. */
    static void downloadAndInstall(Context context, Release release, Progress progress)
            throws IOException
    {
        // Steps run in a fixed order: create and open the session, download while hashing, verify,
        // then commit; any exception before commit leaves committed false so the finally block
        // abandons the session.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams
                        .MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        if (release.size > 0)
        {
            // A known size lets the installer reserve space up front.
            params.setSize(release.size);
        }
        // Skip the confirmation prompt where the platform allows it.
        if (Build.VERSION.SDK_INT >= 31)
        {
            // USER_ACTION_NOT_REQUIRED exists from API 31; on older releases the install always
            // asks the user.
            params.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        boolean committed = false;
        try
        {
            MessageDigest sha;
            try
            {
                sha = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IOException("SHA-256 unavailable");
            }
            HttpURLConnection connection = open(release.apkUrl);
            try
            {
                if (connection.getResponseCode() != 200)
                {
                    throw new IOException("the download answered "
                            + connection.getResponseCode());
                }
                // Prefers the release's size and otherwise uses Content-Length, which is -1 when
                // the server omits it; openWrite() then gets -1 for an unknown length.
                long total = release.size > 0 ? release.size
                        : connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                        OutputStream out = session.openWrite("base.apk", 0,
                                total > 0 ? total : -1))
                {
                    byte[] buffer = new byte[64 * 1024];
                    long done = 0;
                    int read;
                    // Each chunk is written to the session and fed to the digest in the same pass,
                    // so the hash covers exactly the bytes installed.
                    while ((read = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, read);
                        sha.update(buffer, 0, read);
                        done += read;
                        progress.update(done, total);
                    }
                    // Flushes the written APK to storage before the stream closes and before
                    // commit.
                    session.fsync(out);
                }
            }
            finally
            {
                connection.disconnect();
            }
            if (release.sha256 != null && !release.sha256.equals(hex(sha.digest())))
            {
                throw new IOException("the download doesn't match the release's checksum");
            }
            Intent confirm = new Intent(context, UpdateReceiver.class);
            // Using sessionId as the request code keeps each session's PendingIntent distinct;
            // FLAG_MUTABLE lets the installer add its status extras before UpdateReceiver gets the
            // broadcast.
            PendingIntent status = PendingIntent.getBroadcast(context, sessionId, confirm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(status.getIntentSender());
            committed = true;
        }
        finally
        {
            if (!committed)
            {
                // Abandoning frees the partly written session so a failed or mismatched download
                // is never installed.
                session.abandon();
            }
            session.close();
        }
    }

    private static String releaseUrl()
    {
        // A system property can redirect the update feed, e.g. to a fork.
        return debugProperty("debug.re4.update_url", LATEST_RELEASE);
    }

    /**
     * Reads a system property through reflection, falling back to its
     * default when it is unset or unreadable.
     */
    static String debugProperty(String key, String fallback)
    {
        try
        {
            // Calls the hidden SystemProperties.get(String) by reflection; it returns an empty
            // string for unset keys, which is treated the same as absent.
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            if (value != null && !value.isEmpty())
            {
                return value;
            }
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }
        return fallback;
    }

    static HttpURLConnection open(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Lets the request follow the redirect from a download URL to the host that serves the
        // file.
        connection.setInstanceFollowRedirects(true);
        // The GitHub API rejects requests without a User-Agent header.
        connection.setRequestProperty("User-Agent", "RE4-Android-Updater");
        return connection;
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    static String readAll(InputStream in) throws IOException
    {
        // Declaring the parameter in the try-with-resources closes the caller's stream even when
        // reading fails.
        try (InputStream input = in;
                ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    private static int number(String component)
    {
        int value = 0;
        // Stops at the first non-digit, so "12rc1" gives 12 and an empty or non-numeric part gives
        // 0.
        for (int i = 0; i < component.length() && Character.isDigit(component
                .charAt(i)); ++i)
        {
            value = value * 10 + component.charAt(i) - '0';
        }
        return value;
    }

    private static String hex(byte[] data)
    {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            // Each byte becomes two lowercase hex digits, high nibble first; 0xAB yields "ab",
            // matching the lowercased release digest.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
