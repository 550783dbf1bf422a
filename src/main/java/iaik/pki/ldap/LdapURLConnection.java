package iaik.pki.ldap;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.URLDecoder;

import java.io.IOException;
import java.net.URL;

public class LdapURLConnection extends iaik.x509.net.ldap.LdapURLConnection {

  public TransactionId tid_;
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Decodes the escape sequences in the given string.
   *
   * @param s the string containing escaped characters.
   * @return the decoded string.
   * @throws java.io.IOException if the string cannot be decoded.
   */
  protected String unescape(String s) throws IOException {
      // Escape sequences in the LDAP URL are decoded with the pki URL decoder, with no transaction
      // id and logging to this class's log.
      return URLDecoder.decode(null, s, log_);
  }

  public LdapURLConnection(URL url) throws IOException {
    super(url);
  }
}
