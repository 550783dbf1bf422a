// Stand-in for the outside toolkit: an X.509 certificate.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * An X.509 certificate, parsed from DER or PEM by Bouncy Castle's certificate factory (which,
 * unlike the JDK's, accepts EC keys without domain parameters).
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private final java.security.cert.X509Certificate cert_;
  private Name subject_;
  private Name issuer_;
  private PublicKey key_;

  /**
   * @param encoded the DER (or PEM) encoded certificate
   * @throws CertificateException if the data is no certificate
   */
  public X509Certificate(byte[] encoded) throws CertificateException {
    this(parse(new ByteArrayInputStream(encoded)));
  }

  /**
   * Reads one certificate, DER or PEM.
   *
   * @param in the stream
   * @throws CertificateException if the data is no certificate
   * @throws IOException if reading fails
   */
  public X509Certificate(InputStream in) throws CertificateException, IOException {
    this(parse(in));
  }

  private X509Certificate(java.security.cert.X509Certificate cert) {
    cert_ = cert;
  }

  private static java.security.cert.X509Certificate parse(InputStream in)
      throws CertificateException {
    java.security.cert.X509Certificate c = (java.security.cert.X509Certificate)
        CertificateFactory.getInstance("X.509", Extensions.provider()).generateCertificate(in);
    if (c == null) {
      throw new CertificateException("no certificate found");
    }
    return c;
  }

  /**
   * @param oid the extension's identifier
   * @return the extension (a typed subclass where the stand-in has one), or null if absent
   * @throws X509ExtensionInitException if the extension cannot be decoded
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return Extensions.get(cert_, oid);
  }

  /**
   * @return the SHA-1 hash of the DER encoding
   */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(toByteArray());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-1 not available");
    }
  }

  /**
   * @return the DER encoding
   */
  public byte[] toByteArray() {
    try {
      return cert_.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Writes the DER encoding.
   *
   * @param os the stream
   * @throws IOException if writing fails
   */
  public void writeTo(OutputStream os) throws IOException {
    os.write(toByteArray());
  }

  /**
   * @return the subject as {@link Name}
   */
  public synchronized Principal getSubjectDN() {
    if (subject_ == null) {
      subject_ = new Name(X500Name.getInstance(cert_.getSubjectX500Principal().getEncoded()));
    }
    return subject_;
  }

  /**
   * @return the issuer as {@link Name}
   */
  public synchronized Principal getIssuerDN() {
    if (issuer_ == null) {
      issuer_ = new Name(X500Name.getInstance(cert_.getIssuerX500Principal().getEncoded()));
    }
    return issuer_;
  }

  /** {@inheritDoc} */
  public X500Principal getSubjectX500Principal() {
    return cert_.getSubjectX500Principal();
  }

  /** {@inheritDoc} */
  public X500Principal getIssuerX500Principal() {
    return cert_.getIssuerX500Principal();
  }

  /**
   * @return the public key; DSA and EC keys as the stand-in's DSA and ECDSA key classes (which
   *     may lack domain parameters)
   */
  public synchronized PublicKey getPublicKey() {
    if (key_ == null) {
      try {
        SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.Certificate
            .getInstance(cert_.getEncoded()).getSubjectPublicKeyInfo();
        byte[] spki = info.getEncoded();
        String alg = info.getAlgorithm().getAlgorithm().getId();
        if (alg.equals(X9ObjectIdentifiers.id_dsa.getId())) {
          key_ = new iaik.security.dsa.DSAPublicKey(spki);
        } else if (alg.equals(X9ObjectIdentifiers.id_ecPublicKey.getId())) {
          key_ = new iaik.security.ecc.ecdsa.ECPublicKey(spki);
        }
      } catch (Exception e) {
        key_ = null;
      }
      if (key_ == null) {
        key_ = cert_.getPublicKey();
      }
    }
    return key_;
  }

  /**
   * Verifies the signature with Bouncy Castle (falling back to the JDK's providers).
   *
   * @param key the issuer's public key
   */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    Extensions.checkKey(key);
    try {
      cert_.verify(key, Extensions.provider());
    } catch (NoSuchAlgorithmException e) {
      cert_.verify(key);
    }
  }

  /**
   * @param key the issuer's public key
   * @param sigProvider the name of the signature provider
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert_.verify(key, sigProvider);
  }

  /** {@inheritDoc} */
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity();
  }

  /** {@inheritDoc} */
  public void checkValidity(Date date)
      throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity(date);
  }

  /** {@inheritDoc} */
  public byte[] getEncoded() throws CertificateEncodingException {
    return cert_.getEncoded();
  }

  /** {@inheritDoc} */
  public int getVersion() {
    return cert_.getVersion();
  }

  /** {@inheritDoc} */
  public BigInteger getSerialNumber() {
    return cert_.getSerialNumber();
  }

  /** {@inheritDoc} */
  public Date getNotBefore() {
    return cert_.getNotBefore();
  }

  /** {@inheritDoc} */
  public Date getNotAfter() {
    return cert_.getNotAfter();
  }

  /** {@inheritDoc} */
  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert_.getTBSCertificate();
  }

  /** {@inheritDoc} */
  public byte[] getSignature() {
    return cert_.getSignature();
  }

  /** {@inheritDoc} */
  public String getSigAlgName() {
    return cert_.getSigAlgName();
  }

  /** {@inheritDoc} */
  public String getSigAlgOID() {
    return cert_.getSigAlgOID();
  }

  /** {@inheritDoc} */
  public byte[] getSigAlgParams() {
    return cert_.getSigAlgParams();
  }

  /** {@inheritDoc} */
  public boolean[] getIssuerUniqueID() {
    return cert_.getIssuerUniqueID();
  }

  /** {@inheritDoc} */
  public boolean[] getSubjectUniqueID() {
    return cert_.getSubjectUniqueID();
  }

  /** {@inheritDoc} */
  public boolean[] getKeyUsage() {
    return cert_.getKeyUsage();
  }

  /** {@inheritDoc} */
  public List getExtendedKeyUsage() throws CertificateParsingException {
    return cert_.getExtendedKeyUsage();
  }

  /** {@inheritDoc} */
  public int getBasicConstraints() {
    return cert_.getBasicConstraints();
  }

  /** {@inheritDoc} */
  public boolean hasUnsupportedCriticalExtension() {
    return cert_.hasUnsupportedCriticalExtension();
  }

  /** {@inheritDoc} */
  public Set getCriticalExtensionOIDs() {
    return cert_.getCriticalExtensionOIDs();
  }

  /** {@inheritDoc} */
  public Set getNonCriticalExtensionOIDs() {
    return cert_.getNonCriticalExtensionOIDs();
  }

  /** {@inheritDoc} */
  public byte[] getExtensionValue(String oid) {
    return cert_.getExtensionValue(oid);
  }

  /** {@inheritDoc} Without the key if it cannot be printed (DSA without parameters). */
  public String toString() {
    try {
      return cert_.toString();
    } catch (RuntimeException e) {
      return "[subject " + getSubjectDN() + ", issuer " + getIssuerDN() + ", serial "
          + getSerialNumber() + "]";
    }
  }
}
