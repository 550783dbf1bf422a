package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.pki.certretriever.j15.AIARetriever;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the issuer certificate of a certificate by asking the registered
 * cert-retrievers in order.
 */
public class CertIssuerFinder implements CertRetriever {

  // PUBLIC METHODS

  public void setTimeout(int timeout) {
    // A negative timeout is rejected before any retriever changes. Otherwise the timeout is passed
    // to every registered retriever.
    if (timeout<0) {
      throw new IllegalArgumentException("Timeout for downloading certificates"
                                         +" must not be negative.");
    }
    Iterator it
      = retrievers_.iterator();
    while (it.hasNext()) {
      ((CertRetriever) it.next()).setTimeout(timeout);
    }
  }


  public X509Certificate getCertificate(X509Certificate cert,
                                        TransactionId tid) {

    // Retrievers are asked in list order, and the first non-null result wins. Later retrievers are
    // not consulted.
    for (int i=0; i<retrievers_.size(); i++) {
      X509Certificate ret = getCertRetriever(i).getCertificate(cert, tid);
      if (ret!=null) {
        return ret;
      }
    }

    // Also returned when no retriever is registered.
    return null;
  }


  // Methods for looking up cert-retrievers.

  public CertRetriever removerCertRetriever(int i) {
    return (CertRetriever) this.retrievers_.remove(i);
  }


  public CertRetriever getCertRetriever(int i) {
    return (CertRetriever) this.retrievers_.get(i);
  }


  public int getCertRetrieverNumber() {
    return this.retrievers_.size();
  }


  /**
   * The index follows List.add: 0 to the current size is allowed, and 0 puts the retriever first
   * in lookup order.
   */
  public void addCertRetriever(CertRetriever retriever, int index) {
    if (retriever==null) {
      throw new NullPointerException("Cannot register null as CertRetriever");
    }
    this.retrievers_.add(index, retriever);
  }

  // Methods for handling singleton instance.

  /**
   * Set the default instance of the CertIssuerFinder.
   * @param finder The default instance of the CertIssuerFinder that is
   * used by the PKI project. Note that the CertIssuer finder must not be null.
   *
   */
  public static void setCertIssuerFinder(CertIssuerFinder finder) {
    if (finder==null) {
      throw new NullPointerException("CertIssuerFinder instance must not be"
                                     +" null");
    }
    // Replaces the instance that getInstance returns to the whole PKI project.
    CertIssuerFinder.instance_ = finder;
  }


  /**
   * Get the default CertIssuerFinder instance set for the project.
   * @return The default CertIssuerFinder instance set for the project.
   */
  public static CertIssuerFinder getInstance() {
    return CertIssuerFinder.instance_;
  }


  // PROTECTED VARS AND CONSTRUCTORS


  /**
   * Hide constructor. Use getInstance() to get a CertIssuerFinder.
   */
  private CertIssuerFinder() {

  }


  /**
   * List position is lookup order.
   */
  protected List/*<CertRetriever>*/ retrievers_ = new ArrayList();


  /**
   * The default instance.
   */
  protected static CertIssuerFinder instance_ = new CertIssuerFinder ();


  // STATIC INIT

  static {
    //  Register pki supported cert-retrievers.
    if (System.getProperty("java.version").compareTo("1.5")<0) {
      // This is a string comparison of java.version. For example, "1.4.2" sorts below "1.5" and
      // selects this retriever.
      getInstance().addCertRetriever(new AuthorityInfoAccessRetriever (), 0);
    }
    else {
      getInstance().addCertRetriever(new AIARetriever(), 0);
    }
  }


}
