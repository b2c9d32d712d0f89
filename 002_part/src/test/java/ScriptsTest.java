/*
 * Checks the two condition scripts by loading each by name through ScriptHost.evaluate with a
 * fresh context and action, as the installer would. Script 6 is expected true only with the
 * variable set true, attended and off macOS; script 4 is expected to match whether id -u reports
 * 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import host.SimpleAction;
import host.SimpleContext;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Runs the scripts through evaluate, loaded by name, as the installer does (see ScriptHost). */
class ScriptsTest {
    /**
     * A new context is built for each call, so no variables carry over between runs.
     */
    private static Object run(String script, Map<String, Boolean> variables, boolean unattended) throws Exception {
        return ScriptHost.evaluate(script, new SimpleContext(variables, unattended), new SimpleAction());
    }

    @Test
    void script6IsTrueWhenVariableSetAttendedAndNotMac() throws Exception {
        // On macOS the test is skipped rather than failed, since it expects true only elsewhere.
        assumeFalse(System.getProperty("os.name").toLowerCase().startsWith("mac"));
        assertEquals(Boolean.TRUE, run("I4jScript_Internal_6", Map.of("executeLauncherAction", true), false));
    }

    @Test
    void script6IsFalseWhenUnattendedOrVariableFalseOrUnset() throws Exception {
        assertEquals(Boolean.FALSE, run("I4jScript_Internal_6", Map.of("executeLauncherAction", true), true));
        assertEquals(Boolean.FALSE, run("I4jScript_Internal_6", Map.of("executeLauncherAction", false), false));
        // An empty map leaves the variable unset, which getBooleanVariable reads as false.
        assertEquals(Boolean.FALSE, run("I4jScript_Internal_6", Map.of(), false));
    }

    @Test
    void script4AnswersWhetherThisUserIsTheSuperuser() throws Exception {
        Process id = new ProcessBuilder("id", "-u").start();
        String uid = new String(id.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        // A nonzero exit fails the test instead of comparing against an unreliable uid.
        if (id.waitFor() != 0) {
            throw new IOException("id -u failed");
        }
        Boolean superuser = uid.equals("0");
        assertEquals(superuser, run("I4jScript_Internal_4", Map.of(), false));
        // Flipping both the variable and the unattended flag checks that script 4's answer ignores
        // them.
        assertEquals(superuser, run("I4jScript_Internal_4", Map.of("executeLauncherAction", true), true));
    }
}
