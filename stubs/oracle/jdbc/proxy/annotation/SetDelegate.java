/*
 * Stand-in for the JDBC driver's proxy facility, which can't be had here; written from the
 * add-in's use of it.
 */
package oracle.jdbc.proxy.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the abstract method that sets the delegate.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SetDelegate {}
