/*
 * Stand-in for the JDBC driver's oracle.jdbc.internal.OracleConnection interface, which can't
 * be had here; it is named in the add-in's @ProxyFor lists.
 */
package oracle.jdbc.internal;

import java.sql.Connection;

public interface OracleConnection extends Connection {}
