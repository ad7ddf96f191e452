/*
 * Keeps, per thread, a stack of CallMetrics for proxied delegate calls nested inside one another,
 * and broadcasts their changes to registered ProxyLogger listeners. methodCalled pushes a new
 * entry and marks the enclosing entry non-atomic, because a call is now running inside it.
 * methodReturned pops the entry only when the top entry's method matches, then stamps the end
 * time, result and exception. The listener list is static and shared by all threads, while each
 * thread's stack comes from a ThreadLocal. Entries created quietly send no notifications.
 */
package oracle.dbtools.raptor.proxy;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.EmptyStackException;
import java.util.logging.Level;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Utility class for monitoring proxies' entry and exit, per thread.  Clients
 * register for notifications of entry and exit.
 */
public class MethodTracker {
    
    /**
     * Define state changes for the delegated to method 
     */
    public static enum State { CALLED, STARTED, COMPLETED, RETURNED };

    /**
     * Represents the progress of a delegate method of proxies.
     */
    public static class CallMetrics {
        /**
         * Fixed at creation; when true, neither setState nor setAtomic notifies listeners.
         */
        private final boolean quiet;
        
        private State state;
        /**
         * Boxed, so it must be set before getStartTime or getElapsed is read, since unboxing a
         * null throws NullPointerException; endTime follows the same rule.
         */
        private Long  startTime;
        private Long  endTime;
        private Method method;
        private Object receiver;
        private Object[] args;
        private Object result;
        private Throwable exception;
        private Level logLevel;

        /**
         * Starts true and is cleared once another call is pushed while this one is still open. For
         * example, if A is called and B is called inside it, A becomes non-atomic and B stays
         * atomic.
         */
        private boolean atomic;
        
        private StackTraceElement[] stackTrace;
        
        private StackTraceElement significantCaller;

        private CallMetrics(boolean quiet) {
            this.quiet      = quiet;
            state           = null;
            startTime       = null;
            endTime         = null;
            method          = null;
            receiver        = null;
            args            = null;
            result          = null;
            // Starts at ProxyLogger's default level of FINER.
            logLevel        = ProxyLogger.DEFAULT_LOG_LEVEL;
            exception       = null;
            atomic          = true;
            stackTrace      = null;
            significantCaller = null;
        }

        public boolean getQuiet() {
            return quiet;
        }
        
        public State getState() {
            return state;
        }
        
        /**
         * Notifies only on an actual change, so setting the same state twice produces one event.
         */
        private void setState(State state) {
            if (this.state != state) {
                this.state = state;
                if (!quiet) {
                    fireStateChanged(new ChangeEvent(this));
                }
            }
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
        
        public long getEndTime() {
            return endTime;
        }
        
        private void setEndTime(long endTime) {
            this.endTime = endTime;
        }
        
        /**
         * For example, a start of 1000 and an end of 1012 give 12 msec; both times must already be
         * set.
         */
        public long getElapsed() {
            return getEndTime() - getStartTime();
        }
        
        /**
         * Gives the time so far for a call that has not yet returned.
         */
        public long getElapsed(long now) {
            return now - getStartTime();
        }
        
        private void setMethod(Method method) {
            this.method = method;
        }
        
        public Method getMethod() {
            return method;
        }
        
        private void setReceiver(Object receiver) {
            this.receiver = receiver;
        }
        
        public Object getReceiver() {
            return receiver;
        }
        
        private void setArgs(Object[] args) {
            this.args = args;
        }
        
        public Object[] getArgs() {
            return args;
        }
        
        private void setResult(Object result) {
            this.result = result;
        }
        
        public Object getResult() {
            return result;
        }
        
        private void setException(Throwable exception) {
            this.exception = exception;
        }
        
        public Throwable getException() {
            return exception;
        }

        private void setLogLevel(Level logLevel) {
            this.logLevel = logLevel;
        }

        public Level getLogLevel() {
            return logLevel;
        }
        
        public void setAtomic(boolean atomic) {
            if (this.atomic != atomic) {
                this.atomic = atomic;
                if (!quiet) {
                    fireStateChanged(new ChangeEvent(this));
                }
            }
        }
        
        public boolean getAtomic() {
            return atomic;
        }
        
        public void setStackTrace(StackTraceElement[] stackTrace) {
            this.stackTrace = stackTrace;
        }
        
        public StackTraceElement[] getStackTrace() {
            return stackTrace;
        }
        
        /**
         * Computed from the stored stack trace on first request and cached; if the lookup yields
         * null, it is repeated on the next call.
         */
        public StackTraceElement getSignificantCaller() {
            if (significantCaller == null) {
                significantCaller = ProxyUtils.getSignificantCaller(stackTrace);
            }
            return significantCaller;
        }

    }

    /**
     * Define the duplex policies for method tracking
     */
    public static enum Action { PEEK, POLL, CREATE, CREATE_QUIET };
    
    /**
     * Shared by every thread's tracker, so a registered logger hears calls from all threads.
     */
    private static EventListenerList listenerList = new EventListenerList();
    /**
     * Each thread lazily gets its own tracker through initialValue, so calls from different
     * threads never share a stack.
     */
    private static final ThreadLocal<MethodTracker> instance
        = new ThreadLocal<MethodTracker>() {
        
        protected MethodTracker initialValue() {
            
            return new MethodTracker();
            
        }};
    
    /**
     * The head of the ArrayDeque is the innermost open call; peek and poll return null when it is
     * empty.
     */
    private final Deque<CallMetrics> tstack = new ArrayDeque<CallMetrics>();
    
    private MethodTracker() {
        super();
    }
    
    public static MethodTracker getInstance() {
        
        return instance.get();
        
    }
    
    /**
     * Registered under the ProxyLogger.class key, which both fireStateChanged and
     * getChangeListeners filter on.
     */
    public static void addChangeListener(ProxyLogger l) {
        
        listenerList.add(ProxyLogger.class, l);
        
    }
    
    public static void removeChangeListener(ProxyLogger l) {
        
        listenerList.remove(ProxyLogger.class, l);
        
    }
    
    /**
     * Looks up the ProxyLogger.class key, under which addChangeListener registers.
     */
    public static ChangeListener[] getChangeListeners() {
        
        return listenerList.getListeners(ProxyLogger.class);
        
    }
    
    /**
     * Notify interested parties; either "call started" or "call ended".
     * @param e The notifying event.
     */
    private static void fireStateChanged(ChangeEvent e) {

        // The array holds alternating class and listener entries; walking the pairs from the end
        // notifies the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        for (int i=listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ProxyLogger.class) {
                 ( (ProxyLogger) listeners[i+1]).stateChanged(e);
            }
        }

    }
    
    public CallMetrics methodCalled(Method method, Object delegate, Object[] args) {

        return methodCalled(Action.CREATE, method, delegate, args);
        
    }
    
    public CallMetrics methodCalledQuiet(Method method, Object delegate, Object[] args) {

        return methodCalled(Action.CREATE_QUIET, method, delegate, args);
        
    }
    
    protected CallMetrics methodCalled(Action action, Method method, Object delegate, Object[] args) {

        CallMetrics callMetrics = getCallMetrics(method, action);

        callMetrics.setMethod(method);
        callMetrics.setReceiver(delegate);
        callMetrics.setArgs(args);

        // CALLED is fired only after method, receiver and args are set, so listeners can format
        // the call.
        callMetrics.setState(State.CALLED);
        
        return callMetrics;
    }

    public CallMetrics methodReturned(Method method, Object retval, Throwable exception) {

        return methodReturned(method, retval, exception, new Date().getTime());
        
    }
    
    public CallMetrics methodReturned(Method method, Object retval, Throwable exception, long endTime) {

        // If the top entry belongs to another method, nothing is popped and null is returned, so
        // callers must accept a null result.
        CallMetrics callMetrics = getCallMetrics(method, Action.POLL);
        
        if (callMetrics != null) {
            callMetrics.setEndTime(endTime);
            callMetrics.setResult(retval);
            callMetrics.setException(exception);
            // RETURNED is fired last, after the end time, result and exception are stored, so
            // listeners see the completed call.
            callMetrics.setState(State.RETURNED);
        }

        return callMetrics;
    }

    protected CallMetrics getCallMetrics(Method method, Action action) {

        CallMetrics callMetrics = null;
        boolean quiet = false;
        
        switch (action) {
        
        // Falls through into CREATE with quiet set.
        case CREATE_QUIET: 
            quiet = true;
        case CREATE: 
            if (tstack.size() != 0) {
                CallMetrics prev = tstack.getFirst();
                if (prev != null) {
                    // Marking the enclosing call non-atomic fires a change event for it unless it
                    // is quiet, while its state is still CALLED.
                    prev.setAtomic(false);
                }
            }
            callMetrics = new CallMetrics(quiet);
            tstack.push(callMetrics);
            break;
            
        case PEEK: 
            try {
                callMetrics = tstack.peek();
            } catch (EmptyStackException e) {
                // disregard (null return expected if empty)
            }
            break;
            
        case POLL: 
        default: 
            try {
                callMetrics = tstack.poll();
                // Methods are compared by reference, not with equals.
                if (callMetrics != null && callMetrics.getMethod() != method) {
                    // Pushing the entry back leaves the stack as it was when a return does not
                    // match the innermost call.
                    tstack.push(callMetrics);
                    callMetrics = null;
                }
            } catch (EmptyStackException e) {
                // disregard (null return expected if empty)
            }
        }

        return callMetrics;
    }
}
