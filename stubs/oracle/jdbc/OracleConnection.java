/*
 * Stand-in for the JDBC driver's oracle.jdbc.OracleConnection interface, which can't
 * be had here; it is named in the add-in's @ProxyFor lists.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
    /** Commit options, named in the proxy's commit signatures. */
    enum CommitOption {
    }
}
