package com.zalvenia.re4;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translation of user-facing text, keyed by the English string.
 *
 * <b>English is the fallback for every missing key.</b> {@link #t} never returns null.
 *
 * The Indonesian table is read from assets/lang/id.txt, one entry per line:
 * {@code key<TAB>translation}; lines starting with '#' are skipped.
 */
final class Tr {

    private static final Map<String, String> table = new HashMap<>();
    /**
     * -1 matches no language, so the first init() always loads.
     */
    private static int loaded = -1;

    static final int AUTO = 0, ENGLISH = 1, INDONESIAN = 2;

    /** AUTO follows the device locale. */
    static int resolve(int setting) {
        if (setting != AUTO) return setting;
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        // Java may report Indonesian as "in". A device country of ID alone also selects
        // Indonesian.
        if ("in".equals(lang) || "id".equals(lang) || "ID".equals(loc.getCountry()))
            return INDONESIAN;
        return ENGLISH;
    }

    static String t(String english) {
        // For English the table is empty, so every string comes back unchanged.
        String hit = table.get(english);
        return hit != null ? hit : english;
    }

    /** Re-loads the table only when the resolved language changed. */
    static void init(Context ctx) {
        int wanted = resolve(new AppSettings(ctx).language());
        if (wanted == loaded) return;
        // Set before reading. A failed read is not retried until the language changes.
        loaded = wanted;
        table.clear();
        if (wanted != INDONESIAN) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("lang/id.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Skips lines without a tab and lines with an empty key.
                if (tab <= 0 || line.startsWith("#")) continue;
                // A written "\n" becomes a real newline in both the key and the text, so keys
                // match English strings that contain newlines.
                table.put(line.substring(0, tab).replace("\\n", "\n"),
                        line.substring(tab + 1).replace("\\n", "\n"));
            }
        } catch (Exception e) {
            // Untranslated strings fall back to English.
            Log.w("RE4", "no translation", e);
        }
    }

    private Tr() {}
}
