/*
 * Checks the messages the proxies write to ProxyLogger.LOGGER, collected by
 * TestSupport.captureLog. They cover the single line logged when a connection is wrapped, and the
 * call and failure lines with their paths and elapsed times. They also cover the > and < lines
 * around nested calls, and the report for a result set proxy collected without being closed. Paths
 * build on the connection's path with -sN for statements and -rN for their result sets. Every
 * captureLog call adds another handler to the shared logger, so each test reads only the list it
 * got.
 */
package oracle.dbtools.raptor.proxy;

import static oracle.dbtools.raptor.proxy.TestSupport.captureLog;
import static oracle.dbtools.raptor.proxy.TestSupport.connect;
import static oracle.dbtools.raptor.proxy.TestSupport.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ProxyTracingTest {

    @Test
    void connectionIsWrappedOnceAndUnwrapped() throws Exception {
        List<String> log = captureLog();
        Properties properties = new Properties();
        properties.setProperty("ConnName", "wrapped");
        // A raw H2 connection is wrapped by ProxyRegistry directly instead of through
        // TestSupport.connect.
        Connection raw = DriverManager.getConnection("jdbc:h2:mem:wrapped");

        Connection proxy = ProxyRegistry.jdbcProxyFor(raw, properties);
        assertNotSame(raw, proxy);
        // Wrapping a proxy again returns the same proxy and logs nothing, which is why the log
        // holds exactly one line.
        assertSame(proxy, ProxyRegistry.jdbcProxyFor(proxy, properties));
        assertSame(raw, ProxyRegistry.unwrap(proxy));
        // The line gives the parent context's path, the delegate's class with the new proxy's
        // path, then "new connection" and the ConnName property.
        assertEquals(List.of("d?: org.h2.jdbc.JdbcConnection@" + path(proxy) + " = new connection wrapped"), log);
        proxy.close();
    }

    @Test
    void callsAreTracedWithTheirPaths() throws Exception {
        List<String> log = captureLog();
        // A zero minimum makes every call loggable however fast. The finally block puts back 1,
        // since the registry's logger is shared by all tests.
        ProxyRegistry.getInstance().getProxyLogger().setMinLoggedElapsed(0);
        String c;
        try (Connection conn = connect("traced")) {
            c = path(conn);
            Statement st = conn.createStatement();
            st.executeQuery("select 1").close();
            assertThrows(SQLException.class, () -> conn.prepareStatement("select * from nosuch"));
        } finally {
            ProxyRegistry.getInstance().getProxyLogger().setMinLoggedElapsed(1);
        }
        // Matches the elapsed-time suffix that call lines end with.
        String elapsed = " \\(\\d+ msec\\)";
        assertLogged(log, c + ": org.h2.jdbc.JdbcStatement@" + c + "-s1 = createStatement\\(\\)" + elapsed);
        assertLogged(log, c + "-s1: org.h2.jdbc.JdbcResultSet@" + c + "-s1-r1 = executeQuery\\(\"select 1\"\\)" + elapsed);
        // A failing call logs a "failed" line and a separate exception line. (?s) lets .* run
        // across a multi-line message.
        assertLogged(log, c + ": prepareStatement\\(\"select \\* from nosuch\"\\) failed" + elapsed);
        assertLogged(log, c + ": Exception: Table \"NOSUCH\" not found(?s).*");
    }

    @Test
    void nestedCallsLogInwardAndOutwardLines() throws Exception {
        List<String> log = captureLog();
        try (Connection conn = connect("nested")) {
            AbstractProxy proxy = (AbstractProxy) conn;
            // methodCalled and methodReturned are driven directly to model a rollback made while a
            // commit is still running.
            Method outer = Connection.class.getMethod("commit");
            Method inner = Connection.class.getMethod("rollback");
            proxy.methodCalled(outer, proxy, new Object[0]);
            proxy.methodCalled(inner, proxy, new Object[0]);
            // a return for the other method leaves the stack as it is
            assertNull(proxy.methodReturned(outer));
            proxy.methodReturned(inner);
            proxy.methodReturned(outer);
            String c = path(conn);
            // The first captured line is the wrapping line, hence subList(1, 4). The outer call
            // gets > and < lines around the inner call's single line, and the timing suffix is
            // stripped before comparing.
            assertEquals(List.of(c + ": > commit()", c + ": rollback()", c + ": < commit()"),
                    log.subList(1, 4).stream().map(line -> line.replaceAll(" \\(\\d+ msec\\)$", "")).toList());
        }
    }

    @Test
    void uncollectedProxiesAreReportedAndClosed() throws Exception {
        List<String> log = captureLog();
        try (Connection conn = connect("leaks")) {
            String[] paths = new String[2];
            ResultSet delegate = openResultSets(conn, paths);
            // At most 200 rounds of gc and a 20 ms sleep, about 4 seconds, wait for the
            // unreachable open result set's delegate to be closed.
            for (int i = 0; i < 200 && !delegate.isClosed(); i++) {
                System.gc();
                Thread.sleep(20);
            }
            assertTrue(delegate.isClosed());
            // Only the proxy that was never closed is reported; the one closed by hand is not.
            assertTrue(log.contains(paths[1] + ": not explicitly closed"));
            assertFalse(log.contains(paths[0] + ": not explicitly closed"));
        }
    }

    /** Leaves one closed and one open result set proxy unreachable; gives the open one's delegate. */
    private static ResultSet openResultSets(Connection conn, String[] paths) throws SQLException {
        // The proxies live only in this helper's locals, so they are unreachable once it returns.
        ResultSet closed = conn.createStatement().executeQuery("select 1");
        paths[0] = path(closed);
        closed.close();
        ResultSet open = conn.createStatement().executeQuery("select 2");
        paths[1] = path(open);
        // The delegate is returned instead of the proxy so the test can poll it without keeping
        // the proxy reachable.
        return ProxyRegistry.unwrap(open);
    }

    private static void assertLogged(List<String> log, String regex) {
        // On failure, the message lists the whole log next to the missing pattern.
        assertTrue(log.stream().anyMatch(line -> line.matches(regex)), regex + " not in " + log);
    }
}
