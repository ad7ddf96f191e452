package oracle.dbtools.raptor.proxy;

import java.util.Date;
import java.util.Properties;

import javax.swing.event.ChangeEvent;

import oracle.dbtools.util.GCReapHandler;

/**
 * Utility class for managing a weak-referencing proxy, 
 * along with its metadata.
 */
public class ProxyContext implements GCReapHandler {
    

    /** Count of top-level proxies. **/
    private static int topLevelChildren = 0;
    
    /** The constructor's stack trace, for debugging. **/
    private StackTraceElement[] stackTrace;

    /** Significant caller in the stack trace. **/
    private StackTraceElement significantCaller =  null;

    /** The super/creator context, else null for top-level proxies. **/
    private ProxyContext superContext;
    
    /** The time after the object is open **/
    private Long openTimestamp;

    /** The time after the call to close is made **/
    private Long closeTimestamp;
    
    /** The prefix name, e.g. resource name. */
    private String prefix;

    /** A path for distinguishing proxies in similarly-named sub trees. **/
    private String path;

    /** Child index, for constructing a hierarchical path. **/
    private int index;

    /** Child counter, to act as a base for child indexes. **/
    private int children;

    /** Delegate object of the proxy. **/
    private Object delegate;

    /** Flag for managing explicit call to DB resources' close() methods. **/
    private boolean explicitClose;

    /** Flag for calling cancel explicitly. **/
    private boolean explicitCancel;

    /** Flag for managing explicit call to DB resources' abort() methods. **/
    private boolean explicitAbort;

    /** Arguments with which the delegate is created */
    private Properties properties;

    /** The method by which the delegate/driver can be closed. */
    private AbstractProxy.DelegateCloser closer;

    /**
     * Locks the class because this counter is shared across all threads. Numbering starts at 1.
     */
    public static int newTopLevelChildIndex() {
        synchronized (ProxyContext.class) {
            return ++topLevelChildren;
        }
    }

    public ProxyContext(String prefix) {

        // Every context captures a full stack trace when it is created; it is only used to find
        // the significant caller.
        stackTrace  = Thread.currentThread().getStackTrace();

        superContext = null;
        // Placeholder path until initialize runs, e.g. prefix "c" gives "c?".
        path = prefix + "?";
        this.prefix = prefix;
        children = 0;
        index = 0; 
        delegate = null;
     
        explicitClose  = false;
        explicitCancel = false;
        explicitAbort  = false;

        // The open time is taken at construction, not at initialize.
        openTimestamp = new Date().getTime();
        closeTimestamp = null;
        properties = null;
        closer = null;
    }

    /**
     * Called once per owner from AbstractProxy.initialize. getSuperProxyContext initializes the
     * creator first, so a parent always has its path before a child builds on it.
     */
    protected void initialize(AbstractProxy owner, Properties properties) {
    
        // Properties.clone is a shallow copy, so later changes to the caller's object do not show
        // here. Null stays null.
        this.properties = properties!=null ? (Properties)properties.clone() : null;

        superContext = owner.getSuperProxyContext();

        index = (superContext != null) ? 
                superContext.newChildIndex() : newTopLevelChildIndex();

        // For example, the third child with prefix "s" under "c1" becomes "c1-s3"; the first
        // top-level context with prefix "c" becomes "c1".
        path  = (superContext != null) ? 
                superContext.getPath() + '-' + prefix + index : 
                prefix + index;

        delegate = owner.getDelegate();

        closer = owner.getDelegateCloser();
        
    }

    /**
     * Answer the super (creator) proxy context. If Null, this proxy 
     * context represents a proxy with no creator.
     * @return The creating proxy context
     */
    public ProxyContext getSuperContext() {
        
        return superContext;
        
    }

    public String getPrefix() {
        
        return prefix;
        
    }

    public int getIndex() {
        
        return index;
        
    }
    
    /**
     * Locks this context so concurrent child creation still gets distinct numbers starting at 1.
     */
    public int newChildIndex() {
        synchronized(this) {
            return ++children;
        }
    }
    
    public String getPath() {

        return path;
    }
    
    public Object getDelegate() {
        
        return delegate;
    }

    /**
     * Drops both references so this context no longer keeps the delegate reachable. getDelegate
     * then returns null.
     */
    public void releaseDelegate() {
        
        closer = null;    
        delegate = null;
    }
    
    public StackTraceElement[] getStackTrace() {

        return stackTrace;
    }
    

    public StackTraceElement getSignificantCaller() {

        if (significantCaller == null) {
            significantCaller = ProxyUtils.getSignificantCaller(stackTrace);
        }
        return significantCaller;
    }
    
    public boolean wasExplicitlyClosed() {
        
        return explicitClose;
        
    }
    
    /**
     * Only the first explicit close records a timestamp; later closes keep it.
     */
    public void explicitCloseCalled() {
        populateCloseTimestamp();
        explicitClose = true;
    }
    
    public boolean wasExplicitlyCancel() {
        
        return explicitCancel;
        
    }

    public void explicitCancelCalled() {
        
        explicitCancel = true;
        
    }

    
    public boolean wasExplicitlyAbort() {
        
        return explicitAbort;
        
    }

    public void explicitAbortCalled() {
        
        explicitAbort = true;
        
    }
        
    /**
     * Returns -1 until an explicit close is seen. For example, open at 1000 and close at 1600
     * gives 600.
     */
    public long getOpenDuration() {
        
        if ((closeTimestamp != null) && (openTimestamp != null)) {
            return closeTimestamp - openTimestamp;
        }
        
        return -1;
    }
        
    public long getOpenTimestamp() {
        
        return openTimestamp;
    }
        
    /**
     * Runs after the proxy has been reaped. The logger is told first, while the path is still set.
     * The delegate is closed only outside debug builds, and the references are released in either
     * case.
     */
    public void referentDequeued() {

        ProxyRegistry.getInstance().getProxyLogger().stateChanged(new ChangeEvent(this));

        if ((!ProxyRegistry.DEBUG_BUILD) && (closer != null)) {
        	closer.close(this, delegate);
        }   
        releaseDelegate();
    }
    
    /**
     * Walks up the creator chain; a context with no creator yields null.
     */
    public String getConnectionName() {
        ProxyContext sup = getSuperContext();
        return sup!=null ? sup.getConnectionName() : null;
    }
    
    public Properties getProperties(){
        return properties;
    }
    
    private void populateCloseTimestamp() {
        if(closeTimestamp == null) {
        	closeTimestamp = new Date().getTime();
        }
    }
    
}
