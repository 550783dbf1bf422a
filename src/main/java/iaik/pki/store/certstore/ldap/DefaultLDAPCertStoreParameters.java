package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The parameters of a cert store on an LDAP directory server.
 */
public class DefaultLDAPCertStoreParameters implements CertStoreParameters {

  /**
   * The type of a cert store on an LDAP server.
   */
  public static final String LDAP = "ldap";

  /**
   * The id of the store.
   */
  protected String id_;

  /**
   * The host of the server.
   */
  protected String host_;

  /**
   * The port of the server.
   */
  protected int port_;

  /**
   * The DN under which the certificates are searched.
   */
  protected String baseDn_;

  /**
   * Whether nothing can be stored.
   */
  protected boolean readOnly_;

  /**
   * Creates the parameters.
   *
   * @param id the id of the store
   * @param host the host of the server
   * @param port the port of the server
   * @param baseDn the DN under which the certificates are searched
   * @param readOnly whether nothing can be stored
   */
  public DefaultLDAPCertStoreParameters(String id, String host, int port, String baseDn,
    boolean readOnly) {
    id_ = id;
    host_ = host;
    port_ = port;
    baseDn_ = baseDn;
    readOnly_ = readOnly;
  }

  /**
   * @return the host of the server
   */
  public String getHost() {
    return host_;
  }

  /**
   * @return the port of the server
   */
  public int getPort() {
    return port_;
  }

  /**
   * @return the DN under which the certificates are searched
   */
  public String getBaseDn() {
    return baseDn_;
  }

  /**
   * @return {@link #LDAP}
   */
  public String getType() {
    return LDAP;
  }

  public boolean isReadOnly() {
    return readOnly_;
  }

  public String getId() {
    return id_;
  }
}
