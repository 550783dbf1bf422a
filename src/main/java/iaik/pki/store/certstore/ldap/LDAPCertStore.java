package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A cert store on an LDAP directory server, read over JNDI with an anonymous bind. A search
 * looks in the subtree of the base DN for the entries named like the subject (the type and value
 * of the subject's most specific RDN) and returns the certificates of their user and CA
 * certificate attributes that the selector selects (e.g. those of its subject DN). The store
 * only reads: it is always read-only.
 */
public class LDAPCertStore extends AbstractCertStore {

  /**
   * The attributes that hold certificates.
   */
  protected static final String[] ATTRIBUTES = {"userCertificate;binary", "cACertificate;binary"};

  /**
   * The parameters.
   */
  protected DefaultLDAPCertStoreParameters params_;

  /**
   * Creates the store; it connects to the server for each search.
   *
   * @param params the parameters
   * @param transactionId the transaction id for logging
   */
  public LDAPCertStore(DefaultLDAPCertStoreParameters params, TransactionId transactionId) {
    params_ = params;
  }

  /**
   * Searches the directory for the certificates of the selector's subject DN.
   *
   * @throws CertStoreException if the selector is no {@link SubjectDNCertSelector} or the
   *   directory cannot be searched
   */
  public X509Certificate[] getCertificates(CertSelector selector, TransactionId transactionId)
    throws CertStoreException {
    if (!(selector instanceof SubjectDNCertSelector)) {
      throw new CertStoreException("Only subject DN selectors are supported.", null,
        getClass().getName() + ":1");
    }
    Name subject = ((SubjectDNCertSelector) selector).getSubjectDN();
    Vector found = new Vector();
    DirContext ctx = null;
    try {
      List rdns = new LdapName(subject.getRFC2253String()).getRdns();
      if (rdns.isEmpty()) {
        return new X509Certificate[0];
      }
      Rdn rdn = (Rdn) rdns.get(rdns.size() - 1);
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, "ldap://" + params_.getHost() + ":" + params_.getPort());
      ctx = new InitialDirContext(env);
      NamingEnumeration results = ctx.search(params_.getBaseDn(), "(" + rdn.getType() + "={0})",
        new Object[] {rdn.getValue()}, new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
          ATTRIBUTES, false, false));
      while (results.hasMore()) {
        NamingEnumeration attributes = ((SearchResult) results.next()).getAttributes().getAll();
        while (attributes.hasMore()) {
          NamingEnumeration values = ((Attribute) attributes.next()).getAll();
          while (values.hasMore()) {
            X509Certificate cert = new X509Certificate((byte[]) values.next());
            if (selector.matches(cert, transactionId)) {
              found.addElement(cert);
            }
          }
        }
      }
    } catch (CertStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CertStoreException("Cannot search the directory for \"" + subject + "\".", e,
        getClass().getName() + ":2");
    } finally {
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException e) {
          // nothing more to do
        }
      }
    }
    X509Certificate[] result = new X509Certificate[found.size()];
    found.copyInto(result);
    return result;
  }

  /**
   * Stores nothing: the store is read-only.
   *
   * @throws CertStoreException always
   */
  public void storeCertificate(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException {
    throw new CertStoreException("LDAP cert store \"" + params_.getId() + "\" is read-only.",
      null, getClass().getName() + ":3");
  }

  /**
   * Removes nothing: the store is read-only.
   *
   * @throws CertStoreException always
   */
  protected boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException {
    throw new CertStoreException("LDAP cert store \"" + params_.getId() + "\" is read-only.",
      null, getClass().getName() + ":3");
  }

  public String getUniqueID() {
    return params_.getId();
  }

  /**
   * @return true: the store only reads from the directory
   */
  public boolean isReadOnly() {
    return true;
  }

  public CertStoreParameters getParameters() {
    return params_;
  }
}
