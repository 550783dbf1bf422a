/*
 * Privileged action that fetches the current thread's context class loader through LogFactory.
 */
package iaik.logging;

import java.security.PrivilegedAction;

final class ContextClassLoaderAction implements PrivilegedAction
{

  public Object run()
  {
    return LogFactory.getContextClassLoader();
  }

  ContextClassLoaderAction()
  {
    super();
  }
}
