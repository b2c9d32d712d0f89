/*
 * Answers an install4j condition with whether the current user has administrator rights, returning
 * the boolean boxed as an Object.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_4
extends Script
{
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        boolean adminUser = Util.isAdminUser();
        return adminUser;
    }

    protected Object evaluate(Object[] args) throws Exception {
        // args must hold the installer context and then the action, or the casts throw.
        return PrimitiveWrapper.wrap(this.eval((InstallerContext)args[0], (InstallAction)args[1]));
    }
}
