/*
 * Fills in missing DSA domain parameters during path validation by building a new key from a
 * parameterless key's public value y plus p, q and g. Those parameters come either from a
 * DSAParameterSpec or from another DSA key. KeyHandler picks this handler when a key's algorithm
 * name equals TYPE. It calls checkParams first, and calls a generatePublicKey overload only when
 * that returns false.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.dsa.DSAPublicKey;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Handler for DSA keys
 */
class DSAKeyHandler extends KeyHandler{
  public static final String TYPE = "DSA";
 
  /* (non-Javadoc)
   * @see iaik.pki.pathvalidation.KeyHandler#getHandledType()
   */
  protected String getHandledType()
  {
    return TYPE;
  }
  

  /* (non-Javadoc)
   * @see iaik.pki.pathvalidation.KeyHandler#generatePublicKey(java.security.spec.AlgorithmParameterSpec, java.security.PublicKey)
   */
  protected PublicKey generatePublicKey(AlgorithmParameterSpec params, PublicKey workingKey) {
    
    // KeyHandler.getInitKey passes the configured spec for the trust anchor here, so a spec of
    // another class fails with ClassCastException.
    DSAParameterSpec publicKeyParamsAsSpec = (DSAParameterSpec)params;
    DSAPublicKey dsaPublicKey = (DSAPublicKey)workingKey;
    
    return new DSAPublicKey(dsaPublicKey.getY(),publicKeyParamsAsSpec);
  }

  /* (non-Javadoc)
   * @see iaik.pki.pathvalidation.KeyHandler#generatePublicKey(java.security.PublicKey, java.security.PublicKey)
   */
  protected PublicKey generatePublicKey(PublicKey params, PublicKey workingKey) {
    if (params instanceof DSAPublicKey == false ){
      try {
        // Keys of another class are re-parsed from their encoding so that getY and getParams are
        // available, and a parse failure becomes a PKIRuntimeException.
        params = new DSAPublicKey(params.getEncoded());
      } catch (InvalidKeyException e) {
        throw new PKIRuntimeException("Unexpected public key ", e, this.getClass().getName() + ":1");
      }
    }
    if (workingKey instanceof DSAPublicKey == false ){
      try {
        workingKey = new DSAPublicKey(workingKey.getEncoded());
      } catch (InvalidKeyException e) {
        throw new PKIRuntimeException("Unexpected public key ", e, this.getClass().getName() + ":1");
      }
    }
    
    DSAPublicKey paramsAsDSAKey = (DSAPublicKey)params;
    DSAPublicKey workingDSAKey = (DSAPublicKey)workingKey;

    // The public value comes from workingKey and p, q, g from params. getKey passes the previous
    // working key as params.
    return new DSAPublicKey(workingDSAKey.getY(), paramsAsDSAKey.getParams().getP(),paramsAsDSAKey.getParams().getQ(),paramsAsDSAKey.getParams().getG());
  }

  /* (non-Javadoc)
   * @see iaik.pki.pathvalidation.KeyHandler#checkParams(java.security.PublicKey)
   */
  protected boolean checkParams(PublicKey publicKey) {
    // check Parameters
    boolean hasParameters = true;
    // A null params object is what marks a key as needing inherited parameters. KeyHandler only
    // reaches this cast after checkKey matched "DSA".
    if (((java.security.interfaces.DSAPublicKey)publicKey).getParams() == null){
      hasParameters = false;
    }
    return hasParameters;
  }

  protected DSAKeyHandler() {}
  
}
