/*
 * Stand-in for the JDBC driver's oracle.jdbc.OracleResultSet interface, which can't
 * be had here; it is named in the add-in's @ProxyFor lists.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {}
