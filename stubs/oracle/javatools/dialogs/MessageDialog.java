/*
 * Stand-in for the IDE's UI toolkit message dialog, which can't be had here.
 */
package oracle.javatools.dialogs;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public final class MessageDialog {

    private MessageDialog() {
    }

    /**
     * An error message box; without a display the message goes to standard error. The help id
     * is not used here.
     */
    public static void error(Component parent, String message, String title, String helpId) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
        } else {
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
