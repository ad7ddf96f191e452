/*
 * Read-only accessors for one logged statement: connection name, path, significant caller,
 * sequence number, SQL text, elapsed time and argument map.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

import java.util.Map;

public interface StmtLogRecord {
	
	
	public String getConnectionName();
	
	public String getPath();
	
	public String getSignificantCaller();
	
	public long getSeq();
	
	public String getSql();
	
	public long getElapsed();
	
	public Map<Object,String> getArgs();
}
