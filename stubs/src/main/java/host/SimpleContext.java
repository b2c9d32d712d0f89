// Stand-in for the installer runtime, which no registry serves: the context an installer hands to a script.
package host;

import com.install4j.api.context.InstallerContext;
import java.util.Map;

/** Installer variables held in a map, plus the unattended flag. */
public final class SimpleContext implements InstallerContext {
    private final Map<String, Boolean> variables;
    private final boolean unattended;

    public SimpleContext(Map<String, Boolean> variables, boolean unattended) {
        this.variables = Map.copyOf(variables);
        this.unattended = unattended;
    }

    @Override
    public boolean getBooleanVariable(String name) {
        return variables.getOrDefault(name, false);
    }

    @Override
    public boolean isUnattended() {
        return unattended;
    }
}
