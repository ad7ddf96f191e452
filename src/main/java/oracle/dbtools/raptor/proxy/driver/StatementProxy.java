package oracle.dbtools.raptor.proxy.driver;

/**
 * API for the proxy that implements <code>Statement</code>. Lets the SQL text of the statement be recorded on the
 * proxy.
 */
public interface StatementProxy {

    /**
     * Receives the first argument of prepareStatement or prepareCall.
     */
    void recordSql(String sql);
}
