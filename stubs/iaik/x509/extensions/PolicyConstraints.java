// Stand-in for the outside toolkit: the policy constraints extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The policy constraints extension (2.5.29.36).
 */
public class PolicyConstraints extends V3Extension {

  /** The extension's object identifier, 2.5.29.36. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.36");

  private int requireExplicit_ = -1;
  private int inhibitMapping_ = -1;

  /**
   * @return requireExplicitPolicy, or -1 if absent
   */
  public int getRequireExplicitPolicy() {
    return requireExplicit_;
  }

  /**
   * @return inhibitPolicyMapping, or -1 if absent
   */
  public int getInhibitPolicyMapping() {
    return inhibitMapping_;
  }

  protected void init(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.PolicyConstraints pc =
        org.bouncycastle.asn1.x509.PolicyConstraints.getInstance(value);
    requireExplicit_ = toInt(pc.getRequireExplicitPolicyMapping());
    inhibitMapping_ = toInt(pc.getInhibitPolicyMapping());
  }

  private static int toInt(BigInteger v) {
    if (v == null) {
      return -1;
    }
    return v.bitLength() < 32 ? v.intValue() : Integer.MAX_VALUE;
  }
}
