/*
 * Stand-in for the IDE's UI toolkit search field, which can't be had here; a plain JTextField.
 */
package oracle.javatools.ui.search;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that tells its listeners each time its text changes.
 */
public class SearchField extends JTextField {

    private final List<SearchListener> listeners = new CopyOnWriteArrayList<SearchListener>();

    public SearchField() {
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireSearchPerformed();
            }

            public void removeUpdate(DocumentEvent e) {
                fireSearchPerformed();
            }

            public void changedUpdate(DocumentEvent e) {
                fireSearchPerformed();
            }
        });
    }

    public void addSearchListener(SearchListener listener) {
        listeners.add(listener);
    }

    private void fireSearchPerformed() {
        SearchEvent event = new SearchEvent(this);
        for (SearchListener listener : listeners) {
            listener.searchPerformed(event);
        }
    }
}
