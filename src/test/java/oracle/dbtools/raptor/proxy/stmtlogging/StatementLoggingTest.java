/*
 * Checks the Statements page of the log window. Each statement execution through a proxied
 * connection becomes a StmtLogRecord that reaches StmtRowTableModel on the event dispatch thread,
 * newest row first. The page keeps no more rows than the IDE's line limit, filters with its search
 * field, clears on demand and can append each new row to a file. Tests run SQL through
 * TestSupport.connect, then call flushEdt before reading the model. The options from
 * Ide.getEnvironOptions, the page and its model are shared by all tests, so rows are read by
 * position from the newest, and changed options are restored in finally blocks.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

import static oracle.dbtools.raptor.proxy.TestSupport.connect;
import static oracle.dbtools.raptor.proxy.TestSupport.flushEdt;
import static oracle.dbtools.raptor.proxy.TestSupport.path;
import static oracle.dbtools.raptor.proxy.TestSupport.statementsModel;
import static oracle.dbtools.raptor.proxy.TestSupport.statementsPage;
import static oracle.dbtools.raptor.proxy.TestSupport.statementsTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.proxy.context.ProxyStmtContext;
import oracle.ide.Ide;
import oracle.ide.config.EnvironOptions;
import oracle.ide.controls.Toolbar;
import oracle.ide.net.URLFactory;
import oracle.javatools.ui.search.SearchField;

class StatementLoggingTest {

    @Test
    void executedStatementAppearsOnTheStatementsPage() throws Exception {
        // The connection name given here is what column 1 shows.
        try (Connection conn = connect("ConnName")) {
            PreparedStatement ps = conn.prepareStatement("select ? + ?");
            ps.setInt(1, 40);
            ps.setString(2, "2");
            ps.executeQuery();
        }
        // Records reach the page through invokeLater, so the queue is drained before the model is
        // read.
        flushEdt();

        StmtRowTableModel model = statementsModel();
        StmtLogRecord record = model.getRow(0);
        // Row 0 is the newest. Column 0 is its sequence number, column 3 its SQL and column 4 its
        // binds keyed by parameter index.
        assertTrue((Long) model.getValueAt(0, 0) > 0);
        assertEquals(record.getSeq(), model.getValueAt(0, 0));
        assertEquals("ConnName", model.getValueAt(0, 1));
        assertEquals("select ? + ?", model.getValueAt(0, 3));
        // The int bind is shown bare and the string bind quoted.
        assertEquals(Map.of(1, "40", 2, "\"2\""), model.getValueAt(0, 4));
    }

    @Test
    void everyExecutionIsRecordedInOrder() throws Exception {
        String conPath;
        try (Connection conn = connect("recording")) {
            conPath = path(conn);
            Statement st = conn.createStatement();
            st.execute("create table t(id int)");
            PreparedStatement ps = conn.prepareStatement("insert into t values(?)");
            ps.setInt(1, 7);
            ps.executeUpdate();
            // a new SQL text drops the binds; the failing execution is recorded too
            assertThrows(SQLException.class, () -> ps.execute("select 1"));
            assertThrows(SQLException.class, () -> st.executeQuery("select * from nosuch"));
            // Logging is switched off for this query only, and the static switch is set back in
            // finally so later tests still record.
            ProxyStmtContext.setLogging(false);
            try {
                st.executeQuery("select * from t");
            } finally {
                ProxyStmtContext.setLogging(true);
            }
        }
        flushEdt();

        StmtRowTableModel model = statementsModel();
        // Rows are newest first, and the query run with logging off is absent.
        StmtLogRecord failed = model.getRow(0);
        StmtLogRecord resql = model.getRow(1);
        StmtLogRecord insert = model.getRow(2);
        StmtLogRecord create = model.getRow(3);
        assertEquals("select * from nosuch", failed.getSql());
        // The failing plain statement was created first, so it is s1 and the prepared one is s2.
        assertEquals(conPath + "-s1", failed.getPath());
        assertEquals("select 1", resql.getSql());
        assertTrue(resql.getArgs().isEmpty());
        assertEquals(conPath + "-s2", insert.getPath());
        assertEquals("insert into t values(?)", insert.getSql());
        assertEquals(Map.of(1, "7"), insert.getArgs());
        assertEquals("recording", insert.getConnectionName());
        assertTrue(insert.getElapsed() >= 0);
        assertEquals("create table t(id int)", create.getSql());
        // Consecutive sequence numbers show that no record, not even one for the unlogged query,
        // came between them.
        assertEquals(List.of(create.getSeq() + 1, create.getSeq() + 2, create.getSeq() + 3),
                List.of(insert.getSeq(), resql.getSeq(), failed.getSeq()));
    }

    @Test
    void pageShowsNewestFirstWithinTheLineLimitAndFilters() throws Exception {
        EnvironOptions options = Ide.getEnvironOptions();
        try (Connection conn = connect("page")) {
            Statement st = conn.createStatement();
            // One row is shown before the limit drops, so lowering to 3 must then drop older rows
            // as the four new ones arrive.
            st.execute("values 1");
            flushEdt();
            options.setMaxLogLines(3);
            for (int i = 2; i <= 5; i++) {
                st.execute("values " + i);
            }
            flushEdt();
            StmtRowTableModel model = statementsModel();
            // Of five executions, only the newest three remain: values 5, 4 and 3.
            assertEquals(3, model.getRowCount());
            assertEquals("values 5", model.getRow(0).getSql());
            assertEquals("values 3", model.getRow(2).getSql());

            options.setMaxLogLines(2);
            // Lowering the limit trims the model at once, with no flush of the event queue.
            assertEquals(2, model.getRowCount());

            // The search field is the first component of the page's toolbar.
            SearchField search = (SearchField) ((Toolbar) statementsPage().getTopComponent()).getComponent(0);
            // Filtering changes the table view's row count while the model keeps both rows.
            SwingUtilities.invokeAndWait(() -> search.setText("values 4"));
            assertEquals(1, statementsTable().getRowCount());
            SwingUtilities.invokeAndWait(() -> search.setText(""));
            assertEquals(2, statementsTable().getRowCount());

            // Clearing runs on the event dispatch thread and empties the model itself.
            SwingUtilities.invokeAndWait(() -> statementsPage().clearAll());
            assertEquals(0, model.getRowCount());
        } finally {
            // 1000 is the default limit EnvironOptions reads when no property sets it.
            options.setMaxLogLines(1000);
        }
    }

    @Test
    void savedLogHasOneLinePerNewRow(@TempDir Path dir) throws Exception {
        EnvironOptions options = Ide.getEnvironOptions();
        try (Connection conn = connect("saved")) {
            Statement st = conn.createStatement();
            // This row is shown before saving is switched on, so it must not reach the file.
            st.execute("values 'before'");
            flushEdt();
            // The folder is set before saving is enabled, so the change listener already sees
            // where to write.
            options.setLogFilePrefix(URLFactory.newFileURL(dir.toString()));
            options.setSaveLogToFile(true);
            st.execute("values 1");
            PreparedStatement ps = conn.prepareStatement("values ?");
            ps.setInt(1, 2);
            ps.execute();
            flushEdt();
            // logged again: the row is refreshed, and no line is added
            StmtLogRecord last = statementsModel().getRow(0);
            int rows = statementsModel().getRowCount();
            // Publishing a shown record again refreshes its row: the row count stays the same and
            // row 0 is the same object.
            StmtLogPaneHandler.getInstance().publish(last);
            flushEdt();
            assertEquals(rows, statementsModel().getRowCount());
            assertSame(last, statementsModel().getRow(0));

            options.setSaveLogToFile(false);
            // Run after saving is off, so it shows on the page but not in the file.
            st.execute("values 'after'");
            flushEdt();

            File[] files = dir.toFile().listFiles();
            assertEquals(1, files.length);
            List<String> lines = Files.readAllLines(files[0].toPath());
            // Counting from the newest, row 2 is "values 1": "after" is row 0 and "values ?" is
            // row 1.
            StmtLogRecord first = statementsModel().getRow(2);
            // Each file line is tab-separated: sequence, connection name, elapsed time, SQL and
            // binds. The binds read null when there are none and "1=2" for one int bind.
            assertEquals(List.of(
                    first.getSeq() + "\tsaved\t" + first.getElapsed() + "\tvalues 1\tnull",
                    last.getSeq() + "\tsaved\t" + last.getElapsed() + "\tvalues ?\t1=2"), lines);
        } finally {
            // Saving is switched off again even when an assertion fails, so later tests write no
            // files.
            options.setSaveLogToFile(false);
        }
    }
}
