/*
 * Base for the JDBC proxies that gives each proxy a short log name and the shared before, after
 * and error steps that the typed hooks in subclasses call. The exception steps here rethrow the
 * original exception unchanged, and toString reports the wrapped object.
 */
package oracle.dbtools.raptor.proxy.driver;

import java.lang.reflect.Method;
import java.sql.SQLException;

import oracle.dbtools.raptor.proxy.AbstractProxy;
import oracle.dbtools.raptor.proxy.ProxyContext;

public abstract class RaptorProxyJDBCBase extends AbstractProxy {
    private static final String PROXY_CLASS_SUFFIX = "$$$Proxy";

    /**
     * Built in the constructor as the class name from the proxy suffix on, plus "@" and the hex
     * hash code; subclass constructors put a type tag in front.
     */
    protected String thisProxyNameInLog;

    protected RaptorProxyJDBCBase(ProxyContext proxyContext) {
        super(proxyContext);
        StringBuffer sb = new StringBuffer(this.getClass().getName());
        // Deletes everything before the first "$$$Proxy", so "x.Foo$$$Proxy" becomes "$$$Proxy";
        // the class name must contain the suffix, since indexOf gives -1 otherwise and delete(0,
        // -1) throws.
        sb.delete(0, sb.indexOf(PROXY_CLASS_SUFFIX));
        sb.append("@");
        sb.append(Integer.toHexString(this.hashCode()));
        thisProxyNameInLog = sb.toString();
    }

    @Override
    protected void preForAll(Method method, Object object, Object... args) {
        super.preForAll(method, object, args);
    }

    /**
     * For void methods: passes a null result to the shared post step.
     */
    protected void postForAll(Method method) {
        postForAll(method, null);
    }

    @Override
    protected Object postForAll(Method method, Object returnValue) {
        return super.postForAll(method, returnValue);
    }

    protected void onSQLExceptionVoidForAll(Method method, SQLException sqle) throws SQLException {
        onSQLExceptionForAll(method, sqle);
    }

    /**
     * Returns Object so typed hooks can cast a result if an override returns one instead of
     * throwing.
     */
    protected Object onSQLExceptionForAll(Method method, SQLException sqle) throws SQLException {
        throw sqle;
    }

    protected void onRuntimeExceptionVoidForAll(Method method, RuntimeException e) throws RuntimeException {
        onRuntimeExceptionForAll(method, e);
    }

    protected Object onRuntimeExceptionForAll(Method method, RuntimeException e) throws RuntimeException {
        throw e;
    }

    /**
     * Returns the text of the delegate rather than that of the proxy.
     */
    @Override
    public String toString() {
        return getDelegate().toString();
    }
}
