// Stand-in for the outside toolkit: interface of ECDSA public keys.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.ecdsa.ECDSAParameter;

import java.security.PublicKey;

/**
 * An ECDSA public key.
 */
public interface ECDSAPublicKey extends PublicKey {

  /**
   * @return the domain parameters, or null if the key has none
   */
  ECDSAParameter getParameter();
}
