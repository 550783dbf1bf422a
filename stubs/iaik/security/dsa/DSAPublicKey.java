// Stand-in for the outside toolkit: a DSA public key, possibly without domain parameters.
package iaik.security.dsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * A DSA public key; {@link #getParams()} is null when the key has no domain parameters (they
 * are then inherited from the issuer).
 */
public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

  private final BigInteger y_;
  private final DSAParameterSpec params_;

  /**
   * @param y the public value
   * @param params the domain parameters, may be null
   */
  public DSAPublicKey(BigInteger y, DSAParameterSpec params) {
    y_ = y;
    params_ = params;
  }

  /**
   * @param y the public value
   * @param p the prime
   * @param q the sub-prime
   * @param g the base
   */
  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
    this(y, new DSAParameterSpec(p, q, g));
  }

  /**
   * @param encoded a DER encoded SubjectPublicKeyInfo, with or without domain parameters
   * @throws InvalidKeyException if it is no DSA key
   */
  public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
      AlgorithmIdentifier alg = info.getAlgorithm();
      if (!alg.getAlgorithm().equals(X9ObjectIdentifiers.id_dsa)) {
        throw new InvalidKeyException("no DSA key: " + alg.getAlgorithm());
      }
      ASN1Encodable p = alg.getParameters();
      if (p == null || p instanceof ASN1Null) {
        params_ = null;
      } else {
        DSAParameter d = DSAParameter.getInstance(p);
        params_ = new DSAParameterSpec(d.getP(), d.getQ(), d.getG());
      }
      y_ = ASN1Integer.getInstance(info.parsePublicKey()).getValue();
    } catch (IOException e) {
      throw new InvalidKeyException("bad DSA key: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new InvalidKeyException("bad DSA key: " + e.getMessage());
    }
  }

  /**
   * @return the public value y
   */
  public BigInteger getY() {
    return y_;
  }

  /**
   * @return the domain parameters, or null if the key has none
   */
  public DSAParams getParams() {
    return params_;
  }

  /**
   * @return "DSA"
   */
  public String getAlgorithm() {
    return "DSA";
  }

  /**
   * @return "X.509"
   */
  public String getFormat() {
    return "X.509";
  }

  /**
   * @return the DER encoded SubjectPublicKeyInfo
   */
  public byte[] getEncoded() {
    AlgorithmIdentifier alg = params_ == null
        ? new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa)
        : new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
            new DSAParameter(params_.getP(), params_.getQ(), params_.getG()));
    try {
      return new SubjectPublicKeyInfo(alg, new ASN1Integer(y_)).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * @return a short description
   */
  public String toString() {
    return "DSA public key (y=" + y_.toString(16) + (params_ == null ? ", no parameters)" : ")");
  }
}
