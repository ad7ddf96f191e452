/*
 * Stand-in for the JDBC driver's proxy facility, which can't be had here; written from the
 * add-in's use of it.
 */
package oracle.jdbc.proxy.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Handler run when the delegate throws the given type, with (method, exception).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnError {
    Class<? extends Throwable> value();
}
