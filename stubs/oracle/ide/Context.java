/*
 * Stand-in for the IDE platform's Context, which can't be had here.
 */
package oracle.ide;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import oracle.ide.log.AbstractLogPage;

/**
 * What a context menu acts on: the mouse event, the page it happened on, and named properties.
 */
public class Context {

    private final MouseEvent event;
    private final AbstractLogPage page;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Context(MouseEvent event, AbstractLogPage page) {
        this.event = event;
        this.page = page;
    }

    public MouseEvent getEvent() {
        return event;
    }

    public AbstractLogPage getPage() {
        return page;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
