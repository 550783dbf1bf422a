// Stand-in for the outside toolkit: decodes extensions into their classes.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Extension;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Helpers shared by certificates, CRLs and CRL entries.
 */
class Extensions {

  private static Provider provider_;

  private Extensions() {
  }

  /**
   * @return the Bouncy Castle provider used to verify signatures
   */
  static synchronized Provider provider() {
    if (provider_ == null) {
      provider_ = Security.getProvider("BC");
      if (provider_ == null) {
        provider_ = new BouncyCastleProvider();
      }
    }
    return provider_;
  }

  /**
   * Refuses DSA and ECDSA keys of the stand-in that lack domain parameters.
   */
  static void checkKey(PublicKey key) throws InvalidKeyException {
    if ((key instanceof iaik.security.dsa.DSAPublicKey
        && ((iaik.security.dsa.DSAPublicKey) key).getParams() == null)
        || (key instanceof iaik.security.ecc.ecdsa.ECPublicKey
        && ((iaik.security.ecc.ecdsa.ECPublicKey) key).getParameter() == null)) {
      throw new InvalidKeyException("public key has no domain parameters");
    }
  }

  /**
   * @return the decoded extension, or null if absent
   */
  static V3Extension get(X509Extension holder, ObjectID oid) throws X509ExtensionInitException {
    byte[] wrapped = holder.getExtensionValue(oid.getID());
    if (wrapped == null) {
      return null;
    }
    V3Extension ext = create(oid);
    Set crit = holder.getCriticalExtensionOIDs();
    ext.critical_ = crit != null && crit.contains(oid.getID());
    try {
      ext.init(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(wrapped).getOctets()));
    } catch (Exception e) {
      throw new X509ExtensionInitException("cannot decode extension " + oid + ": " + e);
    }
    return ext;
  }

  private static V3Extension create(ObjectID oid) {
    if (oid.equals(AuthorityInfoAccess.oid)) {
      return new AuthorityInfoAccess();
    } else if (oid.equals(AuthorityKeyIdentifier.oid)) {
      return new AuthorityKeyIdentifier();
    } else if (oid.equals(BasicConstraints.oid)) {
      return new BasicConstraints();
    } else if (oid.equals(CertificatePolicies.oid)) {
      return new CertificatePolicies();
    } else if (oid.equals(CRLDistributionPoints.oid)) {
      return new CRLDistributionPoints();
    } else if (oid.equals(InhibitAnyPolicy.oid)) {
      return new InhibitAnyPolicy();
    } else if (oid.equals(IssuingDistributionPoint.oid)) {
      return new IssuingDistributionPoint();
    } else if (oid.equals(KeyUsage.oid)) {
      return new KeyUsage();
    } else if (oid.equals(NameConstraints.oid)) {
      return new NameConstraints();
    } else if (oid.equals(PolicyConstraints.oid)) {
      return new PolicyConstraints();
    } else if (oid.equals(PolicyMappings.oid)) {
      return new PolicyMappings();
    } else if (oid.equals(ReasonCode.oid)) {
      return new ReasonCode();
    } else if (oid.equals(SubjectAltName.oid)) {
      return new SubjectAltName();
    } else if (oid.equals(SubjectKeyIdentifier.oid)) {
      return new SubjectKeyIdentifier();
    }
    return new UnknownExtension();
  }
}
