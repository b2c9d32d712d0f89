// Stand-in for the installer runtime, which no registry serves: only what the scripts call.
package com.install4j.api;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    /** True when the current user is the superuser, root. */
    public static boolean isAdminUser() {
        return "root".equals(System.getProperty("user.name"));
    }

    /** True when this JVM runs on macOS. */
    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }
}
