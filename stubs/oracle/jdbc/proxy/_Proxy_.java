/*
 * Stand-in for the JDBC driver's proxy facility, which can't be had here; written from the
 * add-in's use of it.
 */
package oracle.jdbc.proxy;

/**
 * Implemented by every generated proxy.
 */
public interface _Proxy_<T> {

    T _getDelegate_();
}
