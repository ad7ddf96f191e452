/*
 * Builds one log record per statement execution and hands it to the statement log pane. recordSql,
 * recordArg and recordArgs fill a per-context template with the SQL, the calling frame and the
 * bind values. Each recordExecute copies that template under a new sequence number, adds the
 * result or exception and the elapsed time, then publishes the copy. SQL and binds therefore have
 * to be recorded before execution to appear, and binds carry over between executions until
 * recordSql clears them. The sequence counter is shared by all instances and guarded by a class
 * lock; the template is not locked.
 */
package oracle.dbtools.raptor.proxy.context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import oracle.dbtools.raptor.proxy.ProxyContext;
import oracle.dbtools.raptor.proxy.ProxyUtils;
import oracle.dbtools.raptor.proxy.stmtlogging.StmtLogPaneHandler;
import oracle.dbtools.raptor.proxy.stmtlogging.StmtLogRecord;

public class ProxyStmtContext extends ProxyContext
{
   private static Long lastSeq = Long.valueOf(0);
   /**
    * The first number issued is 1, and numbers increase by one across every statement context.
    */
   private static long nextSeq() {
      long nextSeq = 0;
      // lastSeq is reassigned on each increment, so lock on the class instead
      synchronized (ProxyStmtContext.class) {
         nextSeq = ++lastSeq;
      }
      return nextSeq;  
   }
   
   /**
    * Acts either as a template with seq 0 or as a numbered record handed to the log pane.
    */
   private static class StatementDetails implements StmtLogRecord
   {
      private long seq;
      private String connName;
      private String caller;
      private String path;
      private String sql;
      private Map<Object,String> parameters;
      private String result;
      private String message;
      private long elapsed;
      public long getSeq() {return seq;}
      public String getConnectionName() {return connName;}
      public String getPath() {return path;}
      
      public void setSignificantCaller(String sig) { caller = sig; }
      public String getSignificantCaller() {return caller;}
      protected void setSql(String sql) {this.sql = sql;}
      public String getSql() {return sql;}
      protected void setArgs(Map<Object,String> params) {
         // A null map gives a fresh empty map, which is how recordSql clears earlier binds. A
         // non-null map is stored as given.
         parameters= params == null ? newArgMap() : params;
      }
      protected void setArg(Object idx, String value)          
      {
         // Binding the same index twice keeps only the last value.
         parameters.put(idx, value);                            
      }
      
      public Map<Object,String> getArgs() {return parameters;}
      protected void setResult(String rslt) {result=rslt;}
      /** If null, statement executed without throwing an exception */
      protected void setExceptionMessage(String msg) {message=msg;}
      public void setElapsed(long elapsed) {this.elapsed = elapsed;}
      public long getElapsed() {return elapsed;}
      
      // Usage is new StatementDetails(name,path) to create a template
      private StatementDetails(String connName, String path)
      {
         this.seq = 0;
         this.connName = connName;
         this.path = path;
         caller = null;
         sql = null;
         parameters = newArgMap();
         result = null;
         message = null;
         elapsed = 0;
      }
      
      // Usage is stmtDet=new StatementDetails(seq,template)
      private StatementDetails(long seq, StatementDetails template) 
      {
         // Copies the arguments into a new map, so binds recorded on the template afterwards do
         // not change records already published.
         this.seq = seq;
         this.connName = template.connName;
         this.path = template.path;
         caller = template.caller;
         sql = template.sql;
         parameters = newArgMap(template.parameters);
         // result and message will be overwritten directly; pre-initialize
         result = null;
         message = null;
         elapsed = 0;
      }

      /**
       * toString renders entries through formatArgMap; keys 1 and 2 bound to "a" and 5 print as
       * 1="a", 2=5.
       */
      private HashMap newArgMap()
      {
         return new HashMap<Object, String>() {
            @Override
            public String toString() {
               return ProxyUtils.formatArgMap(this);
            }
         };
      }
      private HashMap newArgMap(Map<Object, String> template)
      {
         return  new HashMap<Object, String>(template) {
            @Override
            public String toString() {
               return ProxyUtils.formatArgMap(this);
            }
         };
      }
   }

   /**
    * Whether statement records are published to the statement log pane.
    */
   protected static boolean logging = true;

   /**
    * Affects every context. Records are still built; only handing them to the pane is skipped.
    */
   public static void setLogging(boolean b) {
      logging = b;
   }

   public ProxyStmtContext(String prefix)
   {
      super(prefix);
   }

   /*
    * Grab (or create) a skeleton statement detail and stash it in the current context
    * for later use.
    */
   private StatementDetails getCurrentDetails() {
      // let exceptions thrown by getConnectionName() pass
      if (currentDetails == null) 
         currentDetails = new StatementDetails(getConnectionName(), getPath());
      // Created once per context on first use, so the connection name and path are captured then
      // and not refreshed.
      return currentDetails;
   }
   
   protected StatementDetails currentDetails = null;

   private void publish(StatementDetails stmtDet) {

      // calculate the caller only if not previously set
      if (stmtDet.getSignificantCaller() == null) {
         // Normally recordSql has already set the caller; this fallback covers executions with no
         // recorded SQL.
         StackTraceElement caller = getSignificantCaller();
         stmtDet.setSignificantCaller(caller != null ? caller.toString() : null);
      }

      if (logging) {
         StmtLogPaneHandler.getInstance().publish(stmtDet);
      }
   }


   public void recordExecute(Object result, long elapsedTime)
   {
      // Copy first, then fill in, so the template keeps no result or timing from this execution. A
      // result such as the Integer 3 is stored as "3".
      StatementDetails stmtDet = new StatementDetails(nextSeq(), getCurrentDetails());
      recordResult(stmtDet, result);
      recordElapsed(stmtDet, elapsedTime);
      publish(stmtDet);
   }
   
   public void recordExecute(Throwable t, long elapsedTime)
   {
         StatementDetails stmtDet = new StatementDetails(nextSeq(), getCurrentDetails());
         // Uses t.toString(), giving the exception class and message, while the result stays null.
         recordException(stmtDet, t);
         recordElapsed(stmtDet, elapsedTime);
         publish(stmtDet);
   }


   public void recordSql(String sql) {
      // Capturing the caller here makes records point at the code that supplied the SQL, not at
      // the code that later called execute.
      StackTraceElement caller = getSignificantCaller();
      getCurrentDetails().setSignificantCaller(caller != null ? caller.toString() : null);
      
      // Binds from the previous statement must not carry over to new SQL.
      getCurrentDetails().setArgs(null);    // discard remembered args
      getCurrentDetails().setSql(sql);
   }
   
   public void recordArg(Object idx, Object param) {
      // A null value is stored as null under its index, keeping the key.
      getCurrentDetails().setArg(idx, param != null ? formatArg(param) : null);
   }

   public void recordArgs(Map<Object, Object> args) {
      // Replaces the whole bind map. Values are formatted and keys are kept as they are.
      Map<Object, String> mostlyCopy = new HashMap<Object, String>();
      if (args != null) {
          Iterator<Entry<Object, Object>> it = args.entrySet().iterator();
          while (it.hasNext()) {
              Entry<Object, Object> entry = it.next();
              Object key = entry.getKey();
              Object value = entry.getValue();
              mostlyCopy.put(key, (value != null) ? formatArg(value) : null);
          }
      }
      getCurrentDetails().setArgs(mostlyCopy);
   }

   protected void recordElapsed(StatementDetails stmtDet, long elapsedTime) 
   {
      stmtDet.setElapsed(elapsedTime);
   }

   protected void recordResult(StatementDetails stmtDet, Object result)
   {
      stmtDet.setResult((result != null ? formatArg(result) : null));
   }

   /**
    * Records the error class and message (if any).
    */
   protected void recordException(StatementDetails stmtDet, Throwable t) {
      stmtDet.setExceptionMessage((t != null ? t.toString() : null));
   }

   /**
    * All value formatting in this class goes through this method, so a subclass can change it in
    * one place.
    */
   protected String formatArg(Object object)
   {
      return ProxyUtils.formatArg(object);
   }

}
