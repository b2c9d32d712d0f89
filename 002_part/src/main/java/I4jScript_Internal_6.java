/*
 * Condition script that is true only when the executeLauncherAction variable is set, the installer
 * runs interactively and the platform is not macOS.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_6
extends Script
{
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Any single failing check, such as an unattended run, makes the result false.
        if (context.getBooleanVariable("executeLauncherAction") && !context.isUnattended() && !Util.isMacOS()) {
            return true;
        }
        return false;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(this.eval((InstallerContext)args[0], (InstallAction)args[1]));
    }
}
