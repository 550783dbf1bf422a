// Stand-in for the outside toolkit: a PolicyInformation of certificate policies.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * One policy of a CertificatePolicies extension.
 */
public class PolicyInformation {

  private final org.bouncycastle.asn1.x509.PolicyInformation bc_;

  /**
   * Wraps a Bouncy Castle policy information (used by the stand-in itself).
   *
   * @param info the policy information
   */
  public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation info) {
    bc_ = info;
  }

  /**
   * @return the policy identifier
   */
  public ObjectID getPolicyIdentifier() {
    return ObjectID.getObjectID(bc_.getPolicyIdentifier().getId());
  }

  /**
   * @return the policy qualifiers, or null if there are none
   */
  public PolicyQualifierInfo[] getPolicyQualifiers() {
    ASN1Sequence seq = bc_.getPolicyQualifiers();
    if (seq == null) {
      return null;
    }
    PolicyQualifierInfo[] q = new PolicyQualifierInfo[seq.size()];
    for (int i = 0; i < q.length; i++) {
      q[i] = new PolicyQualifierInfo(
          org.bouncycastle.asn1.x509.PolicyQualifierInfo.getInstance(seq.getObjectAt(i)));
    }
    return q;
  }
}
