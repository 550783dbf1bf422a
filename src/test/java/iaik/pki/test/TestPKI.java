package iaik.pki.test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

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
