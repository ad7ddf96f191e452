/*
 * Turns proxied JDBC calls and their arguments into short strings for logs, finds the first
 * application frame in a stack trace, and steps java.util.logging levels up or down.
 * formatMethodCall and formatArgMap both build on formatArg, which looks through a _Proxy_ to its
 * delegate and quotes plain objects. The stack helpers count frames from oracle.dbtools outside
 * the proxy package, and from oracle.javatools, as significant. The class has only static methods
 * and keeps no state.
 */
package oracle.dbtools.raptor.proxy;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import oracle.jdbc.proxy._Proxy_;

public abstract class ProxyUtils
{
   /**
    * With summary true and at least one argument, the list collapses to "...", as in execute(...).
    * Otherwise each argument goes through formatArg, joined by commas without spaces, so setString
    * with 1 and "x" gives setString(1,"x"). A null args array gives setString().
    */
   public static String formatMethodCall(Method method, Object[] args, boolean summary)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(method.getName()).append("(");
      int count = 0;
      if(args!=null){
         if(summary && args.length>0){
            sb.append("...");
         }else{
          for(Object arg : args)
          {
             if(count!=0){
               sb.append(",");
             }
             // formatArg returns null for a null argument, and StringBuffer appends that as the
             // text null.
             String formattedArg = ProxyUtils.formatArg(arg);
             sb.append(formattedArg);
             count++;
          }
         }
      }
      sb.append(")");
      
      return sb.toString();
   }

   public static String formatArg(Object object)
   {
      final Object source = object;
      // source keeps the original object, so the Throwable and AbstractProxy checks see the
      // wrapper while the other branches see the delegate.
      if (object instanceof _Proxy_)
      {
         object = ((_Proxy_)object)._getDelegate_();
      }

      try
      {
         // Null fails every instanceof test, so it reaches the explicit null branch and returns
         // null rather than a string.
         if ((object instanceof Number) || (object instanceof Boolean))
         {
            return object.toString();
         }
         else if (source instanceof Throwable)
         {
            return ((Throwable)source).getLocalizedMessage();
         }
         else if (source instanceof AbstractProxy)
         {
            AbstractProxy proxy = (AbstractProxy)source;
            // Gives the delegate's class name, "@", and the proxy's context path. If getting the
            // path throws, the catch below returns "?".
            return object.getClass().getName() + "@"  + proxy.getProxyContext().getPath();
         }
         else if (object == null) //They could have passed null
         {
            return null;
         }
         else
         {
            // Any other value is wrapped in double quotes, so the string SELECT 1 becomes "SELECT
            // 1" including the quotes.
            StringBuilder builder = new StringBuilder();
            builder.append('\"').append(object.toString()).append('\"');
            return builder.toString();
         }
      }
      catch (Exception e)
      {
         return "?";
      }
   }
   
   /**
    * Joins entries as key=value separated by ", ", in the map's iteration order, formatting keys
    * with formatArg and appending values as they are. For example, keys 1 and 2 with values a and
    * null give 1=a, 2=null.
    */
   public static String formatArgMap(Map<Object,String> params)
   {
      if (params != null)
      {
         StringBuilder builder = new StringBuilder();
         for (Iterator<Map.Entry<Object,String>> paramIterator = params.entrySet().iterator();
              paramIterator.hasNext();)
         {
            Map.Entry<Object,String> entry = paramIterator.next();
            Object index = entry.getKey();
            String value = entry.getValue();

            builder.append(ProxyUtils.formatArg(index)).append('=');
            builder.append(value);

            // Returning on the last entry avoids a trailing separator.
            if (!paramIterator.hasNext())
            {
               //No parameters remain
               return builder.toString();
            }

            builder.append(',').append(' ');
         }
      }

      // Reached for a null map and also for an empty one, since the loop never runs.
      return null;
   }

   /**
    * Scrubs a class name into something slightly more abbreviated,
    * eg: "oracle.dbtools.raptor" is changed to "o.d.r" etc.
    * 
    * @param potentialClazz A string thought to be a class name.
    * @return the abbreviated name, or null if the given name is null.
    **/
   public static String scrubClass(String potentialClazz) 
   {
      if (potentialClazz != null) {
         // The patterns match substrings, not whole package segments. Order matters: ".javatools"
         // must be handled before ".java", or "o.javatools" would become "o.jtools". For example,
         // "oracle.javatools.db.X" becomes "o.jt.db.X".
         potentialClazz = potentialClazz.replaceAll("oracle[.]","o.");
         potentialClazz = potentialClazz.replaceAll("[.]oracle",".o");
         potentialClazz = potentialClazz.replaceAll("raptor[.]", "r.");
         potentialClazz = potentialClazz.replaceAll("[.]raptor",".r");
         potentialClazz = potentialClazz.replaceAll("javatools[.]", "jt.");
         potentialClazz = potentialClazz.replaceAll("[.]javatools", ".jt");
         potentialClazz = potentialClazz.replaceAll("java[.]", "j.");
         potentialClazz = potentialClazz.replaceAll("[.]java",".j");
         potentialClazz = potentialClazz.replaceAll("dbtools[.]", "d.");
         potentialClazz = potentialClazz.replaceAll("[.]dbtools",".d");
      }
      return potentialClazz;
   }

   /**
    * Expects a non-empty array when not null, since stack[0] is read. If no frame is significant,
    * start keeps its first value, and the whole stack is returned apart from a leading
    * getStackTrace frame.
    */
   public static StackTraceElement[] getSignificantCallerStack(StackTraceElement[] stack) {
      if (stack == null) {
         return stack;
      }

      // Skip getStackTrace if it is the first element.
      int start = "getStackTrace".equals(stack[0].getMethodName()) ? 1 : 0; 
      for (int i = start; i < stack.length; i++) {
         if (ProxyUtils.isSignificantCaller(stack[i]) == true) {
            start = i;
            break;  //from loop
         }
      }
      // Returns a new array even when start is 0.
      return Arrays.copyOfRange(stack, start, stack.length);
   }

   /**
    * Returns null when the stack is null or no frame qualifies.
    */
   public static StackTraceElement getSignificantCaller(StackTraceElement[] stack)
   {
      if (stack != null) {
         // Skip getStackTrace if it is the first element.
         int start = "getStackTrace".equals(stack[0].getMethodName()) ? 1 : 0; 
         for (int i = start; i < stack.length; i++) {
            StackTraceElement method = stack[i];
            if (ProxyUtils.isSignificantCaller(method) == true) {
               return method;
            }
         }
      }

      return null;
   }

   public static boolean isSignificantCaller(StackTraceElement caller) {
      // Since && binds tighter than ||, the test is (oracle.dbtools and not the proxy package) or
      // oracle.javatools. So oracle.dbtools.raptor.proxy.X is rejected and java.lang.Thread is
      // rejected.
      return ((caller != null) &&
              ((caller.getClassName().startsWith("oracle.dbtools.", 0)) &&
                  (!caller.getClassName().startsWith("oracle.dbtools.raptor.proxy.", 0)) ||
             (caller.getClassName().startsWith("oracle.javatools.", 0))));
   }
   
   /**
    * Utility function for use in getting a log level higher than the given one.
    */
   public static Level getHigherLogLevel(Level logLevel) {
      // Compares against the standard constants by identity. SEVERE, OFF, ALL and custom levels
      // come back unchanged; for example, FINE gives CONFIG.
      if (logLevel == Level.FINEST) {
         return Level.FINER;
      } 
      if (logLevel == Level.FINER) {
         return Level.FINE;
      } 
      if (logLevel == Level.FINE) {
         return Level.CONFIG;
      }
      if (logLevel == Level.CONFIG) {
         return Level.INFO;
      }
      if (logLevel == Level.INFO) {
         return Level.WARNING;
      }
      if (logLevel == Level.WARNING) {
         return Level.SEVERE;
      }
      
      return logLevel;
   }
   
   /**
    * Utility function for use in getting a log level lower than the given one.
    */
   public static Level getLowerLogLevel(Level logLevel) {
      // FINEST is already the lowest step and maps to itself. Levels not listed come back
      // unchanged.
      if (logLevel == Level.FINER) {
         return Level.FINEST;
      } 
      if (logLevel == Level.FINEST) {
         return Level.FINEST;
      } 
      if (logLevel == Level.FINE) {
         return Level.FINER;
      } 
      if (logLevel == Level.CONFIG) {
         return Level.FINE;
      }
      if (logLevel == Level.INFO) {
         return Level.CONFIG;
      }
      if (logLevel == Level.WARNING) {
         return Level.INFO;
      }
      if (logLevel == Level.SEVERE) {
         return Level.WARNING;
      }
      
      return logLevel;
   }
}
