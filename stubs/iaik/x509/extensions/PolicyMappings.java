// Stand-in for the outside toolkit: the policy mappings extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyMapping;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The policy mappings extension (2.5.29.33).
 */
public class PolicyMappings extends V3Extension {

  /** The extension's object identifier, 2.5.29.33. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.33");

  private PolicyMapping[] mappings_;

  /**
   * @return the mappings
   */
  public PolicyMapping[] getMappings() {
    return mappings_;
  }

  protected void init(ASN1Primitive value) {
    ASN1Sequence seq = ASN1Sequence.getInstance(value);
    mappings_ = new PolicyMapping[seq.size()];
    for (int i = 0; i < mappings_.length; i++) {
      ASN1Sequence pair = ASN1Sequence.getInstance(seq.getObjectAt(i));
      if (pair.size() != 2) {
        throw new IllegalArgumentException("policy mapping must have two elements");
      }
      mappings_[i] = new PolicyMapping(
          ObjectID.getObjectID(ASN1ObjectIdentifier.getInstance(pair.getObjectAt(0)).getId()),
          ObjectID.getObjectID(ASN1ObjectIdentifier.getInstance(pair.getObjectAt(1)).getId()));
    }
  }
}
