// Stand-in for the installer runtime, which no registry serves: only what the scripts call.
package com.install4j.runtime.util;

public final class PrimitiveWrapper {
    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
