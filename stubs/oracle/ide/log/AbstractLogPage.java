/*
 * Stand-in for the IDE platform's log page base class, which can't be had here; plain Swing.
 */
package oracle.ide.log;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.layout.ViewId;

/**
 * A page of the log window. A new page registers with the LogManager, which shows it.
 */
public abstract class AbstractLogPage {

    private final ViewId viewId;

    protected AbstractLogPage(ViewId viewId, Icon icon, boolean closeable) {
        this.viewId = viewId;
        LogManager.getLogManager().addPage(this);
    }

    public ViewId getViewId() {
        return viewId;
    }

    public abstract Component getGUI();

    public Component getTopComponent() {
        return null;
    }

    public ContextMenu getContextMenu() {
        return null;
    }

    /**
     * Removes every message from the page; the log window's "Clear" calls it.
     */
    public abstract void clearAll();

    /**
     * Hands the message to logMsg on the event dispatch thread, after what is already queued
     * there (such as showing the page).
     */
    public void log(final Object msg, boolean select) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                logMsg(msg);
            }
        });
    }

    protected abstract void logMsg(Object msg);

    public Context getContext(MouseEvent event) {
        return new Context(event, this);
    }

    /**
     * Takes the page out of the log window.
     */
    public void close() {
        LogManager.getLogManager().removePage(this);
    }
}
