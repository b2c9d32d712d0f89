// Stand-in for the installer runtime, which no registry serves: only what the scripts call.
package com.install4j.api.context;

/** What the installer tells a script about the running installation. */
public interface InstallerContext {
    /** The named installer variable as a boolean; false when it is unset. */
    boolean getBooleanVariable(String name);

    /** True when the installer runs without asking the user anything. */
    boolean isUnattended();
}
