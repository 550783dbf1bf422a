// Stand-in for the outside toolkit: URL connection for ldap:// URLs over JNDI.
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Fetches the first value of the attribute an RFC 4516 URL
 * (ldap://host[:port]/dn?attributes?scope?filter) names, e.g. a CRL or a CA certificate.
 */
public class LdapURLConnection extends URLConnection {

  private byte[] value_;

  /**
   * @param url the ldap:// URL
   * @throws IOException not thrown by the stand-in; declared for subclasses
   */
  public LdapURLConnection(URL url) throws IOException {
    super(url);
  }

  /**
   * The hook that decodes the %-escapes of a DN, attribute or filter part of the URL; this
   * connection takes the parts as they are, subclasses decode them.
   *
   * @param s the escaped text
   * @return the decoded text
   * @throws IOException if an escape is malformed
   */
  protected String unescape(String s) throws IOException {
    return s;
  }

  /**
   * Searches the directory and keeps the first value of the requested attribute.
   *
   * @throws IOException if the search fails or finds no value
   */
  public synchronized void connect() throws IOException {
    if (connected) {
      return;
    }
    // RFC 4516 parts: dn ? attributes ? scope ? filter ? extensions
    String path = url.getPath();
    String dn = unescape(path.startsWith("/") ? path.substring(1) : path);
    String[] q = new String[4];
    String query = url.getQuery();
    if (query != null) {
      int start = 0;
      for (int i = 0; i < q.length && start <= query.length(); i++) {
        int end = query.indexOf('?', start);
        if (end < 0) {
          end = query.length();
        }
        q[i] = query.substring(start, end);
        start = end + 1;
      }
    }
    String[] attrs = null;
    if (q[0] != null && q[0].length() > 0) {
      StringTokenizer t = new StringTokenizer(unescape(q[0]), ",");
      attrs = new String[t.countTokens()];
      for (int i = 0; i < attrs.length; i++) {
        attrs[i] = t.nextToken().trim();
      }
    }
    int scope = SearchControls.OBJECT_SCOPE;
    if ("one".equalsIgnoreCase(q[1])) {
      scope = SearchControls.ONELEVEL_SCOPE;
    } else if ("sub".equalsIgnoreCase(q[1])) {
      scope = SearchControls.SUBTREE_SCOPE;
    }
    String filter = (q[2] == null || q[2].length() == 0) ? "(objectClass=*)" : unescape(q[2]);

    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    String host = url.getHost() == null || url.getHost().length() == 0 ? "localhost" : url.getHost();
    int port = url.getPort() < 0 ? 389 : url.getPort();
    env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
    if (getConnectTimeout() > 0) {
      env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
    }
    if (getReadTimeout() > 0) {
      env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
    }
    if (attrs != null) {
      StringBuffer binary = new StringBuffer();
      for (int i = 0; i < attrs.length; i++) {
        binary.append(i > 0 ? " " : "").append(attrs[i]);
      }
      env.put("java.naming.ldap.attributes.binary", binary.toString());
    }

    DirContext ctx = null;
    try {
      ctx = new InitialDirContext(env);
      SearchControls sc = new SearchControls(scope, 0, getReadTimeout(), attrs, false, false);
      NamingEnumeration results = ctx.search(dn, filter, sc);
      while (value_ == null && results.hasMore()) {
        value_ = firstValue(((SearchResult) results.next()).getAttributes());
      }
      results.close();
    } catch (NamingException e) {
      Throwable cause = e.getRootCause();
      if (cause instanceof SocketTimeoutException
          || (e.getMessage() != null && e.getMessage().indexOf("timed out") >= 0)) {
        throw new SocketTimeoutException("LDAP timeout for " + url + ": " + e.getMessage());
      }
      IOException io = new IOException("LDAP search for " + url + " failed: " + e);
      io.initCause(e);
      throw io;
    } finally {
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException e) {
          // nothing more to do
        }
      }
    }
    if (value_ == null) {
      throw new IOException("no attribute value found for " + url);
    }
    connected = true;
  }

  private static byte[] firstValue(Attributes attributes) throws NamingException {
    NamingEnumeration all = attributes.getAll();
    while (all.hasMore()) {
      Attribute a = (Attribute) all.next();
      if (a.size() > 0) {
        Object v = a.get(0);
        try {
          return (v instanceof byte[]) ? (byte[]) v : String.valueOf(v).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
          throw new IllegalStateException("UTF-8 not supported");
        }
      }
    }
    return null;
  }

  /**
   * @return the value found, as a stream
   * @throws IOException if connecting fails
   */
  public InputStream getInputStream() throws IOException {
    connect();
    return new ByteArrayInputStream(value_);
  }
}
