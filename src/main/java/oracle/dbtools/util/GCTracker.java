package oracle.dbtools.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a handler once the object tracked with it has been garbage-collected. A daemon thread
 * drains the reference queue; the handler must not refer to the tracked object.
 */
public class GCTracker {

    private static final Logger LOGGER = Logger.getLogger(GCTracker.class.getName());

    private static final GCTracker INSTANCE = new GCTracker();

    private static class TrackedReference extends PhantomReference<Object> {
        private final GCReapHandler handler;

        TrackedReference(Object referent, GCReapHandler handler, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.handler = handler;
        }
    }

    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    /** Keeps the references themselves reachable until they are dequeued. */
    private final Set<TrackedReference> tracked = ConcurrentHashMap.newKeySet();

    private GCTracker() {
        Thread reaper = new Thread(this::reap, "GCTracker reaper");
        reaper.setDaemon(true);
        reaper.start();
    }

    public static GCTracker getInstance() {
        return INSTANCE;
    }

    public void track(Object referent, GCReapHandler handler) {
        tracked.add(new TrackedReference(referent, handler, queue));
    }

    private void reap() {
        try {
            while (true) {
                Reference<?> reference = queue.remove();
                TrackedReference trackedReference = (TrackedReference) reference;
                tracked.remove(trackedReference);
                try {
                    trackedReference.handler.referentDequeued();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, e.getMessage(), e);
                }
            }
        } catch (InterruptedException e) {
            // the thread ends when interrupted
        }
    }
}
