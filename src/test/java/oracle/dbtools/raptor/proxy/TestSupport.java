package oracle.dbtools.raptor.proxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.RaptorJDBCProxyAddin;
import oracle.dbtools.raptor.proxy.stmtlogging.StmtLoggingPage;
import oracle.dbtools.raptor.proxy.stmtlogging.StmtRowTableModel;
import oracle.dbtools.raptor.utils.JDBCProxyUtil;
import oracle.ide.log.AbstractLogPage;
import oracle.ide.log.LogManager;

/**
 * Does the IDE's part for the tests, and reaches what the add-in shows.
 */
public final class TestSupport {

    private static boolean started;

    private TestSupport() {
    }

    /** Loads the add-in once, as the IDE does. */
    private static synchronized void startAddin() {
        if (!started) {
            new RaptorJDBCProxyAddin().initialize();
            started = true;
        }
    }

    /** An H2 in-memory connection, wrapped as the IDE's connection code does once the add-in is loaded. */
    public static Connection connect(String name) throws SQLException {
        startAddin();
        Properties properties = new Properties();
        properties.setProperty(ProxyRegistry.CONNECTION_NAME_KEY, name);
        return JDBCProxyUtil.getInstance().proxyFor(DriverManager.getConnection("jdbc:h2:mem:" + name), properties);
    }

    public static String path(Object proxy) {
        return ((AbstractProxy) proxy).getProxyContext().getPath();
    }

    /** Waits until the records queued for the event dispatch thread, and what they queue, are shown. */
    public static void flushEdt() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public static StmtLoggingPage statementsPage() {
        for (AbstractLogPage page : LogManager.getLogManager().getPages()) {
            if (page instanceof StmtLoggingPage) {
                return (StmtLoggingPage) page;
            }
        }
        throw new AssertionError("no Statements page");
    }

    public static JTable statementsTable() {
        return (JTable) ((JScrollPane) statementsPage().getGUI()).getViewport().getView();
    }

    public static StmtRowTableModel statementsModel() {
        return (StmtRowTableModel) statementsTable().getModel();
    }

    /** The messages that the proxies log from now on, at FINER and above. */
    public static List<String> captureLog() {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = ProxyLogger.LOGGER;
        logger.setLevel(Level.FINER);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }
}
