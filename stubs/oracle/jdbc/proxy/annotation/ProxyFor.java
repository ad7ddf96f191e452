/*
 * Stand-in for the JDBC driver's proxy facility, which can't be had here; written from the
 * add-in's use of it.
 */
package oracle.jdbc.proxy.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the interfaces for which the annotated abstract class is the proxy.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProxyFor {
    Class<?>[] value();
}
