// Stand-in for the outside toolkit: the certificate policies extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The certificate policies extension (2.5.29.32).
 */
public class CertificatePolicies extends V3Extension {

  /** The extension's object identifier, 2.5.29.32. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.32");

  private PolicyInformation[] policies_;

  /**
   * @return the policies
   */
  public PolicyInformation[] getPolicyInformation() {
    return policies_;
  }

  protected void init(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.PolicyInformation[] p =
        org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value).getPolicyInformation();
    policies_ = new PolicyInformation[p.length];
    for (int i = 0; i < p.length; i++) {
      policies_[i] = new PolicyInformation(p[i]);
    }
  }
}
