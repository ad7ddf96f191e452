/*
 * Stand-in for the IDE platform's dialog class JEWTDialog, which can't be had here; a plain JDialog.
 */
package oracle.bali.ewt.dialog;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A modal dialog.
 */
public class JEWTDialog extends JDialog {

    public JEWTDialog(Window owner, String title) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
    }
}
