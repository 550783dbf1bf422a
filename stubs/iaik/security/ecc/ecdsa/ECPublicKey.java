// Stand-in for the outside toolkit: an ECDSA public key, possibly without domain parameters.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An EC public key for ECDSA; {@link #getParameter()} and {@link #getParams()} are null when the
 * key has no domain parameters (they are then inherited from the issuer).
 */
public class ECPublicKey implements ECDSAPublicKey, java.security.interfaces.ECPublicKey {

  private static BouncyCastleProvider provider_;

  private final ECDSAParameter param_;
  private final ECPoint w_;
  private byte[] encoded_;

  /**
   * @param param the domain parameters, may be null
   * @param w the public point
   */
  public ECPublicKey(ECDSAParameter param, ECPoint w) {
    param_ = param;
    w_ = w;
  }

  /**
   * @param encoded a DER encoded SubjectPublicKeyInfo; without domain parameters the point
   *     must be uncompressed
   * @throws InvalidKeyException if it is no EC key
   */
  public ECPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
      AlgorithmIdentifier alg = info.getAlgorithm();
      if (!alg.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
        throw new InvalidKeyException("no EC key: " + alg.getAlgorithm());
      }
      ASN1Encodable p = alg.getParameters();
      if (p == null || p instanceof ASN1Null) {
        byte[] pt = info.getPublicKeyData().getOctets();
        if (pt.length < 3 || pt[0] != 4 || pt.length % 2 == 0) {
          throw new InvalidKeyException("cannot decode EC point without domain parameters");
        }
        int n = (pt.length - 1) / 2;
        byte[] x = new byte[n];
        byte[] y = new byte[n];
        System.arraycopy(pt, 1, x, 0, n);
        System.arraycopy(pt, 1 + n, y, 0, n);
        param_ = null;
        w_ = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
      } else {
        java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey)
            KeyFactory.getInstance("EC", provider()).generatePublic(new X509EncodedKeySpec(encoded));
        param_ = new ECDSAParameter(k.getParams());
        w_ = k.getW();
      }
      encoded_ = encoded.clone();
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("bad EC key: " + e.getMessage());
    }
  }

  private static synchronized BouncyCastleProvider provider() {
    if (provider_ == null) {
      provider_ = new BouncyCastleProvider();
    }
    return provider_;
  }

  /**
   * @return the domain parameters, or null if the key has none
   */
  public ECDSAParameter getParameter() {
    return param_;
  }

  /**
   * @return the public point
   */
  public ECPoint getW() {
    return w_;
  }

  /**
   * @return the domain parameters, or null if the key has none
   */
  public ECParameterSpec getParams() {
    return param_ == null ? null : param_.spec_;
  }

  /**
   * @return "ECDSA"
   */
  public String getAlgorithm() {
    return "ECDSA";
  }

  /**
   * @return "X.509"
   */
  public String getFormat() {
    return "X.509";
  }

  /**
   * @return the DER encoded SubjectPublicKeyInfo (null for a key built without parameters)
   */
  public synchronized byte[] getEncoded() {
    if (encoded_ == null && param_ != null) {
      try {
        encoded_ = KeyFactory.getInstance("EC", provider())
            .generatePublic(new ECPublicKeySpec(w_, param_.spec_)).getEncoded();
      } catch (Exception e) {
        return null;
      }
    }
    return encoded_ == null ? null : encoded_.clone();
  }

  /**
   * @return a short description
   */
  public String toString() {
    return "ECDSA public key (x=" + w_.getAffineX().toString(16)
        + (param_ == null ? ", no parameters)" : ")");
  }
}
