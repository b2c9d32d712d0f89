// Stand-in for the installer runtime, which no registry serves: only what the scripts call.
package com.install4j.api.actions;

/** The action whose condition a script decides; the scripts only receive it. */
public interface InstallAction {
}
