/*
 * Does the same for ECDSA keys of the ECPublicKey class, rebuilding a key that lacks curve
 * parameters from its point W and parameters taken from an ECCParameterSpec or another
 * ECPublicKey. Unlike the DSA handler, it does not re-parse keys of other classes. Any other key
 * or spec class ends in a PKIRuntimeException, and each check uses its own suffix.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

class ECDSAKeyHandler extends KeyHandler{
  public static final String TYPE = "ECDSA";
  
  
  protected PublicKey generatePublicKey(AlgorithmParameterSpec publicKeyParamsAsSpec, PublicKey publicKey) {
    if (publicKeyParamsAsSpec instanceof ECCParameterSpec == false ){
      throw new PKIRuntimeException("Unexpected public key ", null, this.getClass().getName() + ":4");
    }
    if (publicKey instanceof ECPublicKey == false ){
      throw new PKIRuntimeException("Unexpected public key ", null, this.getClass().getName() + ":5");
    }
    ECCParameterSpec ecpks = (ECCParameterSpec)publicKeyParamsAsSpec;
    try{
      // Failures while building the ECDSAParameter from the spec arrive as ECCException and are
      // wrapped with suffix ":6".
      return new ECPublicKey(new ECDSAParameter( ecpks, 1 ),  ((ECPublicKey)publicKey).getW());
    } catch (ECCException e) {
      throw new PKIRuntimeException("Invalid parameter spec",e, this.getClass().getName() + ":6");
    }
  }

  
  protected PublicKey generatePublicKey(PublicKey params, PublicKey workingKey) {

    // The working key is checked before params, so when both are wrong the ":2" error is the one
    // reported.
    if (workingKey instanceof ECPublicKey == false ){
      throw new PKIRuntimeException("Unexpected public key ", null, this.getClass().getName() + ":2");
    }
    if (params instanceof ECPublicKey == false ){
      throw new PKIRuntimeException("Unexpected public key ", null, this.getClass().getName() + ":3");
    }
    
    ECPublicKey paramsAsECKey = (ECPublicKey)params;
    ECPublicKey workingECKey = (ECPublicKey)workingKey;

    // The curve parameters come from params and the point from workingKey. getKey passes the
    // previous working key as params and the certificate key as workingKey.
    return new ECPublicKey(paramsAsECKey.getParameter(), workingECKey.getW());
  }
  
  
  protected boolean checkParams(PublicKey publicKey){
    // check Parameters
    boolean hasParameters = true;
    if (publicKey instanceof ECPublicKey) {
      ECPublicKey ecKey = (ECPublicKey)publicKey;
      if (ecKey.getParameter() == null){
        hasParameters = false;
      }
    } else {
      // A key whose algorithm name is ECDSA but whose class differs throws here instead of
      // returning false.
      throw new PKIRuntimeException("Unexpected public key ", null, this.getClass().getName() + ":1");
    }
    return hasParameters;
  }


  protected String getHandledType() {
    return TYPE;
  }
}
