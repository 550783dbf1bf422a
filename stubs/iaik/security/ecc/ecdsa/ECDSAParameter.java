// Stand-in for the outside toolkit: ECDSA domain parameters.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.security.spec.ECParameterSpec;

/**
 * The domain parameters of an ECDSA key.
 */
public class ECDSAParameter {

  final ECParameterSpec spec_;

  /**
   * @param spec the domain parameters
   * @param type accepted for the callers' signature; not used by the stand-in
   * @throws ECCException if spec is null
   */
  public ECDSAParameter(ECCParameterSpec spec, int type) throws ECCException {
    if (spec == null) {
      throw new ECCException("no domain parameters");
    }
    spec_ = spec;
  }

  ECDSAParameter(ECParameterSpec spec) {
    spec_ = spec;
  }

  /**
   * @return the curve's order and field size as text
   */
  public String toString() {
    return "EC domain parameters (order " + spec_.getOrder().toString(16) + ")";
  }
}
