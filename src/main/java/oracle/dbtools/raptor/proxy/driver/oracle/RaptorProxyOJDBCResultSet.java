/*
 * Proxies an Oracle JDBC result set so that only its no-argument close is intercepted. A
 * successful close marks the context as explicitly closed, close failures are rethrown through the
 * base class, and a shared closer lets the base class close the wrapped result set itself. Unlike
 * the connection proxy, no calls are tracked here.
 */
package oracle.dbtools.raptor.proxy.driver.oracle;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.raptor.proxy.AbstractProxy;
import oracle.dbtools.raptor.proxy.ProxyContext;
import oracle.dbtools.raptor.proxy.driver.RaptorProxyJDBCBase;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.proxy.annotation.GetCreator;
import oracle.jdbc.proxy.annotation.GetDelegate;
import oracle.jdbc.proxy.annotation.Methods;
import oracle.jdbc.proxy.annotation.OnError;
import oracle.jdbc.proxy.annotation.Post;
import oracle.jdbc.proxy.annotation.Pre;
import oracle.jdbc.proxy.annotation.ProxyFor;
import oracle.jdbc.proxy.annotation.SetDelegate;
import oracle.jdbc.proxy.annotation.Signature;

@ProxyFor(
    {
        ResultSet.class,
        OracleResultSet.class,
        oracle.jdbc.internal.OracleResultSet.class
    }
)
public abstract class RaptorProxyOJDBCResultSet extends RaptorProxyJDBCBase {
    // Closes the delegate only if it is a ResultSet that is still open; an SQLException from
    // isClosed or close is dropped, so this closer never throws it.
    protected static class ResultSetCloser implements AbstractProxy.DelegateCloser {
        @Override
        public void close(ProxyContext pc, Object delegate) {
            if (delegate instanceof ResultSet) {
                ResultSet rs = (ResultSet)delegate;
                try {
                    if (!rs.isClosed()) {
                        rs.close();
                    }
                } catch (SQLException sqle) {}
            }
        }
    }

    // One stateless instance shared by every result set proxy.
    private static AbstractProxy.DelegateCloser closer = new ResultSetCloser();

    protected RaptorProxyOJDBCResultSet() {
        // Each proxy built this way gets its own new ProxyContext labelled "r".
        this(new ProxyContext("r"));
    }

    @Override
    protected AbstractProxy.DelegateCloser getDelegateCloser() {
        return closer;
    }

    protected RaptorProxyOJDBCResultSet(ProxyContext proxyContext) {
        super(proxyContext);
        // The "RSET" tag is added after the base constructor has built the log name.
        thisProxyNameInLog = "RSET" + thisProxyNameInLog;
    }

    @Pre
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void preFor_close(Method method, Object object, Object... args) {
        preForAll(method, object, args);
    }

    @Post
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void postFor_close(Method method) {
        // Reached only after close returned normally, so a failing close leaves the context
        // unmarked.
        getProxyContext().explicitCloseCalled();
        postForAll(method);
    }

    // Close errors are not recorded; the base class rethrows them unchanged.
    @OnError(SQLException.class)
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void onSQLException_close(Method method, SQLException sqle) throws SQLException {
        onSQLExceptionVoidForAll(method, sqle);
    }

    @OnError(RuntimeException.class)
    @Methods(signatures = {@Signature(name = "close", args = {})})
    protected void onRuntimeException_close(Method method, RuntimeException e) throws RuntimeException {
        onRuntimeExceptionVoidForAll(method, e);
    }

    // The @GetDelegate accessor for the wrapped result set; its body comes from the proxy
    // framework.
    @Override
    @GetDelegate
    protected abstract Object getDelegate();

    @Override
    @SetDelegate
    protected abstract void setDelegate(Object delegate);

    @Override
    @GetCreator
    protected abstract Object getCreator();
}
