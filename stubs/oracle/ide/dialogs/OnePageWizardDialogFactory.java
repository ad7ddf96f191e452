/*
 * Stand-in for the IDE platform's one-page dialog factory, which can't be had here; plain Swing.
 */
package oracle.ide.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;

public final class OnePageWizardDialogFactory {

    private OnePageWizardDialogFactory() {
    }

    /**
     * A modal dialog holding the content, with a button that closes it. The help id and the
     * button set are not used here.
     */
    public static JEWTDialog createJEWTDialog(Component parent, Component content, String helpId, String title,
            int buttons) {
        final JEWTDialog dialog = new JEWTDialog(
                parent != null ? SwingUtilities.getWindowAncestor(parent) : null, title);
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(close);
        dialog.add(content, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }
}
