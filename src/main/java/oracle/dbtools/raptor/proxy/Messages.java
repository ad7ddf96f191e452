package oracle.dbtools.raptor.proxy;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * String catalog utility class.
 */
public class Messages {
    /**
     * The bundle is loaded when the class initializes. If it is missing, class loading fails
     * rather than each lookup.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.proxy.messages"; //$NON-NLS-1$
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    /**
     * Static helpers only; no instances.
     */
    private Messages() { }

    /**
     * Get a message from the proxies' catalog.
     * @param key The message key
     * @return The message, or an annotated key on error
     */
    public static String getString(String key) {
        
        try {
            
            return RESOURCE_BUNDLE.getString(key);
            
        } catch (MissingResourceException e) {
            
            // A missing key yields the key between exclamation marks, e.g. "!ProxyLogger.1!",
            // instead of throwing. That text has no placeholders, so the format methods then drop
            // their arguments.
            return ('!' + key + '!');
            
        }
        
    }

    /**
     * Format a qualified message.
     * @param path The path
     * @param message The message
     * @return The formatted string
     */
    public static String formatQualifiedMsg(String path, String message) {
        
        // The path is a proxy path from ProxyContext, e.g. "c1-s3", or "d?" for connection wrap
        // messages.
        return MessageFormat.format(getString("ProxyLogger.1"), path, message);
        
    }

   /**
     * Format a void method call.
     * @param method The void method
     * @return The formatted call 
     */
    public static String formatVoidCall(String method) {
        
        return MessageFormat.format(getString("ProxyLogger.2"), method);
        
    }

    /**
     * Format a failed void method call.
     * @param method The void method
     * @return The formatted call 
     */
    public static String formatFailedVoidCall(String method) {
        
        return MessageFormat.format(getString("ProxyLogger.3"), method);
 
        
    }

    /**
     * Format a proxied method call that returns an object.
     * @param result    The result for the called method, as text
     * @param method    The called method, as text
     * @return The formatted call 
     */
    public static String formatReturningCall(String result, String method) {
        
        return MessageFormat.format(getString("ProxyLogger.4"), result, method);
        
    }

    /**
     * Format a failed proxied method call that returns an object.
     * @param method    The called method, as text
     * @return The formatted call 
     */
    public static String formatFailedReturningCall(String method) {
        
        return MessageFormat.format(getString("ProxyLogger.5"), method);
        
    }

    /**
     * Format an exception message.
     * @param message The Exception message
     * @return The formatted string
     */
    public static String formatExceptionMsg(String message) {
        
        return MessageFormat.format(getString("ProxyLogger.6"), message);
        
    }
    
    /**
     * Format an inward call.
     * @param message The message
     * @return The formatted string
     */
    public static String formatInwardCall(String message) {
        
        return MessageFormat.format(getString("ProxyLogger.7"), message);
        
    }
    
    /**
     * Format an outward call.
     * @param message The message
     * @return The formatted string
     */
    public static String formatOutwardCall(String message) {
        
        return MessageFormat.format(getString("ProxyLogger.8"), message);
        
    }

    /**
     * Join pairs of summary values.
     * @param value1 first values
     * @param value2 second values
     * @return The formatted string
     */
    public static String joinSummaryValues(String value1, String value2) {
        
        return MessageFormat.format(getString("ProxyLogger.9"), value1, value2);
        
    }

    /**
     * Format an elapsed time.
     * @param elapsedMsec The time, in msec
     * @return The formatted string
     */
    public static String formatElapsedTime(long elapsedMsec) {
        
        // The long is formatted by MessageFormat. With a plain {0} it gets locale grouping, e.g.
        // 1234 becomes "1,234" in an English locale.
        return MessageFormat.format(getString("ProxyLogger.10"), elapsedMsec);
        
    }
    
    /**
     * Retrieve message indicating execution on the SWING thread.
     * @return Localized String that should be displayed to users
     */
    public static String onSwingThread() {
        return getString("ProxyLogger.11");
    }
    
    /**
     * Retrieve a localized message indicating that a proxied resource
     * was not explicitly closed.
     * @return Localized String that should be displayed to users
     */
    public static String notExplicitelyClosed() {
        return getString("ProxyLogger.12");
    }
    
    /**
     * Format a new connection message.
     * @param name The new name
     * @return The formatted string
     */
    public static String formatNewConnection(String name) {
        return MessageFormat.format(getString("ProxyLogger.13"), name);
    }

    /**
     * Format the duration between creation and close.
     * @param duration The duration (in msec)
     * @return The formatted string
     */
    public static String formatOpenDuration(long duration) {
        return MessageFormat.format(getString("ProxyLogger.14"), duration);
    }

    /**
     * Format a call message tagged with its caller.
     * @param message The call message
     * @param callerInfo The method that called 
     * @return The formatted string
     */
    public static String formatCallWithCaller(String message, StackTraceElement callerInfo) {
        // callerInfo must not be null; it is rendered through StackTraceElement.toString().
        return MessageFormat.format(getString("ProxyLogger.15"), message, callerInfo.toString());
    }

    /**
     * Appends an elapsed time in msec to a call message. The logger uses it only when the elapsed
     * time reaches its minimum.
     */
    public static String formatElapsedTimeAsSuffix(String message, long elapsedTime) {
        return MessageFormat.format(getString("ProxyLogger.16"), message, elapsedTime);
    }

    /**
     * a message indicating proxy creation is not possible
     * @return Localized String that should be displayed to users
     */
    public static String cannotCreateProxies() {
        return getString("ProxyRegistry.1");
    }

}
