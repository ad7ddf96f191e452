/*
 * Stand-in for the IDE platform's shutdown hook interface, which can't be had here.
 */
package oracle.ide.cmd;

/**
 * Told when the IDE exits.
 */
public interface ShutdownHook {

    boolean canShutdown();

    void shutdown();
}
