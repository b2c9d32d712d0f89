import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import host.SimpleAction;
import host.SimpleContext;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Does what the installer does with a condition script: loads the class by name and calls
 * evaluate with {context, action}.
 *
 * <p>Usage: ScriptHost [executeLauncherAction: true|false|unset] [unattended: true|false]
 * (defaults: unset, false).
 */
public final class ScriptHost {
    static final String[] SCRIPTS = {"I4jScript_Internal_4", "I4jScript_Internal_6"};

    public static void main(String[] args) throws Exception {
        String variable = args.length > 0 ? args[0] : "unset";
        boolean unattended = args.length > 1 && parse(args[1]);
        Map<String, Boolean> variables =
                variable.equals("unset") ? Map.of() : Map.of("executeLauncherAction", parse(variable));
        InstallerContext context = new SimpleContext(variables, unattended);
        InstallAction action = new SimpleAction();
        System.out.println("executeLauncherAction=" + variable + " unattended=" + unattended);
        for (String name : SCRIPTS) {
            System.out.println(name + " -> " + evaluate(name, context, action));
        }
    }

    /** Loads the script class by name and calls its evaluate with {context, action}. */
    static Object evaluate(String className, InstallerContext context, InstallAction action) throws Exception {
        Script script = Class.forName(className).asSubclass(Script.class).getDeclaredConstructor().newInstance();
        Method evaluate = Script.class.getDeclaredMethod("evaluate", Object[].class);
        evaluate.setAccessible(true);
        try {
            return evaluate.invoke(script, (Object) new Object[] {context, action});
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private static boolean parse(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("expected true or false, got: " + value);
        }
        return Boolean.parseBoolean(value);
    }
}
