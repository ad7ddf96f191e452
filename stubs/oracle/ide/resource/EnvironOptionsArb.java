/*
 * Stand-in for the IDE platform's resource bundle of the environment options, which can't be had here.
 */
package oracle.ide.resource;

import java.text.MessageFormat;
import java.util.Map;

/**
 * The texts of the log file error box.
 */
public final class EnvironOptionsArb {

    private static final Map<Integer, String> TEXTS = Map.of(
            30, "Log File",
            31, "Cannot open the log file {0}.");

    private EnvironOptionsArb() {
    }

    public static String getString(int id) {
        return TEXTS.get(id);
    }

    public static String format(int id, Object... args) {
        return MessageFormat.format(getString(id), args);
    }
}
