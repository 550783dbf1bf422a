// Stand-in for the outside toolkit: one certificate's response in a basic OCSP response.
package iaik.x509.ocsp;

import iaik.x509.X509ExtensionInitException;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The status of one certificate.
 */
public class SingleResponse {

  private final SingleResp bc_;

  SingleResponse(SingleResp resp) {
    bc_ = resp;
  }

  /**
   * @return the certificate's status
   */
  public CertStatus getCertStatus() {
    CertificateStatus s = bc_.getCertStatus();
    if (s == CertificateStatus.GOOD) {
      return new CertStatus(CertStatus.GOOD, null, -1);
    }
    if (s instanceof RevokedStatus) {
      RevokedStatus r = (RevokedStatus) s;
      return new CertStatus(CertStatus.REVOKED, r.getRevocationTime(),
          r.hasRevocationReason() ? r.getRevocationReason() : -1);
    }
    return new CertStatus(CertStatus.UNKNOWN, null, -1);
  }

  /**
   * @return nextUpdate, or null if absent
   */
  public Date getNextUpdate() {
    return bc_.getNextUpdate();
  }

  /**
   * @return the archive cutoff (single extension 1.3.6.1.5.5.7.48.1.6), or null if absent
   * @throws X509ExtensionInitException if the extension cannot be decoded
   */
  public Date getArchiveCutoff() throws X509ExtensionInitException {
    Extension e = bc_.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
    if (e == null) {
      return null;
    }
    try {
      return ASN1GeneralizedTime.getInstance(e.getParsedValue()).getDate();
    } catch (Exception ex) {
      throw new X509ExtensionInitException("cannot decode archive cutoff: " + ex);
    }
  }
}
