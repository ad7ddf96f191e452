/*
 * Base for proxies that wrap a delegate object and pair each one with a ProxyContext that is
 * filled in lazily on first use. Delegated calls are timed through the per-thread MethodTracker.
 * Subclasses supply the delegate, the creator and optionally a closer. initialize hands this proxy
 * to the context, which reads those values back and asks the creator proxy for its own context to
 * build a hierarchical path. methodCalled must come before the matching methodReturned or
 * methodException on the same thread, because the tracker pairs them on a stack.
 */
package oracle.dbtools.raptor.proxy;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;

import oracle.dbtools.raptor.proxy.MethodTracker.CallMetrics;
import oracle.dbtools.util.GCTracker;

public abstract class AbstractProxy {

  private ProxyContext proxyContext = null;
  private volatile boolean initialized = false;
  
  public static interface DelegateCloser {
    void close(ProxyContext proxyContext, Object delegate);
  }

  public AbstractProxy(ProxyContext proxyContext) {
    this.proxyContext = proxyContext;
  }

  /**
   * Double-checked locking on the volatile flag means the context is initialized at most once,
   * even under concurrent first calls. The flag is set in finally, so a failing
   * proxyContext.initialize is not retried, and its exception skips the GC tracking step.
   */
  protected void initialize(Properties properties) {
    if(!initialized) { 
      synchronized (this) {
        if(!initialized) { 
          try { 
            proxyContext.initialize(this, properties);
          } finally {
            initialized = true;
          } 
          // GC monitoring for leaks
          GCTracker.getInstance().track(this, proxyContext );
        }
      }
    }
    
  }

  protected void initialize() {
    initialize(null);
  }
    
  protected CallMetrics methodCalled(Method method, Object delegate, Object[] args) {

    CallMetrics callMetrics = MethodTracker.getInstance().methodCalled(method, delegate, args);
    // Only the start time is stamped here; the end time is taken separately and passed to the
    // tracker when the call completes.
    callMetrics.setStartTime(new Date().getTime());
    return callMetrics;
  }

  protected CallMetrics methodReturned(Method method) {
    return methodCompleted(method, new Date().getTime(), null, null);
  }
  
  protected CallMetrics methodReturned(Method method, Object retval) {
    return methodCompleted(method, new Date().getTime(), retval, null);
  }
  
  protected CallMetrics methodException(Method method, Throwable ex) {
    return methodCompleted(method, new Date().getTime(), null, ex);
  }

  /**
   * The tracker pops its top entry only if it belongs to this method; otherwise it returns null
   * and leaves the stack unchanged.
   */
  private CallMetrics methodCompleted(Method method, long endTime, Object retval, Throwable ex) {

    return MethodTracker.getInstance().methodReturned(method, retval, ex, endTime);
  }

  protected void preForAll(final Method calledMethod, final Object delegate, final Object ... args) {

  }

  protected Object postForAll(Method calledMethod, Object retval) {
    return retval;
  }

  /**
   * Runs lazy initialization with null properties if it has not happened yet, so callers get the
   * context after its path and delegate are filled in.
   */
  protected ProxyContext getProxyContext() {
    initialize();
    return proxyContext;
  }

  /**
   * Asking the creator for its context also initializes the creator. A null result, when the
   * creator is not a proxy, makes this a top-level proxy with a top-level index.
   */
  protected ProxyContext getSuperProxyContext() {
    
    Object creator = getCreator();
    
    if (creator instanceof AbstractProxy) {
      AbstractProxy creatorProxy = (AbstractProxy) creator;
      return creatorProxy.getProxyContext();
    } else {
      return null;
    }
  }
    
  protected void finalize() throws Throwable {

    super.finalize();
  }

  protected abstract Object getDelegate();

  protected abstract void setDelegate(Object delegate);

  protected abstract Object getCreator();
  
  protected DelegateCloser getDelegateCloser() {
    return null;
  }
}
