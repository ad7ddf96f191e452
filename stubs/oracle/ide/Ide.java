/*
 * Stand-in for the IDE platform's Ide class, which can't be had here.
 */
package oracle.ide;

import java.awt.Frame;

import oracle.ide.config.EnvironOptions;
import oracle.ide.log.LogManager;

/**
 * The running IDE: its options, its work directory and its main window.
 */
public final class Ide {

    private static final EnvironOptions ENVIRON_OPTIONS = new EnvironOptions();

    private Ide() {
    }

    public static EnvironOptions getEnvironOptions() {
        return ENVIRON_OPTIONS;
    }

    public static String getWorkDirectory() {
        return System.getProperty("user.dir");
    }

    /**
     * The log window's frame, or null when none is shown.
     */
    public static Frame getMainWindow() {
        return LogManager.getLogManager().getWindow();
    }

    public static boolean isRunning() {
        return true;
    }
}
