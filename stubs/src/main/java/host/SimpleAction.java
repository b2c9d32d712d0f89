// Stand-in for the installer runtime, which no registry serves: the action an installer hands to a script.
package host;

import com.install4j.api.actions.InstallAction;

/** An action that does nothing; the scripts only receive it. */
public final class SimpleAction implements InstallAction {
}
