// Stand-in for the outside toolkit: an entry of an X.509 CRL.
package iaik.x509;

import iaik.asn1.ObjectID;

import java.security.cert.X509CRLEntry;
import java.util.Date;

/**
 * A revoked certificate's entry of a CRL.
 */
public class RevokedCertificate {

  private final X509CRLEntry entry_;

  RevokedCertificate(X509CRLEntry entry) {
    entry_ = entry;
  }

  /**
   * @return the revocation date
   */
  public Date getRevocationDate() {
    return entry_.getRevocationDate();
  }

  /**
   * @param oid the extension's identifier, e.g. ReasonCode.oid
   * @return the entry extension, or null if absent
   * @throws X509ExtensionInitException if the extension cannot be decoded
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return Extensions.get(entry_, oid);
  }
}
