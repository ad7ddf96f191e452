/*
 * Intercepts statement calls through the proxy framework's annotations: each @Pre, @Post or
 * @OnError handler runs around the driver methods whose signatures it lists. For every execute
 * form, the pre handler records any SQL text passed and opens a tracked call. The post or error
 * handler closes that call and records the outcome, either the result or the throwable, with its
 * elapsed time in the statement's ProxyStmtContext. Bind setters, setNull and clearParameters
 * maintain the recorded binds in that same context, which every later execution reads. Each
 * handler also calls the matching ForAll hook of the base class, and the typed handlers return
 * whatever that hook hands back.
 */
package oracle.dbtools.raptor.proxy.driver.oracle;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.dbtools.raptor.proxy.MethodTracker;
import oracle.dbtools.raptor.proxy.context.ProxyStmtContext;
import oracle.dbtools.raptor.proxy.driver.RaptorProxyJDBCBase;
import oracle.dbtools.raptor.proxy.driver.StatementProxy;
import oracle.jdbc.proxy.annotation.GetCreator;
import oracle.jdbc.proxy.annotation.GetDelegate;
import oracle.jdbc.proxy.annotation.Methods;
import oracle.jdbc.proxy.annotation.OnError;
import oracle.jdbc.proxy.annotation.Post;
import oracle.jdbc.proxy.annotation.Pre;
import oracle.jdbc.proxy.annotation.ProxyFor;
import oracle.jdbc.proxy.annotation.SetDelegate;
import oracle.jdbc.proxy.annotation.Signature;

/**
 * Proxy for statements. Each execution is tracked like the connection's calls and published as a
 * statement record, with the SQL text that the connection hands over (StatementProxy) and the
 * binds recorded by the setters.
 */
@ProxyFor( {Statement.class, PreparedStatement.class, CallableStatement.class})
public abstract class RaptorProxyOJDBCStatement extends RaptorProxyJDBCBase implements StatementProxy {

    protected RaptorProxyOJDBCStatement(ProxyStmtContext proxyStmtContext) {
        // The prefix is put in front of whatever name the base constructor left in
        // thisProxyNameInLog, so it can only run after super returns.
        super(proxyStmtContext);
        // Yields names such as "STMT$$$Proxy@1b6d3586".
        thisProxyNameInLog = "STMT" + thisProxyNameInLog;
    }

    // Each proxy built this way gets its own context, so the SQL text, binds and executions of one
    // statement are not mixed with another's.
    protected RaptorProxyOJDBCStatement() {
        this(new ProxyStmtContext("s"));
    }

    // The cast holds because both constructors hand a ProxyStmtContext to the base class.
    protected ProxyStmtContext getProxyStmtContext() {
        return (ProxyStmtContext) getProxyContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recordSql(String sql) {
        // Also reached from preForExecute for every execute form whose first argument is SQL text,
        // so that text is in the context before the call opens; what a second call does to text
        // already held is up to ProxyStmtContext.
        getProxyStmtContext().recordSql(sql);
    }

    // The no-argument execute form records no text here and relies on text already recorded in the
    // context, as with a prepared statement.
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "execute", args = {}),
            @Signature(name = "execute", args = {String.class}),
            @Signature(name = "execute", args = {String.class, int.class}),
            @Signature(name = "execute", args = {String.class, int[].class}),
            @Signature(name = "execute", args = {String.class, String[].class})
        }
    )
    protected void preFor_execute(Method method, Object object, Object... args) {
        preForExecute(method, object, args);
    }

    @Post
    @Methods(
        signatures = {
            @Signature(name = "execute", args = {}),
            @Signature(name = "execute", args = {String.class}),
            @Signature(name = "execute", args = {String.class, int.class}),
            @Signature(name = "execute", args = {String.class, int[].class}),
            @Signature(name = "execute", args = {String.class, String[].class})
        }
    )
    protected boolean postFor_execute(Method method, boolean rt) {
        // The execution is recorded with the driver's own return value before postForAll runs, so
        // the record reflects what the driver returned even if postForAll hands back something
        // else.
        postForExecute(method, rt);
        // The caller receives whatever postForAll returns, unboxed to boolean; for execute, true
        // means the first result is a result set.
        return (Boolean)postForAll(method, rt);
    }

    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "execute", args = {}),
            @Signature(name = "execute", args = {String.class}),
            @Signature(name = "execute", args = {String.class, int.class}),
            @Signature(name = "execute", args = {String.class, int[].class}),
            @Signature(name = "execute", args = {String.class, String[].class})
        }
    )
    protected boolean onSQLException_execute(Method method, SQLException sqle) throws SQLException {
        // The failure is recorded first, then onSQLExceptionForAll decides the outcome; the method
        // either returns its value or throws.
        onErrorForExecute(method, sqle);
        return (Boolean)onSQLExceptionForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "execute", args = {}),
            @Signature(name = "execute", args = {String.class}),
            @Signature(name = "execute", args = {String.class, int.class}),
            @Signature(name = "execute", args = {String.class, int[].class}),
            @Signature(name = "execute", args = {String.class, String[].class})
        }
    )
    protected boolean onRuntimeException_execute(Method method, RuntimeException e) throws RuntimeException {
        // Same order as the SQLException case: the error is recorded, then the base hook settles
        // the outcome.
        onErrorForExecute(method, e);
        return (Boolean)onRuntimeExceptionForAll(method, e);
    }

    @Pre
    @Methods(
        signatures = {
            @Signature(name = "executeQuery", args = {}),
            @Signature(name = "executeQuery", args = {String.class})
        }
    )
    protected void preFor_executeQuery(Method method, Object object, Object... args) {
        // executeQuery goes through the same path as execute, so executeQuery(String) records its
        // text before the call opens.
        preForExecute(method, object, args);
    }

    @Post
    @Methods(
        signatures = {
            @Signature(name = "executeQuery", args = {}),
            @Signature(name = "executeQuery", args = {String.class})
        }
    )
    protected ResultSet postFor_executeQuery(Method method, ResultSet rt) {
        // The ResultSet is passed on as the result object for the execution record.
        postForExecute(method, rt);
        return (ResultSet)postForAll(method, rt);
    }

    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "executeQuery", args = {}),
            @Signature(name = "executeQuery", args = {String.class})
        }
    )
    protected ResultSet onSQLException_executeQuery(Method method, SQLException sqle) throws SQLException {
        onErrorForExecute(method, sqle);
        return (ResultSet)onSQLExceptionForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "executeQuery", args = {}),
            @Signature(name = "executeQuery", args = {String.class})
        }
    )
    protected ResultSet onRuntimeException_executeQuery(Method method, RuntimeException e) throws RuntimeException {
        onErrorForExecute(method, e);
        return (ResultSet)onRuntimeExceptionForAll(method, e);
    }

    // The update forms that take generated-key options (int, int[], String[]) still have the SQL
    // text as their first argument, so preForExecute records it as for the other forms.
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "executeUpdate", args = {}),
            @Signature(name = "executeUpdate", args = {String.class}),
            @Signature(name = "executeUpdate", args = {String.class, int.class}),
            @Signature(name = "executeUpdate", args = {String.class, int[].class}),
            @Signature(name = "executeUpdate", args = {String.class, String[].class})
        }
    )
    protected void preFor_executeUpdate(Method method, Object object, Object... args) {
        preForExecute(method, object, args);
    }

    @Post
    @Methods(
        signatures = {
            @Signature(name = "executeUpdate", args = {}),
            @Signature(name = "executeUpdate", args = {String.class}),
            @Signature(name = "executeUpdate", args = {String.class, int.class}),
            @Signature(name = "executeUpdate", args = {String.class, int[].class}),
            @Signature(name = "executeUpdate", args = {String.class, String[].class})
        }
    )
    protected int postFor_executeUpdate(Method method, int rt) {
        // The int count is boxed when passed as Object, so an update of 3 rows reaches
        // recordExecute as Integer 3.
        postForExecute(method, rt);
        return (Integer)postForAll(method, rt);
    }

    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "executeUpdate", args = {}),
            @Signature(name = "executeUpdate", args = {String.class}),
            @Signature(name = "executeUpdate", args = {String.class, int.class}),
            @Signature(name = "executeUpdate", args = {String.class, int[].class}),
            @Signature(name = "executeUpdate", args = {String.class, String[].class})
        }
    )
    protected int onSQLException_executeUpdate(Method method, SQLException sqle) throws SQLException {
        // The cast to Integer unboxes to the int that the caller receives.
        onErrorForExecute(method, sqle);
        return (Integer)onSQLExceptionForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "executeUpdate", args = {}),
            @Signature(name = "executeUpdate", args = {String.class}),
            @Signature(name = "executeUpdate", args = {String.class, int.class}),
            @Signature(name = "executeUpdate", args = {String.class, int[].class}),
            @Signature(name = "executeUpdate", args = {String.class, String[].class})
        }
    )
    protected int onRuntimeException_executeUpdate(Method method, RuntimeException e) throws RuntimeException {
        onErrorForExecute(method, e);
        return (Integer)onRuntimeExceptionForAll(method, e);
    }

    // Only the no-argument form exists, so preForExecute records no SQL text here, and the batch
    // is recorded against the text the context already holds.
    @Pre
    @Methods(signatures = {@Signature(name = "executeBatch", args = {})})
    protected void preFor_executeBatch(Method method, Object object, Object... args) {
        preForExecute(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "executeBatch", args = {})})
    protected int[] postFor_executeBatch(Method method, int[] rt) {
        // The whole array of per-entry counts, for example {1, 1, 0}, is recorded as a single
        // result object.
        postForExecute(method, rt);
        return (int[])postForAll(method, rt);
    }

    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "executeBatch", args = {})})
    protected int[] onSQLException_executeBatch(Method method, SQLException sqle) throws SQLException {
        onErrorForExecute(method, sqle);
        return (int[])onSQLExceptionForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "executeBatch", args = {})})
    protected int[] onRuntimeException_executeBatch(Method method, RuntimeException e) throws RuntimeException {
        onErrorForExecute(method, e);
        return (int[])onRuntimeExceptionForAll(method, e);
    }

    /**
     * The forms that take SQL text record it before the call is tracked.
     */
    private void preForExecute(Method method, Object object, Object... args) {
        // The length check covers the no-argument forms, and instanceof also fails for a null
        // first argument, so execute(null) records no text.
        preForAll(method, object, args);
        if (args.length > 0 && args[0] instanceof String) {
            recordSql((String)args[0]);
        }
        // This opens the call that methodReturned or methodException closes in postForExecute or
        // onErrorForExecute, and those calls supply the elapsed time.
        methodCalled(method, object, args);
    }

    private void postForExecute(Method method, Object rt) {
        // For execute the result arrives boxed as a Boolean, for executeQuery as the ResultSet,
        // for executeUpdate as an Integer and for executeBatch as an int array.
        MethodTracker.CallMetrics callMetrics = methodReturned(method, rt);
        getProxyStmtContext().recordExecute(rt, elapsed(callMetrics));
    }

    private void onErrorForExecute(Method method, Throwable t) {
        MethodTracker.CallMetrics callMetrics = methodException(method, t);
        // recordExecute receives the Throwable in place of a result, so the same record path
        // covers both success and failure.
        getProxyStmtContext().recordExecute(t, elapsed(callMetrics));
    }

    /**
     * The tracker yields no metrics for a return that does not match the open call.
     */
    private static long elapsed(MethodTracker.CallMetrics callMetrics) {
        // With null metrics the execution is still recorded, with 0 as its elapsed time, not
        // skipped.
        return callMetrics != null ? callMetrics.getElapsed() : 0;
    }

    /*
     * Binds, by index (PreparedStatement) or by parameter name (CallableStatement)
     */
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "setArray", args = {int.class, Array.class}),
            @Signature(name = "setAsciiStream", args = {int.class, InputStream.class, int.class}),
            @Signature(name = "setAsciiStream", args = {int.class, InputStream.class, long.class}),
            @Signature(name = "setAsciiStream", args = {int.class, InputStream.class}),
            @Signature(name = "setBigDecimal", args = {int.class, BigDecimal.class}),
            @Signature(name = "setBinaryStream", args = {int.class, InputStream.class, int.class}),
            @Signature(name = "setBinaryStream", args = {int.class, InputStream.class, long.class}),
            @Signature(name = "setBinaryStream", args = {int.class, InputStream.class}),
            @Signature(name = "setBlob", args = {int.class, Blob.class}),
            @Signature(name = "setBlob", args = {int.class, InputStream.class, long.class}),
            @Signature(name = "setBlob", args = {int.class, InputStream.class}),
            @Signature(name = "setBoolean", args = {int.class, boolean.class}),
            @Signature(name = "setByte", args = {int.class, byte.class}),
            @Signature(name = "setBytes", args = {int.class, byte[].class}),
            @Signature(name = "setCharacterStream", args = {int.class, Reader.class, int.class}),
            @Signature(name = "setCharacterStream", args = {int.class, Reader.class, long.class}),
            @Signature(name = "setCharacterStream", args = {int.class, Reader.class}),
            @Signature(name = "setClob", args = {int.class, Clob.class}),
            @Signature(name = "setClob", args = {int.class, Reader.class, long.class}),
            @Signature(name = "setClob", args = {int.class, Reader.class}),
            @Signature(name = "setDate", args = {int.class, Date.class, Calendar.class}),
            @Signature(name = "setDate", args = {int.class, Date.class}),
            @Signature(name = "setDouble", args = {int.class, double.class}),
            @Signature(name = "setFloat", args = {int.class, float.class}),
            @Signature(name = "setInt", args = {int.class, int.class}),
            @Signature(name = "setLong", args = {int.class, long.class}),
            @Signature(name = "setNCharacterStream", args = {int.class, Reader.class, long.class}),
            @Signature(name = "setNCharacterStream", args = {int.class, Reader.class}),
            @Signature(name = "setNClob", args = {int.class, NClob.class}),
            @Signature(name = "setNClob", args = {int.class, Reader.class, long.class}),
            @Signature(name = "setNClob", args = {int.class, Reader.class}),
            @Signature(name = "setNString", args = {int.class, String.class}),
            @Signature(name = "setObject", args = {int.class, Object.class, SQLType.class, int.class}),
            @Signature(name = "setObject", args = {int.class, Object.class, SQLType.class}),
            @Signature(name = "setObject", args = {int.class, Object.class, int.class, int.class}),
            @Signature(name = "setObject", args = {int.class, Object.class, int.class}),
            @Signature(name = "setObject", args = {int.class, Object.class}),
            @Signature(name = "setRef", args = {int.class, Ref.class}),
            @Signature(name = "setRowId", args = {int.class, RowId.class}),
            @Signature(name = "setSQLXML", args = {int.class, SQLXML.class}),
            @Signature(name = "setShort", args = {int.class, short.class}),
            @Signature(name = "setString", args = {int.class, String.class}),
            @Signature(name = "setTime", args = {int.class, Time.class, Calendar.class}),
            @Signature(name = "setTime", args = {int.class, Time.class}),
            @Signature(name = "setTimestamp", args = {int.class, Timestamp.class, Calendar.class}),
            @Signature(name = "setTimestamp", args = {int.class, Timestamp.class}),
            @Signature(name = "setURL", args = {int.class, URL.class}),
            @Signature(name = "setUnicodeStream", args = {int.class, InputStream.class, int.class}),
            @Signature(name = "setAsciiStream", args = {String.class, InputStream.class, int.class}),
            @Signature(name = "setAsciiStream", args = {String.class, InputStream.class, long.class}),
            @Signature(name = "setAsciiStream", args = {String.class, InputStream.class}),
            @Signature(name = "setBigDecimal", args = {String.class, BigDecimal.class}),
            @Signature(name = "setBinaryStream", args = {String.class, InputStream.class, int.class}),
            @Signature(name = "setBinaryStream", args = {String.class, InputStream.class, long.class}),
            @Signature(name = "setBinaryStream", args = {String.class, InputStream.class}),
            @Signature(name = "setBlob", args = {String.class, Blob.class}),
            @Signature(name = "setBlob", args = {String.class, InputStream.class, long.class}),
            @Signature(name = "setBlob", args = {String.class, InputStream.class}),
            @Signature(name = "setBoolean", args = {String.class, boolean.class}),
            @Signature(name = "setByte", args = {String.class, byte.class}),
            @Signature(name = "setBytes", args = {String.class, byte[].class}),
            @Signature(name = "setCharacterStream", args = {String.class, Reader.class, int.class}),
            @Signature(name = "setCharacterStream", args = {String.class, Reader.class, long.class}),
            @Signature(name = "setCharacterStream", args = {String.class, Reader.class}),
            @Signature(name = "setClob", args = {String.class, Clob.class}),
            @Signature(name = "setClob", args = {String.class, Reader.class, long.class}),
            @Signature(name = "setClob", args = {String.class, Reader.class}),
            @Signature(name = "setDate", args = {String.class, Date.class, Calendar.class}),
            @Signature(name = "setDate", args = {String.class, Date.class}),
            @Signature(name = "setDouble", args = {String.class, double.class}),
            @Signature(name = "setFloat", args = {String.class, float.class}),
            @Signature(name = "setInt", args = {String.class, int.class}),
            @Signature(name = "setLong", args = {String.class, long.class}),
            @Signature(name = "setNCharacterStream", args = {String.class, Reader.class, long.class}),
            @Signature(name = "setNCharacterStream", args = {String.class, Reader.class}),
            @Signature(name = "setNClob", args = {String.class, NClob.class}),
            @Signature(name = "setNClob", args = {String.class, Reader.class, long.class}),
            @Signature(name = "setNClob", args = {String.class, Reader.class}),
            @Signature(name = "setNString", args = {String.class, String.class}),
            @Signature(name = "setObject", args = {String.class, Object.class, SQLType.class, int.class}),
            @Signature(name = "setObject", args = {String.class, Object.class, SQLType.class}),
            @Signature(name = "setObject", args = {String.class, Object.class, int.class, int.class}),
            @Signature(name = "setObject", args = {String.class, Object.class, int.class}),
            @Signature(name = "setObject", args = {String.class, Object.class}),
            @Signature(name = "setRowId", args = {String.class, RowId.class}),
            @Signature(name = "setSQLXML", args = {String.class, SQLXML.class}),
            @Signature(name = "setShort", args = {String.class, short.class}),
            @Signature(name = "setString", args = {String.class, String.class}),
            @Signature(name = "setTime", args = {String.class, Time.class, Calendar.class}),
            @Signature(name = "setTime", args = {String.class, Time.class}),
            @Signature(name = "setTimestamp", args = {String.class, Timestamp.class, Calendar.class}),
            @Signature(name = "setTimestamp", args = {String.class, Timestamp.class}),
            @Signature(name = "setURL", args = {String.class, URL.class})
        }
    )
    protected void preFor_setBind(Method method, Object object, Object... args) {
        // Only the first two arguments are recorded; length, scale, SQLType, type code and
        // Calendar arguments of the longer forms are not passed on.
        preForAll(method, object, args);
        // args[0] is the boxed int index or the parameter name, and args[1] is the value, so
        // setString(1, "7") records the pair (1, "7").
        getProxyStmtContext().recordArg(args[0], args[1]);
    }

    @Pre
    @Methods(
        signatures = {
            @Signature(name = "setNull", args = {int.class, int.class, String.class}),
            @Signature(name = "setNull", args = {int.class, int.class}),
            @Signature(name = "setNull", args = {String.class, int.class, String.class}),
            @Signature(name = "setNull", args = {String.class, int.class})
        }
    )
    protected void preFor_setNull(Method method, Object object, Object... args) {
        // setNull's second argument is a java.sql.Types code, not a value, so it is not recorded;
        // setNull(2, Types.VARCHAR) records the pair (2, null).
        preForAll(method, object, args);
        getProxyStmtContext().recordArg(args[0], null);
    }

    @Pre
    @Methods(signatures = {@Signature(name = "clearParameters", args = {})})
    protected void preFor_clearParameters(Method method, Object object, Object... args) {
        // Unlike setNull, this replaces all recorded binds at once rather than one index.
        preForAll(method, object, args);
        // starts the binds afresh
        getProxyStmtContext().recordArgs(null);
    }

    /*
     * Close handling
     */
    @Pre
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void preFor_close(Method method, Object object, Object... args) {
        // close is not opened with methodCalled, so unlike cancel it produces no call metrics.
        preForAll(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void postFor_close(Method method) {
        // Marked as explicitly closed only on a normal return from close.
        getProxyContext().explicitCloseCalled();
        // close is void, so the no-result form of postForAll is used.
        postForAll(method);
    }

    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void onSQLException_close(Method method, SQLException sqle) throws SQLException {
        // A failing close never reaches postFor_close, so the failure is passed on without
        // recording an explicit close.
        onSQLExceptionVoidForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void onRuntimeException_close(Method method, RuntimeException e) throws RuntimeException {
        onRuntimeExceptionVoidForAll(method, e);
    }

    @Pre
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void preFor_cancel(Method method, Object object, Object... args) {
        // cancel is opened as a tracked call, unlike close, but it produces no execution record.
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void postFor_cancel(Method method) {
        // The metrics that methodReturned yields are not used here, since no recordExecute follows
        // for cancel.
        methodReturned(method);
        getProxyContext().explicitCancelCalled();
        postForAll(method);
    }

    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void onSQLException_cancel(Method method, SQLException sqle) throws SQLException {
        // The tracked call is closed with the exception, so a failed cancel does not mark an
        // explicit cancel on the context.
        methodException(method, sqle);
        onSQLExceptionVoidForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void onRuntimeException_cancel(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        onRuntimeExceptionVoidForAll(method, e);
    }

    // The annotations mark this as the getter for the wrapped statement; the concrete proxy class
    // supplies the body.
    @Override
    @GetDelegate
    protected abstract Object getDelegate();

    // Marked as the setter for the wrapped statement, also implemented by the concrete proxy
    // class.
    @Override
    @SetDelegate
    protected abstract void setDelegate(Object delegate);

    // Marked as the getter for the object that created this proxy.
    @Override
    @GetCreator
    protected abstract Object getCreator();
}
