/*
 * Stand-in for the JDBC driver's oracle.jdbc.internal.OracleResultSet interface, which can't
 * be had here; it is named in the add-in's @ProxyFor lists.
 */
package oracle.jdbc.internal;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {}
