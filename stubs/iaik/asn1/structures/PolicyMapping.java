// Stand-in for the outside toolkit: one pair of a PolicyMappings extension.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * A mapping of an issuer domain policy to a subject domain policy.
 */
public class PolicyMapping {

  private final ObjectID issuer_;
  private final ObjectID subject_;

  /**
   * Creates a mapping (used by the stand-in itself).
   *
   * @param issuerDomainPolicy the issuer's policy
   * @param subjectDomainPolicy the subject's policy
   */
  public PolicyMapping(ObjectID issuerDomainPolicy, ObjectID subjectDomainPolicy) {
    issuer_ = issuerDomainPolicy;
    subject_ = subjectDomainPolicy;
  }

  /**
   * @return the issuer domain policy
   */
  public ObjectID getIssuerDomainPolicy() {
    return issuer_;
  }

  /**
   * @return the subject domain policy
   */
  public ObjectID getSubjectDomainPolicy() {
    return subject_;
  }
}
