/*
 * Stand-in for the IDE platform's environment options, which can't be had here.
 */
package oracle.ide.config;

import java.net.URL;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.ide.net.URLFactory;

/**
 * The IDE's log preferences. They are read at start from the system properties
 * ide.log.saveToFile (true or false), ide.log.dir (a folder), ide.log.maxLines and
 * ide.log.encoding; the setters tell the listeners, as the Preferences dialog would.
 */
public class EnvironOptions {

    private final EventListenerList listeners = new EventListenerList();

    private boolean saveLogToFile = Boolean.getBoolean("ide.log.saveToFile");

    private URL logFilePrefix = System.getProperty("ide.log.dir") != null
            ? URLFactory.newFileURL(System.getProperty("ide.log.dir")) : null;

    private int maxLogLines = Integer.getInteger("ide.log.maxLines", 1000);

    private final String encoding = System.getProperty("ide.log.encoding");

    public boolean isSaveLogToFile() {
        return saveLogToFile;
    }

    public void setSaveLogToFile(boolean saveLogToFile) {
        this.saveLogToFile = saveLogToFile;
        fireStateChanged();
    }

    /**
     * The folder of the log files, or null when none is set.
     */
    public URL getLogFilePrefix() {
        return logFilePrefix;
    }

    public void setLogFilePrefix(URL logFilePrefix) {
        this.logFilePrefix = logFilePrefix;
        fireStateChanged();
    }

    public int getMaxLogLines() {
        return maxLogLines;
    }

    public void setMaxLogLines(int maxLogLines) {
        this.maxLogLines = maxLogLines;
        fireStateChanged();
    }

    /**
     * The log files' encoding, or null for the platform's.
     */
    public String getEncoding() {
        return encoding;
    }

    public String getLineBreakSequence() {
        return System.lineSeparator();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    private void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }
}
