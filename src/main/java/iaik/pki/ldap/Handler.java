/*
 * URL stream handler that opens LDAP URLs through LdapURLConnection and reports 389 as the default
 * LDAP port.
 */
package iaik.pki.ldap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

  /**
   * returns the default port number for LDAP (389)
   */

  protected int getDefaultPort() {
   return 389;
  }

  protected URLConnection openConnection(URL url) throws IOException {
    return new LdapURLConnection(url);
  }
}
