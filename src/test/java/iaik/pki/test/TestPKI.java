package iaik.pki.test;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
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

/**
 * Makes keys, certificates and CRLs for tests with Bouncy Castle: root CAs, intermediate CAs and
 * end entities with an e-mail address in subject and SubjectAltName (names get a random suffix,
 * see {@link #unique}, so certificates of earlier runs in the shared test databases never
 * collide), and certificates with any extensions.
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
    KeyPair keys = keyPair("RSA");
    X500Name name = new X500Name("CN=" + cn + ",O=Test,C=AT");
    return new Entity(caCert(name, keys, name, keys), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @return an intermediate CA "CN=cn,O=Test,C=AT" issued by issuer
   */
  public static Entity intermediateCA(Entity issuer, String cn) throws Exception {
    KeyPair keys = keyPair("RSA");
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
    KeyPair keys = keyPair("RSA");
    X509v3CertificateBuilder b = builder(new X500Name("E=" + email + ",CN=" + cn + ",O=Test,C=AT"),
      keys, name(issuer));
    b.addExtension(Extension.subjectAlternativeName, false,
      new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
    return new Entity(sign(b, issuer.keys_.getPrivate()), keys);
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
    KeyPair keys = keyPair("RSA");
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
    return new Entity(sign(b, issuer.keys_.getPrivate()), keys);
  }

  /**
   * @param issuer the issuing CA
   * @param cn the common name
   * @return an OCSP responder certificate (extended key usage id-kp-OCSPSigning) issued by issuer
   */
  public static Entity ocspResponder(Entity issuer, String cn) throws Exception {
    KeyPair keys = keyPair("RSA");
    X509v3CertificateBuilder b = builder(new X500Name("CN=" + cn + ",O=Test,C=AT"), keys,
      name(issuer));
    b.addExtension(Extension.extendedKeyUsage, false,
      new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
    return new Entity(sign(b, issuer.keys_.getPrivate()), keys);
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
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(name(issuer), nextSerial(),
      new Date(now - HOUR), new Date(now + 365 * 24 * HOUR), new X500Name("CN=" + cn + ",O=Test,C=AT"),
      new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa),
        new ASN1Integer(((DSAPublicKey) keys.getPublic()).getY())));
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    return new Entity(sign(b, issuer.keys_.getPrivate()), keys);
  }

  /**
   * @param issuer the CA that signs the CRL (its subject is the CRL's issuer)
   * @param revoked the certificates to list as revoked
   * @param revocationDate their revocation date
   * @param reason their CRLReason value, 0 for none
   * @return a CRL with this update an hour ago and next update in a day
   */
  public static X509CRL crl(Entity issuer, X509Certificate[] revoked, Date revocationDate,
    int reason) throws Exception {
    BigInteger[] serials = new BigInteger[revoked.length];
    for (int i = 0; i < revoked.length; i++) {
      serials[i] = revoked[i].getSerialNumber();
    }
    return crl(name(issuer), issuer.keys_.getPrivate(), serials, revocationDate, reason);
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
      b.addResponse(ids[i], statuses[i], now, new Date(now.getTime() + 24 * HOUR), null);
    }
    OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(
      signer(signer.keys_.getPrivate()),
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

  private static X509Certificate caCert(X500Name subject, KeyPair keys, X500Name issuer,
    KeyPair issuerKeys) throws Exception {
    X509v3CertificateBuilder b = builder(subject, keys, issuer);
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    return sign(b, issuerKeys.getPrivate());
  }

  private static X509v3CertificateBuilder builder(X500Name subject, KeyPair keys, X500Name issuer) {
    long now = System.currentTimeMillis();
    return new JcaX509v3CertificateBuilder(issuer, nextSerial(), new Date(now - HOUR),
      new Date(now + 365 * 24 * HOUR), subject, keys.getPublic());
  }

  private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey issuerKey)
    throws Exception {
    return new X509Certificate(b.build(signer(issuerKey)).getEncoded());
  }

  private static long serial_ = System.currentTimeMillis();

  /**
   * One hour in milliseconds.
   */
  public static final long HOUR = 3600000L;

  /**
   * @param algorithm "EC" (P-256), "RSA" (2048 bits) or "DSA" (2048 bits)
   * @return a new key pair
   */
  public static KeyPair keyPair(String algorithm) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
    g.initialize(algorithm.equals("EC") ? 256 : 2048);
    return g.generateKeyPair();
  }

  /**
   * @param oid the extension's OID
   * @param critical whether it is critical
   * @param value the extension's value
   * @return the extension
   */
  public static Extension ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value)
    throws Exception {
    return new Extension(oid, critical, value.toASN1Primitive().getEncoded());
  }

  /**
   * Makes a certificate valid from one hour ago for a year.
   *
   * @see #cert(String, SubjectPublicKeyInfo, String, PrivateKey, Date, Date, Extension[])
   */
  public static X509Certificate cert(String subject, PublicKey key, String issuer,
    PrivateKey issuerKey, Extension[] extensions) throws Exception {
    long now = System.currentTimeMillis();
    return cert(subject, SubjectPublicKeyInfo.getInstance(key.getEncoded()), issuer, issuerKey,
      new Date(now - HOUR), new Date(now + 365 * 24 * HOUR), extensions);
  }

  /**
   * Makes a certificate.
   *
   * @param subject the subject DN, e.g. "CN=CA,O=Test,C=AT"
   * @param key the subject's public key
   * @param issuer the issuer DN
   * @param issuerKey the issuer's private key that signs the certificate (SHA-256 with RSA,
   *   ECDSA or DSA)
   * @param notBefore start of validity
   * @param notAfter end of validity
   * @param extensions the extensions, may be empty
   * @return the certificate
   */
  public static X509Certificate cert(String subject, SubjectPublicKeyInfo key, String issuer,
    PrivateKey issuerKey, Date notBefore, Date notAfter, Extension[] extensions) throws Exception {
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(issuer),
      nextSerial(), notBefore, notAfter, new X500Name(subject), key);
    for (int i = 0; i < extensions.length; i++) {
      b.addExtension(extensions[i]);
    }
    return sign(b, issuerKey);
  }

  /**
   * Makes a CRL valid from one hour ago for a day.
   *
   * @param issuer the issuer DN
   * @param issuerKey the issuer's private key
   * @param revoked the serial numbers of the revoked certificates (reason keyCompromise)
   * @return the CRL
   */
  public static X509CRL crl(String issuer, PrivateKey issuerKey, BigInteger[] revoked)
    throws Exception {
    return crl(new X500Name(issuer), issuerKey, revoked,
      new Date(System.currentTimeMillis() - HOUR), CRLReason.keyCompromise);
  }

  private static X509CRL crl(X500Name issuer, PrivateKey issuerKey, BigInteger[] revoked,
    Date revocationDate, int reason) throws Exception {
    long now = System.currentTimeMillis();
    X509v2CRLBuilder b = new X509v2CRLBuilder(issuer, new Date(now - HOUR));
    b.setNextUpdate(new Date(now + 24 * HOUR));
    for (int i = 0; i < revoked.length; i++) {
      b.addCRLEntry(revoked[i], revocationDate, reason);
    }
    return new X509CRL(b.build(signer(issuerKey)).getEncoded());
  }

  private static synchronized BigInteger nextSerial() {
    return BigInteger.valueOf(++serial_);
  }

  private static org.bouncycastle.operator.ContentSigner signer(PrivateKey key) throws Exception {
    String alg = key.getAlgorithm();
    String sig = alg.equals("RSA") ? "SHA256withRSA"
      : alg.equals("DSA") ? "SHA256withDSA" : "SHA256withECDSA";
    return new JcaContentSignerBuilder(sig).build(key);
  }
}
