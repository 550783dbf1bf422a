package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.utils.Constants;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to hold information about a CertInfo chain
 */
class CertChain extends ArrayList {
  /**
   * Nodes which were already visited during the construction phase
   */
  protected transient Set visited_;
  /**
   * Hard references to the certificates of this chain
   */
  protected transient Set certRefs_ = new HashSet();

  /**
   * The visited set starts empty even when entries are copied; callers mark visited nodes
   * separately.
   */
  public CertChain(Collection c) {
    super(c);
    visited_ = new HashSet();
  }
  public CertChain() {
    visited_ = new HashSet();
  }
  public CertChain(int initialCapacity) {
    super(initialCapacity);
    visited_ = new HashSet();
  }


  /**
   *
   * @return the cert path as a stringified version
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Cert chain");
    buf.append(Constants.LINE_SEPARATOR);
    for (int i=0; i<this.size(); i++){
      CertInfo ci = (CertInfo)get(i);
      try {
        // Entries whose certificate is unavailable are silently left out of the string.
        buf.append(Util.toString(ci.getCertificate(null).getFingerprintSHA()));
        buf.append(Constants.LINE_SEPARATOR);
      }
      catch (CertInfoStoreException e) {
        // ignore
      }
    }
    return buf.toString();
  }

  public Object clone() {
    // The list, the visited set and the hard references are copied, so a branch can add entries
    // and mark nodes without affecting its siblings, and still holds its certificates.
    CertChain cloned = new CertChain(this);
    cloned.visited_ = new HashSet(this.visited_);
    cloned.certRefs_ = new HashSet(this.certRefs_);
    return cloned;
  }

  /**
   * Method removeHardReference
   *
   * @param cert
   */
  public void removeHardReference(X509Certificate cert) {
    certRefs_.remove(cert);
  }

  public void addHardReference(X509Certificate cert) {
    // The set keeps the certificate reachable for as long as this chain is.
    certRefs_.add(cert);
  }

    public void addVisitedNode(CertInfo ci) {
    this.visited_.add(ci);
  }

  /**
   * Has this certInfo already been visited in this chain?
   * @param ci the certInfo to check for
   * @return <code>true</code> if the certinfo has already been visited
   */
  public boolean nodeAlreadyVisited(CertInfo ci) {
    return this.visited_.contains(ci);
  }


}
