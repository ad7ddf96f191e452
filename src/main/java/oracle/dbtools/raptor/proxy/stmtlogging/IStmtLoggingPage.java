/*
 * Contract for a page that accepts statement log records for display, one call per record.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

public interface IStmtLoggingPage {
	public void log( StmtLogRecord logRecord);
}
