/*
 * Checks that JDBCProxyUtil returns the connection unchanged before the add-in is initialized, and
 * a proxy wrapping that same connection afterwards.
 */
package oracle.dbtools.raptor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.proxy.AbstractProxy;
import oracle.dbtools.raptor.proxy.ProxyRegistry;
import oracle.dbtools.raptor.utils.JDBCProxyUtil;

class RaptorJDBCProxyAddinTest {

    @Test
    void connectionsAreWrappedOnceTheAddinIsInitialized() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("ConnName", "start");
        Connection raw = DriverManager.getConnection("jdbc:h2:mem:start");

        // This only holds if nothing earlier in the same JVM has initialized the add-in, because
        // JDBCProxyUtil is a singleton that keeps its class loader.
        Connection before = JDBCProxyUtil.getInstance().proxyFor(raw, properties);
        assertSame(raw, before);
        assertFalse(before instanceof AbstractProxy);

        new RaptorJDBCProxyAddin().initialize();
        Connection after = JDBCProxyUtil.getInstance().proxyFor(raw, properties);
        assertTrue(after instanceof AbstractProxy);
        // Unwrapping the proxy must give back the very same raw connection object.
        assertSame(raw, ProxyRegistry.unwrap(after));
        after.close();
    }
}
