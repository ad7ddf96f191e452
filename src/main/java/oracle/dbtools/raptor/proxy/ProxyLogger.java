/*
 * Receives change events from MethodTracker and ProxyContext and writes them to a
 * java.util.logging logger. A CallMetrics event in CALLED state logs an inward line, which only
 * happens once the call has turned non-atomic because a nested call started. On RETURNED it logs
 * the completed call with its result or failure and elapsed time, then a summary for calls made on
 * the Event Dispatch Thread. A ProxyContext event reports a reclaimed proxy that was never
 * explicitly closed. Lines are qualified with the proxy's path and, in debug builds, tagged with
 * the significant caller.
 */
package oracle.dbtools.raptor.proxy;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.dbtools.raptor.proxy.MethodTracker.CallMetrics;

/**
 * ChangeListener for logging events of tracked methods.
 */
public class ProxyLogger implements ChangeListener {

    protected static final Logger LOGGER = Logger.getLogger(ProxyLogger.class.getName());

    /**
     * Used for connection and cleanup lines, and is the default level each CallMetrics carries.
     */
    protected static final Level DEFAULT_LOG_LEVEL = Level.FINER;
    
    /**
     * With this default, calls taking at least 1 msec get the elapsed-time suffix.
     */
    protected static final long MIN_LOGGED_ELAPSE = 1;

    /** Minimum elapsed time (msec) for appending the elapsed time to a logged call. */
    protected long minElapsed;

    /** Flag to control output of "intermediate" logging. **/
    protected boolean logging;

    /**
     * ChangeListener notification
     * @param e change event
     */
    public void stateChanged(ChangeEvent e) {

        Object source = e.getSource();

        if (source instanceof CallMetrics) {
            CallMetrics cm = (CallMetrics) source;
            switch (cm.getState()) {
            // Reached both from setState(CALLED) and from setAtomic(false) on an entry still in
            // CALLED state; only the second case passes logPreForAll's atomic check.
            case CALLED: 
                logPreForAll(cm);
                break;
            // The completed call is logged first, then the summary; the missing break falls into
            // default, which only breaks.
            case RETURNED: 
                logPostForAll(cm);
                logSummaryForAll(cm);
            default: 
                break;
            }
        } else if (source instanceof ProxyContext) {
            logProxyCleanup((ProxyContext) source);
        } 
    }

    public ProxyLogger() {

        super();

        minElapsed  = MIN_LOGGED_ELAPSE;
        logging     = true;

    }

    public void setMinLoggedElapsed(long minLoggedElapsed) {
        
        this.minElapsed = minLoggedElapsed;
        
    }

    public long getMinLoggedElapsed() {
        
        return this.minElapsed;
        
    }

    public void setLogging(boolean logging) {
        
        this.logging = logging;
        
    }

    public boolean getLogging() {
        
        return this.logging;
        
    }

    /**
     * All output goes through here, so clearing the logging flag silences everything, including
     * exception reports.
     */
    protected final void log(Level level, String message) {
        
        if (logging) {
            LOGGER.log(level, message);
        }
        
    }
    
    protected void logException(Throwable e) {

        logException(Level.SEVERE, e);
        
    }
    
    protected void logException(Level level, Throwable e) {

        log(level, Messages.formatExceptionMsg(e.getLocalizedMessage()));
        
    }

    /**
     * Log a new connection message, given connProperties with a connection
     * name and a connection that is a proxy.
     * @param conn The new connection
     * @param connProperties The proxies parameters
     */
    protected void logConnectionWrap(Connection conn, Properties connProperties) {
        if (conn instanceof AbstractProxy && connProperties != null) {
                        
            String connName = connProperties.getProperty(ProxyRegistry.CONNECTION_NAME_KEY);
            if (connName != null) {
                // This line is qualified with a fixed path string rather than a path taken from
                // the proxy's context.
                String path = "d?";
                String msg = Messages.formatReturningCall(ProxyUtils.formatArg(conn), Messages.formatNewConnection(connName));
                log(DEFAULT_LOG_LEVEL, Messages.formatQualifiedMsg(path, msg));
            }
        }
}

    private void logPreForAll(CallMetrics cm) {

        if (cm.getAtomic()==false) {
            Method method = cm.getMethod();
            Object receiver = cm.getReceiver();

            if ((method != null) && (receiver instanceof AbstractProxy)) {

                Object[] args = cm.getArgs();
                Level level = cm.getLogLevel();
                AbstractProxy proxy = (AbstractProxy) receiver;

                String msg = Messages.formatInwardCall(ProxyUtils.formatMethodCall(method, args, false));
                msg = tagWithCaller(cm, msg);
                try {
                    // getProxyContext may run lazy initialization. Any exception here is logged
                    // instead of propagating back into the tracker's notification loop.
                    log(level, Messages.formatQualifiedMsg(proxy.getProxyContext().getPath(), msg));
                } catch (Exception e) {
                    logException(e);
                }
            }
        }
    }

    private void logPostForAll(CallMetrics cm) {

        Method method = cm.getMethod();
        Object receiver = cm.getReceiver();

        if ((method != null) && (receiver instanceof AbstractProxy)) {

            Object[] args = cm.getArgs();
            Object retval = cm.getResult();
            Level level = cm.getLogLevel();
            Throwable ex = cm.getException();
            boolean isAtomic = cm.getAtomic();
            long elapsedMsec = cm.getElapsed();

            AbstractProxy proxy = (AbstractProxy) receiver;
            
            try {
                String path = proxy.getProxyContext().getPath();
                // For a non-atomic call the third argument is true, and the line is then wrapped
                // as an outward call, pairing it with the inward line logged when the nested call
                // began.
                String msg = ProxyUtils.formatMethodCall(method, args, !isAtomic);
                if (isAtomic==false) { 
                    msg = Messages.formatOutwardCall(msg);
                }

                if (ex!=null) {
                    // A failed call uses the failed-void or failed-returning format. A successful
                    // returning call shows its result formatted by formatArg.
                    msg =  isVoid(method) ? Messages.formatFailedVoidCall(msg) : Messages.formatFailedReturningCall(msg);
                } else {
                    msg =  isVoid(method) ? Messages.formatVoidCall(msg) :  
                           Messages.formatReturningCall(ProxyUtils.formatArg(retval), msg);
                }
                
                // For example, with the default minimum of 1, a 0 msec call gets no suffix and a 3
                // msec call gets 3 appended.
                if (elapsedMsec >= getMinLoggedElapsed()) {
                    msg = Messages.formatElapsedTimeAsSuffix(msg, elapsedMsec);
                }
                // Atomic calls are tagged with the caller on this line; non-atomic calls were
                // already tagged on their inward line.
                if (isAtomic) {
                    msg = tagWithCaller(cm, msg);
                }
                
                log(level, Messages.formatQualifiedMsg(path, msg));
                
                // The exception text goes on a separate line after the call line, tagged with the
                // caller.
                if (ex != null) {
                    log(level, Messages.formatQualifiedMsg(path, tagWithCaller(cm, Messages.formatExceptionMsg(ex.getLocalizedMessage()))));
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Summarize all that has happened via a single summary message.
     * @param cm collected metrics
     */
    private void logSummaryForAll(CallMetrics cm) {

        Method method = cm.getMethod();
        Object receiver = cm.getReceiver();

        if ((method != null) && (receiver instanceof AbstractProxy)) {

            // The summary is logged one level below the call's own level.
            Level level = ProxyUtils.getLowerLogLevel(cm.getLogLevel());
            String eventInfo = "";

            // Only calls on the Event Dispatch Thread produce a summary; otherwise eventInfo stays
            // empty and nothing is logged.
            if (SwingUtilities.isEventDispatchThread()) {
                eventInfo = tagWithCaller(cm, Messages.onSwingThread());
            }

            if (eventInfo.length() > 0) {
                AbstractProxy proxy = (AbstractProxy) receiver;
                try {
                    log(level, Messages.formatQualifiedMsg(proxy.getProxyContext().getPath(), eventInfo));
                } catch (Exception e) {
                    logException(e);
                }
            }
        }
    }

    /**
     * Adds the caller only in debug builds and only when one is found; otherwise the message is
     * returned unchanged, including null.
     */
    private String tagWithCaller(CallMetrics cm, String msg) {

        if (msg != null) {
            if (ProxyRegistry.DEBUG_BUILD) {
                StackTraceElement callerInfo = cm.getSignificantCaller();
                if (callerInfo != null) {
                    msg = Messages.formatCallWithCaller(msg, callerInfo);
                }
            }
        }
        return msg;
    }
    
    /**
     * Reached when ProxyContext.referentDequeued reports a reclaimed proxy; it writes a line only
     * if close was never called explicitly.
     */
    private void logProxyCleanup(ProxyContext pc) {
        String path = pc.getPath();
        
        if (pc.wasExplicitlyClosed()==false) {
            log(DEFAULT_LOG_LEVEL, Messages.formatQualifiedMsg(path, Messages.notExplicitelyClosed()));
        }
    }
    
    private boolean isVoid(Method m) {
        
        // A method returning the primitive void type has the return type name void.
        return (m.getReturnType() == null) || ("void".equals(m.getReturnType().getName()));
    }
}
