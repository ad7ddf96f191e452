/*
 * Stand-in for the IDE platform's wizard launcher, which can't be had here.
 */
package oracle.ide.dialogs;

import oracle.bali.ewt.dialog.JEWTDialog;

public final class WizardLauncher {

    private WizardLauncher() {
    }

    /**
     * Shows the dialog; a modal one returns once it is closed.
     */
    public static void runDialog(JEWTDialog dialog) {
        dialog.setVisible(true);
    }
}
