/*
 * Stand-in for the IDE platform's log window manager, which can't be had here; plain Swing.
 */
package oracle.ide.log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import oracle.ide.controller.ContextMenu;

/**
 * The log window. It keeps the open pages and shows each new one in a window titled with its
 * view's title, the top component above the GUI. Without a display the page's components are
 * still built, but no window is shown. Closing a window closes its page.
 */
public class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    private final List<AbstractLogPage> pages = new CopyOnWriteArrayList<AbstractLogPage>();

    private final Map<AbstractLogPage, JFrame> windows = new ConcurrentHashMap<AbstractLogPage, JFrame>();

    private final ContextMenu contextMenu = new ContextMenu();

    private LogManager() {
    }

    public static LogManager getLogManager() {
        return INSTANCE;
    }

    /**
     * The open pages, oldest first.
     */
    public List<AbstractLogPage> getPages() {
        return pages;
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    /**
     * The window of the newest page, or null when none is shown.
     */
    public Frame getWindow() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            JFrame window = windows.get(pages.get(i));
            if (window != null) {
                return window;
            }
        }
        return null;
    }

    void addPage(final AbstractLogPage page) {
        pages.add(page);
        // Later, so the page is fully constructed when its components are asked for.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                show(page);
            }
        });
    }

    void removePage(AbstractLogPage page) {
        pages.remove(page);
        JFrame window = windows.remove(page);
        if (window != null) {
            window.dispose();
        }
    }

    private void show(final AbstractLogPage page) {
        Component top = page.getTopComponent();
        Component gui = page.getGUI();
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        JFrame window = new JFrame(page.getViewId().getTitle());
        if (top != null) {
            window.add(top, BorderLayout.NORTH);
        }
        window.add(gui, BorderLayout.CENTER);
        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (pages.contains(page)) {
                    page.close();
                }
            }
        });
        window.setSize(900, 400);
        windows.put(page, window);
        window.setVisible(true);
    }
}
