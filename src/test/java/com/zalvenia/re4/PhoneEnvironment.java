package com.zalvenia.re4;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

/**
 * The start's device: the process environment, which Robolectric's libcore doesn't keep (its
 * native setenv and getenv do nothing); the rest of Robolectric's ShadowLinux stays. As a
 * phone's libc, setenv and getenv work on one table, which begins as this JVM's environment for
 * each test; each setenv that takes effect is written to the engine log as "setenv(NAME, VALUE)".
 * robolectric.properties puts it in every test.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class PhoneEnvironment extends ShadowLinux {
    private static final Map<String, String> environment = new HashMap<>(System.getenv());

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) throws IOException {
        if (!overwrite && environment.containsKey(name)) return;
        environment.put(name, value);
        try (FileWriter log = new FileWriter(System.getenv("ENGINE_LOG"), true)) {
            log.write("setenv(" + name + ", " + value + ")\n");
        }
    }

    @Implementation
    protected String getenv(String name) {
        return environment.get(name);
    }

    @Resetter
    public static void reset() {
        environment.clear();
        environment.putAll(System.getenv());
    }
}
