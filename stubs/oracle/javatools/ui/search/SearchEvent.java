/*
 * Stand-in for the IDE's UI toolkit search event, which can't be had here.
 */
package oracle.javatools.ui.search;

import java.util.EventObject;

public class SearchEvent extends EventObject {

    public SearchEvent(SearchField source) {
        super(source);
    }
}
