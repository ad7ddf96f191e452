package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the IDE's connection code has its connections wrapped. The proxy code is reached through
 * the class loader that the add-in hands over when it initializes.
 */
public class JDBCProxyUtil {

    private static final Logger LOGGER = Logger.getLogger(JDBCProxyUtil.class.getName());

    private static final String PROXY_REGISTRY_CLASS = "oracle.dbtools.raptor.proxy.ProxyRegistry"; //$NON-NLS-1$

    private static final JDBCProxyUtil INSTANCE = new JDBCProxyUtil();

    private volatile ClassLoader classLoader;

    private JDBCProxyUtil() {
    }

    public static JDBCProxyUtil getInstance() {
        return INSTANCE;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Wraps the connection through ProxyRegistry.jdbcProxyFor. Before a class loader is set, or
     * when the proxy code cannot be reached, the connection comes back as it is.
     */
    public Connection proxyFor(Connection connection, Properties properties) {
        ClassLoader loader = classLoader;
        if (loader == null) {
            return connection;
        }
        try {
            Class<?> registry = Class.forName(PROXY_REGISTRY_CLASS, true, loader);
            return (Connection) registry.getMethod("jdbcProxyFor", Connection.class, Properties.class) //$NON-NLS-1$
                    .invoke(null, connection, properties);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return connection;
    }
}
