// Stand-in for the outside toolkit: elliptic curve domain parameters given by the user.
package iaik.security.ecc.spec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Elliptic curve domain parameters, e.g. for a trust anchor key without them.
 */
public class ECCParameterSpec extends ECParameterSpec {

  /**
   * @param curve the curve
   * @param g the generator
   * @param n the order of the generator
   * @param h the cofactor
   */
  public ECCParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h) {
    super(curve, g, n, h);
  }
}
