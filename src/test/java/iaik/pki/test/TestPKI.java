package iaik.pki.test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
 * Makes test certificates with Bouncy Castle: root CAs, intermediate CAs and end entities with an
 * e-mail address in subject and SubjectAltName. Names get a random suffix (see {@link #unique}),
 * so certificates of earlier runs in the shared test databases never collide.
 */
public class TestPKI {

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * A certificate with its key pair.
   */
  public static class Entity {

    /** The certificate. */
    public final X509Certificate cert_;

    /** The key pair of the certificate's subject. */
    public final KeyPair keys_;

    Entity(X509Certificate cert, KeyPair keys) {
      cert_ = cert;
      keys_ = keys;
    }
  }

  /**
   * @param name a name, e.g. "Alice"
   * @return the name with a random suffix, e.g. "Alice-3f9a1c"
   */
  public static String unique(String name) {
    return name + "-" + Long.toHexString(RANDOM.nextLong() & 0xffffffffffL);
  }

  /**
   * @param cn the common name
   * @return a self-signed root CA "CN=cn,O=Test,C=AT"
   */
  public static Entity rootCA(String cn) throws Exception {
    KeyPair keys = newKeys();
    X500Name name = new X500Name("CN=" + cn + ",O=Test,C=AT");
    return new Entity(caCert(name, keys, name, keys), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @return an intermediate CA "CN=cn,O=Test,C=AT" issued by issuer
   */
  public static Entity intermediateCA(Entity issuer, String cn) throws Exception {
    KeyPair keys = newKeys();
    return new Entity(caCert(new X500Name("CN=" + cn + ",O=Test,C=AT"), keys, name(issuer),
      issuer.keys_), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @param email the e-mail address, put into the subject (EMAILADDRESS) and the
   *   SubjectAltName (rfc822Name) as given
   * @return an end-entity certificate "EMAILADDRESS=email,CN=cn,O=Test,C=AT"
   */
  public static Entity endEntity(Entity issuer, String cn, String email) throws Exception {
    KeyPair keys = newKeys();
    X509v3CertificateBuilder b = builder(new X500Name("E=" + email + ",CN=" + cn + ",O=Test,C=AT"),
      keys, name(issuer));
    b.addExtension(Extension.subjectAlternativeName, false,
      new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
    return new Entity(sign(b, issuer.keys_), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @param crlUri the uri of a CRL distribution point (full name, no reasons), or null for none
   * @param ocspUri the uri of an OCSP responder (AuthorityInfoAccess), or null for none
   * @return an end-entity certificate "CN=cn,O=Test,C=AT"
   */
  public static Entity endEntity(Entity issuer, String cn, String crlUri, String ocspUri)
    throws Exception {
    KeyPair keys = newKeys();
    X509v3CertificateBuilder b = builder(new X500Name("CN=" + cn + ",O=Test,C=AT"), keys,
      name(issuer));
    if (crlUri != null) {
      b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
        new DistributionPoint[] {new DistributionPoint(new DistributionPointName(
          new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUri))),
          null, null)}));
    }
    if (ocspUri != null) {
      b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier,
          ocspUri)));
    }
    return new Entity(sign(b, issuer.keys_), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @return an OCSP responder certificate (extended key usage id-kp-OCSPSigning) issued by issuer
   */
  public static Entity ocspResponder(Entity issuer, String cn) throws Exception {
    KeyPair keys = newKeys();
    X509v3CertificateBuilder b = builder(new X500Name("CN=" + cn + ",O=Test,C=AT"), keys,
      name(issuer));
    b.addExtension(Extension.extendedKeyUsage, false,
      new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
    return new Entity(sign(b, issuer.keys_), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @return a CA with a DSA key whose certificate leaves out the DSA parameters (they are
   *   inherited from the issuer); its key pair holds the full key
   */
  public static Entity dsaCAWithoutParameters(Entity issuer, String cn) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(2048);
    KeyPair keys = g.generateKeyPair();
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(name(issuer),
      new BigInteger(63, RANDOM).add(BigInteger.ONE), new Date(now - 3600000L),
      new Date(now + 365L * 86400000L), new X500Name("CN=" + cn + ",O=Test,C=AT"),
      new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa),
        new ASN1Integer(((DSAPublicKey) keys.getPublic()).getY())));
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    return new Entity(sign(b, issuer.keys_), keys);
  }

  /**
   * @param issuer the CA that signs the CRL (its subject is the CRL's issuer)
   * @param revoked the certificates to list as revoked
   * @param revocationDate their revocation date
   * @param reason their CRLReason value, 0 for none
   * @return a CRL with this update a minute ago and next update in a day
   */
  public static X509CRL crl(Entity issuer, X509Certificate[] revoked, Date revocationDate,
    int reason) throws Exception {
    long now = System.currentTimeMillis();
    X509v2CRLBuilder b = new X509v2CRLBuilder(name(issuer), new Date(now - 60000L));
    b.setNextUpdate(new Date(now + 86400000L));
    for (int i = 0; i < revoked.length; i++) {
      b.addCRLEntry(revoked[i].getSerialNumber(), revocationDate, reason);
    }
    return new X509CRL(b.build(new JcaContentSignerBuilder("SHA256withRSA")
      .build(issuer.keys_.getPrivate())).getEncoded());
  }

  /**
   * @param signer the responder; its certificate goes into the response
   * @param ids the certificate ids to answer for
   * @param statuses their statuses (CertificateStatus.GOOD, RevokedStatus, UnknownStatus)
   * @return a successful DER OCSP response, produced now, with next update in a day
   */
  public static byte[] ocspResponse(Entity signer, CertificateID[] ids,
    CertificateStatus[] statuses) throws Exception {
    X509CertificateHolder signerCert = new JcaX509CertificateHolder(signer.cert_);
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(signerCert.getSubject()));
    Date now = new Date();
    for (int i = 0; i < ids.length; i++) {
      b.addResponse(ids[i], statuses[i], now, new Date(now.getTime() + 86400000L), null);
    }
    OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(
      new JcaContentSignerBuilder("SHA256withRSA").build(signer.keys_.getPrivate()),
      new X509CertificateHolder[] {signerCert}, now));
    return resp.getEncoded();
  }

  /**
   * @return the SHA-1 certificate id of cert for OCSP
   */
  public static CertificateID certificateID(X509Certificate cert, Entity issuer)
    throws Exception {
    return new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
      .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer.cert_),
      cert.getSerialNumber());
  }

  private static X500Name name(Entity e) {
    return X500Name.getInstance(e.cert_.getSubjectX500Principal().getEncoded());
  }

  private static KeyPair newKeys() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    return g.generateKeyPair();
  }

  private static X509Certificate caCert(X500Name subject, KeyPair keys, X500Name issuer,
    KeyPair issuerKeys) throws Exception {
    X509v3CertificateBuilder b = builder(subject, keys, issuer);
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    return sign(b, issuerKeys);
  }

  private static X509v3CertificateBuilder builder(X500Name subject, KeyPair keys, X500Name issuer) {
    long now = System.currentTimeMillis();
    return new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM).add(BigInteger.ONE),
      new Date(now - 3600000L), new Date(now + 365L * 86400000L), subject, keys.getPublic());
  }

  private static X509Certificate sign(X509v3CertificateBuilder b, KeyPair issuerKeys)
    throws Exception {
    return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
      .build(issuerKeys.getPrivate())).getEncoded());
  }
}
