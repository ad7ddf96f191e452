/*
 * Decides whether JDBC connections get wrapped in monitoring proxies, and builds those proxies
 * through the Oracle JDBC ProxyFactory. The shared registry and its ProxyLogger are created
 * together the first time the nested holder class is used. Constructing a registry runs an
 * instance initializer that builds the factory, or leaves it null after logging a failure. A null
 * factory makes getWrapRequirement return NEVER. proxyFor also clears the factory when creating a
 * proxy fails, so later objects pass through unwrapped. Two system properties, read once when the
 * class loads, set the debug and wrap flags.
 */
package oracle.dbtools.raptor.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.raptor.proxy.driver.oracle.RaptorProxyOJDBCConnection;
import oracle.dbtools.raptor.proxy.driver.oracle.RaptorProxyOJDBCResultSet;
import oracle.dbtools.raptor.proxy.driver.oracle.RaptorProxyOJDBCStatement;
import oracle.jdbc.proxy.ProxyFactory;
import oracle.jdbc.proxy._Proxy_;

public class ProxyRegistry
{
   public static final String PROXY_WRAPPER_NEVER = "NEVER";
   public static final String PROXY_WRAPPER_ALWAYS = "ALWAYS";
   public static final String CONNECTION_NAME_KEY = "ConnName";

   /**
    * Read from the "sqldev.debug" system property; defaults to false.
    */
   public static final boolean DEBUG_BUILD;
   static
   {
      // Evaluated once at class load, so changing the property later has no effect.
      DEBUG_BUILD = getSystemBoolean("sqldev.debug", false);
   }

   /**
    * Returns defaultValue when the property is unset. Otherwise Boolean.parseBoolean decides, so
    * only "true" in any letter case gives true; for example "yes" gives false. A null or empty key
    * makes System.getProperty throw, and the catches turn that into the default.
    */
   private static boolean getSystemBoolean(String key, boolean defaultValue)
   {
      boolean retval = defaultValue;
      try
      {
         String prop = System.getProperty(key);
         if (prop != null) {
            retval = Boolean.parseBoolean(prop);
         }
      }
      catch(IllegalArgumentException iae) { /* Ignore; retval has the default */ }
      catch(NullPointerException npe) { /* Ignore; retval has the default */ }
      return retval;
   }

   /**
    * This determines whether connections are wrapped for monitoring database
    * calls. Read from the "sqldev.jdbcproxy" system property; defaults to true.
    */
   public static final boolean PROXY_FLAG;
   static {
      // Defaults to true, so wrapping stays on unless the property is set to something other than
      // "true".
      PROXY_FLAG = getSystemBoolean("sqldev.jdbcproxy", true);
   }

   /**
    * A null value disables proxying for this registry. The initializer below sets it, and
    * nullifyJDBCProxyFactory or a failed proxyFor clears it.
    */
   private ProxyFactory oraJDBCProxyFactory;
   {
      ProxyFactory factory;
      try
      {
         // Runs for every registry constructed, not only the shared one. createJDBCProxyFactory
         // can itself return null after logging a reflection failure.
         factory = createJDBCProxyFactory();
      }
      catch (Exception e)
      {
         factory = null;
         nullifyJDBCProxyFactory();
         // While the shared instance is being built, LazyInitializer has already assigned LOGGER,
         // so this logging call has a logger to use.
         LazyInitializer.LOGGER.logException(Level.WARNING, e);
         LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
      }
      catch (java.lang.NoSuchMethodError error)
      {
         // Errors are not Exceptions, so linkage failures against the driver's proxy API need
         // their own catches to keep construction from failing.
         factory = null;
         nullifyJDBCProxyFactory();
         LazyInitializer.LOGGER.logException(error);
      }
      catch (java.lang.NoClassDefFoundError error)
      {
         factory = null;
         nullifyJDBCProxyFactory();
         LazyInitializer.LOGGER.logException(Level.WARNING, error);
         LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
      }

      // Assigned last, so the field ends up holding either a usable factory or null.
      oraJDBCProxyFactory = factory;
   }
   //*************************************************************************
   //Lazy Initialize the ProxyLogger and Singleton
   //*************************************************************************
   private static class LazyInitializer
   {
      final static ProxyLogger LOGGER;
      final static ProxyRegistry REGISTRY;
      static
      {
         // LOGGER must be assigned before REGISTRY is constructed, because the registry's
         // initializer logs through LazyInitializer.LOGGER.
         LOGGER = new ProxyLogger();
         MethodTracker.addChangeListener(LOGGER);
         REGISTRY = new ProxyRegistry();
      }
   }

   public ProxyRegistry() {
      super();
   }

   /**
    * The first call triggers LazyInitializer's static block, which the JVM runs once and
    * thread-safely, so every caller of this method gets the same instance.
    */
   public static ProxyRegistry getInstance() {
      return LazyInitializer.REGISTRY;
   }

   //*************************************************************************
   //Internal Implementation
   //*************************************************************************
   public ProxyFactory getJDBCProxyFactory() {
      return oraJDBCProxyFactory;
   }

   /**
    * After this call, wrapRequired returns false and proxyFor returns its argument unchanged.
    */
   public void nullifyJDBCProxyFactory()
   {
      oraJDBCProxyFactory = null;
   }

   private static ProxyFactory createJDBCProxyFactory()
   {
      // One factory covers the connection, statement and result-set proxy classes.
      ProxyFactory factory = ProxyFactory.createJDBCProxyFactory(new Class[] {
                     RaptorProxyOJDBCConnection.class
                     , RaptorProxyOJDBCStatement.class
                     , RaptorProxyOJDBCResultSet.class});

      //
      // Adjust the class loader used to load the generated proxy classes,
      // through reflection, so that they come from the loader that has
      // access to the proxy classes.
      //
      try {
         // The factory is returned only if this reflective call succeeds.
         Method setClassLoaderMethod = ProxyFactory.class.getDeclaredMethod("setClassLoader", new Class[] {ClassLoader.class});
         setClassLoaderMethod.invoke(factory,new Object[] {RaptorProxyOJDBCConnection.class.getClassLoader()});
         return factory;
      }
      catch (NoSuchMethodException noSuchMethodException)
      {
         //Nothing to do; this version of the driver has no setClassLoader.
     } catch (SecurityException e) {
        LazyInitializer.LOGGER.logException(Level.WARNING, e);
        LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
     }
     catch (IllegalAccessException e) {
       LazyInitializer.LOGGER.logException(Level.WARNING, e);
       LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
     }
     catch (IllegalArgumentException e) {
       LazyInitializer.LOGGER.logException(Level.WARNING, e);
       LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
     }
     catch (InvocationTargetException e) {
       LazyInitializer.LOGGER.logException(Level.WARNING, e);
       LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
     }
     // Reached after any caught failure, including a missing setClassLoader method, so the
     // registry then has no factory and wrapRequired returns false.
     return null;
  }

   /**
    * Returns ALWAYS only when a factory exists and PROXY_FLAG is true; in every other case it
    * returns NEVER.
    */
   public String getWrapRequirement() {
      if (this.oraJDBCProxyFactory == null) {
         return PROXY_WRAPPER_NEVER;
      }
      return PROXY_FLAG ? PROXY_WRAPPER_ALWAYS
                        : PROXY_WRAPPER_NEVER;
   }

   /**
    * Whether connections are to be wrapped. The properties are currently
    * not consulted.
    */
   public boolean wrapRequired() {
      return wrapRequired(null);
   }
   public boolean wrapRequired(Properties properties) {
      // The reference comparison works because getWrapRequirement returns the constants
      // themselves.
      return getWrapRequirement() == PROXY_WRAPPER_ALWAYS;
   }

   public ProxyLogger getProxyLogger() {
      return LazyInitializer.LOGGER;
   }

   @SuppressWarnings("unchecked")
   protected <T> T proxyFor(T object)
   {
      // Returns the argument unchanged when there is no factory or proxy creation fails. A failure
      // also clears the factory, so every later call skips proxying.
      Object retval = object;
      try
      {
         ProxyFactory factory = getJDBCProxyFactory();
         if (factory != null) {
            retval = factory.proxyFor(object);
         }
      }
      catch (Exception e)
      {
         nullifyJDBCProxyFactory();
         LazyInitializer.LOGGER.logException(Level.WARNING, e);
         LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
      }
      catch (LinkageError le)
      {
         nullifyJDBCProxyFactory();
         LazyInitializer.LOGGER.logException(Level.WARNING, le);
         LazyInitializer.LOGGER.log(Level.INFO, Messages.cannotCreateProxies());
      }
      return (T) retval;
   }
   public Connection proxyFor(Connection connection, Properties properties)
   {
      // Connections that are already an AbstractProxy are returned as they are, so a connection is
      // never wrapped twice.
      if ((wrapRequired(properties)) && (!(connection instanceof AbstractProxy)))
      {
         connection = proxyFor(connection);
         // This test is needed because proxyFor hands back the original object on failure. Only a
         // real proxy is initialized with the properties and logged.
         if (connection instanceof AbstractProxy) {
            AbstractProxy proxy = (AbstractProxy)connection;
            proxy.initialize(properties);
            LazyInitializer.LOGGER.logConnectionWrap(connection,properties);
         }
      }
      return connection;
   }
   
   public static Connection jdbcProxyFor(Connection connection, Properties properties) {
      return (getInstance().proxyFor(connection, properties));
   }

   @SuppressWarnings("unchecked")
   public static <T> T unwrap(T object)
   {
      // Removes only one layer. A null or non-proxy object is returned as it was.
      if (object instanceof _Proxy_)
      {
         object = (T)((_Proxy_)object)._getDelegate_();
      }
      return object;
   }

}
