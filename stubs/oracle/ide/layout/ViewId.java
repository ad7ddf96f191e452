/*
 * Stand-in for the IDE platform's ViewId, which can't be had here.
 */
package oracle.ide.layout;

/**
 * Identifies a view by its type and gives its title; the type is not used here.
 */
public class ViewId {

    private final String title;

    public ViewId(String type, String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
