/*
 * Stand-in for the IDE platform's context menu, which can't be had here; plain Swing.
 */
package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.ide.Context;

/**
 * The log window's context menu: one item, "Clear", that clears the page.
 */
public class ContextMenu {

    public void show(final Context context) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem clear = new JMenuItem("Clear");
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                context.getPage().clearAll();
            }
        });
        menu.add(clear);
        MouseEvent event = context.getEvent();
        menu.show(event.getComponent(), event.getX(), event.getY());
    }
}
