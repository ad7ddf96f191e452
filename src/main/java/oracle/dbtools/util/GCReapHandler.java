package oracle.dbtools.util;

/**
 * Told by GCTracker once the object it was registered for has been garbage-collected.
 */
public interface GCReapHandler {

    void referentDequeued();
}
