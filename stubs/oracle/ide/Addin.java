/*
 * Stand-in for the IDE platform's add-in interface, which can't be had here.
 */
package oracle.ide;

/**
 * Implemented by add-ins; the IDE calls initialize when it loads one.
 */
public interface Addin {

    void initialize();
}
