/*
 * Intercepts calls on an Oracle JDBC connection through the driver's proxy annotations. For each
 * listed overload of createStatement, prepareStatement, getStatementWithKey, prepareCall,
 * getCallWithKey, abort, cancel, commit and rollback, a pre hook records the call, a post hook
 * records the return and passes the result through the shared post step, and the error hooks
 * record the exception and rethrow it through the base class. After prepareStatement and
 * prepareCall, the SQL argument is copied into the returned statement when that object is a
 * StatementProxy. Close calls are not tracked; they only mark the context as explicitly closed,
 * and only after they succeed.
 */
package oracle.dbtools.raptor.proxy.driver.oracle;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.dbtools.raptor.proxy.MethodTracker;
import oracle.dbtools.raptor.proxy.context.ProxyConnContext;
import oracle.dbtools.raptor.proxy.driver.RaptorProxyJDBCBase;
import oracle.dbtools.raptor.proxy.driver.StatementProxy;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.proxy.annotation.GetCreator;
import oracle.jdbc.proxy.annotation.GetDelegate;
import oracle.jdbc.proxy.annotation.Methods;
import oracle.jdbc.proxy.annotation.OnError;
import oracle.jdbc.proxy.annotation.Post;
import oracle.jdbc.proxy.annotation.Pre;
import oracle.jdbc.proxy.annotation.ProxyFor;
import oracle.jdbc.proxy.annotation.SetDelegate;
import oracle.jdbc.proxy.annotation.Signature;

@ProxyFor( {Connection.class, OracleConnection.class, oracle.jdbc.internal.OracleConnection.class})
public abstract class RaptorProxyOJDBCConnection extends RaptorProxyJDBCBase {

    // Uses a connection-specific context, and adds the "CONN" tag after the base constructor has
    // built the log name, giving for example "CONN$$$Proxy@1a2b".
    protected RaptorProxyOJDBCConnection(ProxyConnContext proxyConnContext) {
        super(proxyConnContext);
        thisProxyNameInLog = "CONN" + thisProxyNameInLog;
    }

    protected RaptorProxyOJDBCConnection() {
        // Each proxy built this way gets its own new ProxyConnContext labelled "c".
        this(new ProxyConnContext("c"));
    }

    // Runs before the delegate's createStatement; as in every tracked pre hook here, the shared
    // pre step comes first and the call is then recorded with methodCalled.
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "createStatement", args = {}),
            @Signature(name = "createStatement", args = {int.class, int.class}),
            @Signature(name = "createStatement", args = {int.class, int.class, int.class})
        }
    )
    protected void preFor_createStatement(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    // Runs after a successful createStatement with the delegate's result; the return is recorded
    // first, and what postForAll gives back is cast to Statement and handed to the caller.
    @Post
    @Methods(
        signatures = {
            @Signature(name = "createStatement", args = {}),
            @Signature(name = "createStatement", args = {int.class, int.class}),
            @Signature(name = "createStatement", args = {int.class, int.class, int.class})
        }
    )
    protected Statement postFor_createStatement(Method method, Statement rt) {
        methodReturned(method, rt);
        return (Statement)postForAll(method, rt);
    }

    // The failure is recorded, then passed to onSQLExceptionForAll, which rethrows it in the base
    // class, so the cast and return only take effect if a subclass overrides that step to return a
    // value.
    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "createStatement", args = {}),
            @Signature(name = "createStatement", args = {int.class, int.class}),
            @Signature(name = "createStatement", args = {int.class, int.class, int.class})
        }
    )
    protected Statement onSQLException_createStatement(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        return (Statement)onSQLExceptionForAll(method, sqle);
    }

    // Same as the SQLException hook, for unchecked exceptions raised by createStatement.
    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "createStatement", args = {}),
            @Signature(name = "createStatement", args = {int.class, int.class}),
            @Signature(name = "createStatement", args = {int.class, int.class, int.class})
        }
    )
    protected Statement onRuntimeException_createStatement(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        return (Statement)onRuntimeExceptionForAll(method, e);
    }

    // Covers every listed prepareStatement overload; in each of them the SQL text is the first
    // argument, which recordSql relies on when it reads argument zero.
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "prepareStatement", args = {String.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int[].class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, String[].class})
        }
    )
    protected void preFor_prepareStatement(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    // Besides recording the return, hands the call metrics to recordSql so the SQL argument is
    // written into the statement the delegate returned, before postForAll is applied.
    @Post
    @Methods(
        signatures = {
            @Signature(name = "prepareStatement", args = {String.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int[].class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, String[].class})
        }
    )
    protected PreparedStatement postFor_prepareStatement(Method method, PreparedStatement rt) {
        // The metrics from methodReturned carry the call's arguments, which recordSql reads;
        // recordSql does nothing if they are null.
        MethodTracker.CallMetrics callMetrics = methodReturned(method, rt);
        recordSql(callMetrics, rt);
        return (PreparedStatement)postForAll(method, rt);
    }

    // Records the failed prepareStatement and rethrows through the base class; no SQL is recorded
    // because there is no statement.
    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "prepareStatement", args = {String.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int[].class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, String[].class})
        }
    )
    protected PreparedStatement onSQLException_prepareStatement(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        return (PreparedStatement)onSQLExceptionForAll(method, sqle);
    }

    // Unchecked exceptions from prepareStatement are recorded and rethrown the same way.
    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "prepareStatement", args = {String.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int[].class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, int.class, int.class, int.class}),
            @Signature(name = "prepareStatement", args = {String.class, String[].class})
        }
    )
    protected PreparedStatement onRuntimeException_prepareStatement(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        return (PreparedStatement)onRuntimeExceptionForAll(method, e);
    }

    // The statement comes from a key, not from SQL text, and the post hook does not call
    // recordSql, so no SQL is pushed into it by this class.
    @Pre
    @Methods(signatures = {@Signature(name = "getStatementWithKey", args = {String.class})})
    protected void preFor_getStatementWithKey(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "getStatementWithKey", args = {String.class})})
    protected PreparedStatement postFor_getStatementWithKey(Method method, PreparedStatement rt) {
        // Plain tracking only: the return is recorded and passed through postForAll unchanged in
        // type.
        methodReturned(method, rt);
        return (PreparedStatement)postForAll(method, rt);
    }

    // Records the failure and rethrows through the base class, as for prepareStatement.
    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "getStatementWithKey", args = {String.class})})
    protected PreparedStatement onSQLException_getStatementWithKey(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        return (PreparedStatement)onSQLExceptionForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "getStatementWithKey", args = {String.class})})
    protected PreparedStatement onRuntimeException_getStatementWithKey(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        return (PreparedStatement)onRuntimeExceptionForAll(method, e);
    }

    // Tracked like prepareStatement; every listed prepareCall overload also has the SQL string as
    // its first argument.
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "prepareCall", args = {String.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class, int.class})
        }
    )
    protected void preFor_prepareCall(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(
        signatures = {
            @Signature(name = "prepareCall", args = {String.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class, int.class})
        }
    )
    protected CallableStatement postFor_prepareCall(Method method, CallableStatement cs) {
        // recordSql copies the SQL string into the callable statement when it implements
        // StatementProxy.
        MethodTracker.CallMetrics callMetrics = methodReturned(method, cs);
        recordSql(callMetrics, cs);
        return (CallableStatement)postForAll(method, cs);
    }

    // Failed prepareCall calls are recorded, then rethrown by the base class.
    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "prepareCall", args = {String.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class, int.class})
        }
    )
    protected CallableStatement onSQLException_prepareCall(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        return (CallableStatement)onSQLExceptionForAll(method, sqle);
    }

    // Same handling for unchecked exceptions from prepareCall.
    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "prepareCall", args = {String.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class}),
            @Signature(name = "prepareCall", args = {String.class, int.class, int.class, int.class})
        }
    )
    protected CallableStatement onRuntimeException_prepareCall(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        return (CallableStatement)onRuntimeExceptionForAll(method, e);
    }

    // Tracked like getStatementWithKey: recordSql is not called, so a callable statement obtained
    // by key gets no SQL text here.
    @Pre
    @Methods(signatures = {@Signature(name = "getCallWithKey", args = {String.class})})
    protected void preFor_getCallWithKey(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "getCallWithKey", args = {String.class})})
    protected CallableStatement postFor_getCallWithKey(Method method, CallableStatement rt) {
        methodReturned(method, rt);
        return (CallableStatement)postForAll(method, rt);
    }

    // Error handling matches the other statement factories: record, then rethrow through the base
    // class.
    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "getCallWithKey", args = {String.class})})
    protected CallableStatement onSQLException_getCallWithKey(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        return (CallableStatement)onSQLExceptionForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "getCallWithKey", args = {String.class})})
    protected CallableStatement onRuntimeException_getCallWithKey(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        return (CallableStatement)onRuntimeExceptionForAll(method, e);
    }

    // abort returns nothing, so its post hook below uses the one-argument methodReturned and
    // postForAll forms.
    @Pre
    @Methods(signatures = {@Signature(name = "abort", args = {})})
    protected void preFor_abort(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "abort", args = {})})
    protected void postFor_abort(Method method) {
        methodReturned(method);
        // The one-argument overload passes a null result to the shared post step.
        postForAll(method);
    }

    // The void error hooks call onSQLExceptionVoidForAll, which drops the result of
    // onSQLExceptionForAll; in the base class that call rethrows the exception.
    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "abort", args = {})})
    protected void onSQLException_abort(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        onSQLExceptionVoidForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "abort", args = {})})
    protected void onRuntimeException_abort(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        onRuntimeExceptionVoidForAll(method, e);
    }

    /*
     * Close handling
     */
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "close", args = {}),
            @Signature(name = "close", args = {int.class}),
            @Signature(name = "close", args = {Properties.class})
        }
    )
    protected void preForClosure(Method method, Object object, Object... args) {
        // Close calls only get the shared pre step; none of the three close overloads is recorded
        // with methodCalled, methodReturned or methodException.
        preForAll(method, object, args);
    }

    @Post
    @Methods(
        signatures = {
            @Signature(name = "close", args = {}),
            @Signature(name = "close", args = {int.class}),
            @Signature(name = "close", args = {Properties.class})
        }
    )
    protected void postForClosure(Method method) {
        // Reached only when close returned normally; a close that fails goes to the error hooks
        // below and leaves the context unmarked.
        getProxyContext().explicitCloseCalled();
        postForAll(method);
    }

    // Close errors skip methodException, matching the untracked pre and post close hooks, and are
    // rethrown by the base class.
    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "close", args = {}),
            @Signature(name = "close", args = {int.class}),
            @Signature(name = "close", args = {Properties.class})
        }
    )
    protected void onSQLException_close(Method method, SQLException sqle) throws SQLException {
        onSQLExceptionVoidForAll(method, sqle);
    }

    // Unchecked exceptions from close are rethrown the same way, without being recorded.
    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "close", args = {}),
            @Signature(name = "close", args = {int.class}),
            @Signature(name = "close", args = {Properties.class})
        }
    )
    protected void onRuntimeException_close(Method method, RuntimeException e) throws RuntimeException {
        onRuntimeExceptionVoidForAll(method, e);
    }

    // cancel is tracked like abort, with the void forms of the post and error steps.
    @Pre
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void preFor_cancel(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void postFor_cancel(Method method) {
        // No result to record, so the one-argument methodReturned is used.
        methodReturned(method);
        postForAll(method);
    }

    // Records the failed cancel, then rethrows through the base class.
    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void onSQLException_cancel(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        onSQLExceptionVoidForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "cancel", args = {})})
    protected void onRuntimeException_cancel(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        onRuntimeExceptionVoidForAll(method, e);
    }

    // Both commit overloads, with and without a CommitOption, share these hooks.
    @Pre
    @Methods(
        signatures = {
            @Signature(name = "commit", args = {}),
            @Signature(name = "commit", args = {OracleConnection.CommitOption.class})
        }
    )
    protected void preFor_commit(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(
        signatures = {
            @Signature(name = "commit", args = {}),
            @Signature(name = "commit", args = {OracleConnection.CommitOption.class})
        }
    )
    protected void postFor_commit(Method method) {
        // Void method: the return is recorded without a value, and the shared post step gets null.
        methodReturned(method);
        postForAll(method);
    }

    // Records the failed commit, then rethrows through the base class.
    @OnError(SQLException.class)
    @Methods(
        signatures = {
            @Signature(name = "commit", args = {}),
            @Signature(name = "commit", args = {OracleConnection.CommitOption.class})
        }
    )
    protected void onSQLException_commit(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        onSQLExceptionVoidForAll(method, sqle);
    }

    // Unchecked exceptions from commit are recorded and rethrown the same way.
    @OnError(RuntimeException.class)
    @Methods(
        signatures = {
            @Signature(name = "commit", args = {}),
            @Signature(name = "commit", args = {OracleConnection.CommitOption.class})
        }
    )
    protected void onRuntimeException_commit(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        onRuntimeExceptionVoidForAll(method, e);
    }

    // Only the no-argument rollback is listed, so a rollback to a savepoint reaches none of these
    // hooks.
    @Pre
    @Methods(signatures = {@Signature(name = "rollback", args = {})})
    protected void preFor_rollback(Method method, Object object, Object... args) {
        preForAll(method, object, args);
        methodCalled(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "rollback", args = {})})
    protected void postFor_rollback(Method method) {
        methodReturned(method);
        postForAll(method);
    }

    // Records the failed rollback, then rethrows through the base class.
    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "rollback", args = {})})
    protected void onSQLException_rollback(Method method, SQLException sqle) throws SQLException {
        methodException(method, sqle);
        onSQLExceptionVoidForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "rollback", args = {})})
    protected void onRuntimeException_rollback(Method method, RuntimeException e) throws RuntimeException {
        methodException(method, e);
        onRuntimeExceptionVoidForAll(method, e);
    }

    // The @GetDelegate accessor for the wrapped connection; its body comes from the proxy
    // framework, and the base class toString prints what it returns.
    @Override
    @GetDelegate
    protected abstract Object getDelegate();

    // The @SetDelegate method through which the proxy framework installs the wrapped object.
    @Override
    @SetDelegate
    protected abstract void setDelegate(Object delegate);

    // The @GetCreator accessor; its body is supplied by the proxy framework.
    @Override
    @GetCreator
    protected abstract Object getCreator();

    /**
     * Inject SQL text from the CallMetrics object into the returned proxy object (implements StatementProxy).
     *
     * @param cm The method call metric that contains the SQL text.
     * @param rt The proxy object that will receive the SQL text.
     */
    public void recordSql(MethodTracker.CallMetrics cm, Object rt) {
        // Does nothing unless the returned object implements StatementProxy and metrics are
        // present; argument zero is cast to String, so it must be the SQL text, as it is for every
        // prepareStatement and prepareCall overload listed above.
        if ((rt instanceof StatementProxy)) {
            if (cm != null) {
                StatementProxy statementProxy = (StatementProxy)rt;
                // If the metrics hold the arguments in call order, prepareStatement("SELECT 1",
                // 1004, 1007) gives args ["SELECT 1", 1004, 1007] and "SELECT 1" is recorded.
                statementProxy.recordSql((String)cm.getArgs()[0]);
            }
        }
    }

}
