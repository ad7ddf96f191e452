package oracle.dbtools.raptor.example;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.RaptorJDBCProxyAddin;
import oracle.dbtools.raptor.utils.JDBCProxyUtil;
import oracle.ide.log.LogManager;

/**
 * Does the IDE's part: loads the add-in, logs the proxies' trace to the console, opens the
 * connection given as the first argument and runs each further argument as one statement, such
 * as "select * from t where id = ? | 7", whose values after each '|' are bound in order. It ends
 * once the log window is closed, or after the last statement where there is no display.
 */
public class IdeExample {

    public static void main(String[] args) throws Exception {
        new RaptorJDBCProxyAddin().initialize();

        Logger proxyLogger = Logger.getLogger("oracle.dbtools.raptor.proxy");
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.FINER);
        proxyLogger.addHandler(console);
        proxyLogger.setLevel(Level.FINER);
        proxyLogger.setUseParentHandlers(false);

        Properties properties = new Properties();
        properties.setProperty("ConnName", "example");
        Connection connection = JDBCProxyUtil.getInstance().proxyFor(DriverManager.getConnection(args[0]), properties);

        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split("\\|");
            try (PreparedStatement statement = connection.prepareStatement(parts[0].trim())) {
                for (int p = 1; p < parts.length; p++) {
                    statement.setString(p, parts[p].trim());
                }
                if (statement.execute()) {
                    printRows(statement.getResultSet());
                } else {
                    System.out.println(statement.getUpdateCount() + " row(s)");
                }
            } catch (SQLException e) {
                System.out.println(e.getMessage());
            }
        }

        if (GraphicsEnvironment.isHeadless()) {
            // lets the statements reach the page before the end
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> { });
        } else {
            while (!LogManager.getLogManager().getPages().isEmpty()) {
                Thread.sleep(200);
            }
        }
        connection.close();
    }

    private static void printRows(ResultSet rows) throws SQLException {
        try (rows) {
            int columns = rows.getMetaData().getColumnCount();
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                for (int c = 1; c <= columns; c++) {
                    line.append(c > 1 ? " | " : "").append(rows.getString(c));
                }
                System.out.println(line);
            }
        }
    }
}
