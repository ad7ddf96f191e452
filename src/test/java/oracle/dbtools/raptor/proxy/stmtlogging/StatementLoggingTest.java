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
        try (Connection conn = connect("ConnName")) {
            PreparedStatement ps = conn.prepareStatement("select ? + ?");
            ps.setInt(1, 40);
            ps.setString(2, "2");
            ps.executeQuery();
        }
        flushEdt();

        StmtRowTableModel model = statementsModel();
        StmtLogRecord record = model.getRow(0);
        assertTrue((Long) model.getValueAt(0, 0) > 0);
        assertEquals(record.getSeq(), model.getValueAt(0, 0));
        assertEquals("ConnName", model.getValueAt(0, 1));
        assertEquals("select ? + ?", model.getValueAt(0, 3));
        assertEquals(Map.of(1, "40", 2, "\"2\""), model.getValueAt(0, 4));
    }
}
