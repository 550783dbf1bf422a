package iaik.pki.test;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * UnboundID's in-memory directory server on 127.0.0.1 (free port), without schema checking,
 * holding the entries "c=AT" and "o=Test,c=AT" (the names of {@link TestPKI}'s certificates)
 * and the certificates and CRLs a test puts into it.
 */
public class TestLdap {

  private final InMemoryDirectoryServer server_;

  /**
   * Starts the server.
   */
  public TestLdap() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=AT");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
      InetAddress.getByName("127.0.0.1"), 0, null));
    config.setSchema(null);
    server_ = new InMemoryDirectoryServer(config);
    server_.add("dn: c=AT", "objectClass: country", "c: AT");
    server_.add("dn: o=Test,c=AT", "objectClass: organization", "o: Test");
    server_.startListening();
  }

  /**
   * @return the port the server listens on
   */
  public int port() {
    return server_.getListenPort();
  }

  /**
   * Adds a value to an attribute of an entry, e.g. a CA certificate to "cACertificate;binary";
   * a missing entry is made (its parent must exist).
   *
   * @param dn the DN of the entry, e.g. "cn=CA,o=Test,c=AT"
   * @param attribute the attribute
   * @param value the value, e.g. the DER encoding of a certificate or CRL
   */
  public void add(String dn, String attribute, byte[] value) throws Exception {
    if (server_.getEntry(dn) == null) {
      server_.add(new Entry(dn, new Attribute[] {new Attribute("objectClass", "top"),
        new Attribute(attribute, value)}));
    } else {
      server_.modify(dn, new Modification(ModificationType.ADD, attribute, value));
    }
  }

  /**
   * @param dn the DN of an entry, with URL escapes, e.g. "cn=Test%20CA,o=Test,c=AT"
   * @param attribute the attribute, e.g. "certificateRevocationList;binary"
   * @return the ldap URL of the attribute of the entry
   */
  public String url(String dn, String attribute) {
    return "ldap://127.0.0.1:" + port() + "/" + dn + "?" + attribute;
  }

  /**
   * Stops the server.
   */
  public void stop() {
    server_.shutDown(true);
  }
}
