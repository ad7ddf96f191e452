package oracle.dbtools.raptor;

import oracle.dbtools.raptor.proxy.stmtlogging.StmtLogPaneHandler;
import oracle.dbtools.raptor.proxy.stmtlogging.StmtLoggingPage;
import oracle.dbtools.raptor.utils.JDBCProxyUtil;
import oracle.ide.Addin;

/**
 * IDE addin that wires the JDBC proxy support when the IDE initializes it.
 */
public class RaptorJDBCProxyAddin implements Addin {

    /**
     * Registers the JDBC proxy class loader and the statement logging page.
     **/
    public void initialize() {
        //This is the ClassLoader of the JDBCproxy code.
        JDBCProxyUtil.getInstance().setClassLoader(this.getClass().getClassLoader());

        // The page class, not an instance, is passed, so creating the statement logging page is
        // left to the handler.
        StmtLogPaneHandler.getInstance().setLogPageClass( StmtLoggingPage.class );

    }
}
