/*
 * Reports the connection name from the ConnName property whenever properties are set, even if that
 * entry is absent and so yields null; only without properties does the field's value apply.
 */
package oracle.dbtools.raptor.proxy.context;

import java.util.Properties;

import oracle.dbtools.raptor.proxy.ProxyContext;
import oracle.dbtools.raptor.proxy.ProxyRegistry;

public class ProxyConnContext extends ProxyContext
{
   private String connectionName = null;

   public ProxyConnContext(String prefix)
   {
      super(prefix);
   }

   /**
    * {@inheritDoc}
    */
   @Override public String getConnectionName()
   {
      String retval = connectionName;
      Properties properties = this.getProperties();
      if (properties != null) {
         retval = properties.getProperty(ProxyRegistry.CONNECTION_NAME_KEY);
      }
      return retval;
   }
}
