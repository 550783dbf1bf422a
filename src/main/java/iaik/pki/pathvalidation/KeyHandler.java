package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

abstract class KeyHandler {
  protected static KeyHandler dsaHandler_;
  protected static KeyHandler ecdsaHandler_;

  protected static Log log_ = LogFactory.getLog("pki");

  static {
    dsaHandler_ = new DSAKeyHandler();
    ecdsaHandler_ = new ECDSAKeyHandler();
  }

  /**
   * Get the correct public key. If the key has no parameters, they are taken
   * from the working key.
   * 
   * @param publicKey
   *          the public key could have parameter or could have not
   * @param workingKey
   *          the working key providing the parameters
   * @param tid
   *          the transaction ID for the current validation process which is
   *          used in any logging output.
   * @return the correct public key
   */
  protected static PublicKey getKey(PublicKey publicKey, PublicKey workingKey,
      TransactionId tid) {
    KeyHandler keyHandler = null;

    if (dsaHandler_.checkKey(publicKey)) {
      keyHandler = dsaHandler_;
    } else if (ecdsaHandler_.checkKey(publicKey)) {
      keyHandler = ecdsaHandler_;
    } else {
      return publicKey;
    }

    // generate new public key if the key has no parameters
    if (keyHandler.checkKey(publicKey) && !keyHandler.checkParams(publicKey)) {
      publicKey = keyHandler.generatePublicKey(workingKey, publicKey);
      log_.debug(tid, "new working key generated: " + publicKey.toString(),
          null);
    }
    return publicKey;
  }

  /*
   * Generates the initial working key.
   * @param trustAnchor
   *            the trust anchor certificate
   * @param tid
   *            the transaction ID for the current validation process which is used in any logging output.
   * @exception ValidationException
   *            thrown if parameters for the key could not be retrieved.
   * @return the certificates public key or a new public key built from the
   *         trust anchor key and the user defined parameters.
   */
  protected static PublicKey getInitKey(X509Certificate trustAnchor, ValidationConfiguration config, TransactionId tid) throws ValidationException{
    PublicKey publicKey = trustAnchor.getPublicKey();
    KeyHandler keyHandler = null;
    
    // If the trust anchor key has no parameters, they are taken from the
    // configuration: first a parameter spec, else a public key given as certificate.
    if (dsaHandler_.checkKey(publicKey)) {
      keyHandler = dsaHandler_;
    } else if (ecdsaHandler_.checkKey(publicKey)) {
      keyHandler = ecdsaHandler_;
    } else {
      return publicKey;
    }
    
    if (!keyHandler.checkParams(publicKey)){
      log_.debug(tid,"Subject public key of trust anchor certificate has no parameters.", null);
      // get public key parameters from configuration 
      AlgorithmParameterSpec publicKeyParamsAsSpec = config.getPublicKeyParamsAsSpec(trustAnchor);
      if (publicKeyParamsAsSpec == null){
        log_.debug(tid, "No public parameters spec provided by user.", null);  
        X509Certificate paramsCert = config.getPublicKeyParamsAsCert(trustAnchor);
        publicKey = (paramsCert == null) ? null : paramsCert.getPublicKey();
        
        if (publicKey == null) {
          log_.error(tid, "No public key specified by user.", null);  
          throw new ValidationException("Subject public key of trust anchor certificate has no parameters\n",null, "iaik.pki.pathvalidation.KeyHandler:1");
        } else {
          log_.debug(tid, "public key specified by user:\n" + publicKey.toString(), null);
          return publicKey;
        }
      }
      else {
        log_.debug(tid, "Generating new DSA public key from trust anchor subject key and user defined parameters", null);
        // generate the public key from the parameter spec and the public key from the cert
        return keyHandler.generatePublicKey(publicKeyParamsAsSpec, publicKey);
      }
    }
    
    return publicKey;
  }

  /**
   * Checks the public key whether this handler handles it.
   * @param pubKey the public key to check
   * @return true iff the given public key is handled by the handler.
   */
  protected boolean checkKey(PublicKey pubKey) {
    return pubKey.getAlgorithm().equals(getHandledType());
  }

  /**
   * Returns the key type this handler is responsible for.
   * @return the key type this handler is responsible for.
   */
  protected abstract String getHandledType();

  /**
   * 
   * @param params
   *          the public key spec
   * @param workingKey
   *          the public key
   * @return the public key built from the parameters of the public key and the
   *         public key value
   */
  protected abstract PublicKey generatePublicKey(AlgorithmParameterSpec params, PublicKey workingKey);

  
  /**
   * 
   * @param params
   *          the public key with parameters.
   * @param workingKey
   *          the public key without parameters
   * @return the public key built from the parameters of the public key and the
   *         public key value
   */
  protected abstract PublicKey generatePublicKey(PublicKey params, PublicKey workingKey);

  /**
   * Return whether the given public key contains parameters
   * @param publicKey the public key to check
   * @return true iff the given public key contains parameters 
   */
  protected abstract boolean checkParams(PublicKey publicKey);
}
