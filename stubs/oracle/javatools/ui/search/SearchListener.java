/*
 * Stand-in for the IDE's UI toolkit search listener, which can't be had here.
 */
package oracle.javatools.ui.search;

import java.util.EventListener;

public interface SearchListener extends EventListener {

    void searchPerformed(SearchEvent event);
}
