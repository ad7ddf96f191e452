/*
 * Stand-in for the IDE platform's exit command, which can't be had here.
 */
package oracle.ide.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the registered hooks, canShutdown then shutdown, when the IDE exits; here, when the JVM
 * shuts down.
 */
public final class ExitCommand {

    private static final List<ShutdownHook> HOOKS = new CopyOnWriteArrayList<ShutdownHook>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                for (ShutdownHook hook : HOOKS) {
                    hook.canShutdown();
                }
                for (ShutdownHook hook : HOOKS) {
                    hook.shutdown();
                }
            }
        }, "IDE exit"));
    }

    private ExitCommand() {
    }

    public static void addShutdownHook(ShutdownHook hook) {
        HOOKS.add(hook);
    }

    public static void removeShutdownHook(ShutdownHook hook) {
        HOOKS.remove(hook);
    }
}
