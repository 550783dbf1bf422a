// Stand-in for the outside toolkit: an X.509 CRL.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.509 CRL, parsed from DER or PEM; the work is done by the JDK's certificate factory,
 * signatures are checked with Bouncy Castle.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl_;
  private Name issuer_;

  /**
   * @param encoded the DER (or PEM) encoded CRL
   * @throws CRLException if the data is no CRL
   */
  public X509CRL(byte[] encoded) throws CRLException {
    this(parse(new ByteArrayInputStream(encoded)));
  }

  /**
   * Reads one CRL, DER or PEM.
   *
   * @param in the stream
   * @throws CRLException if the data is no CRL
   * @throws IOException if reading fails
   */
  public X509CRL(InputStream in) throws CRLException, IOException {
    this(parse(in));
  }

  private X509CRL(java.security.cert.X509CRL crl) {
    crl_ = crl;
  }

  private static java.security.cert.X509CRL parse(InputStream in) throws CRLException {
    try {
      java.security.cert.X509CRL c =
          (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
      if (c == null) {
        throw new CRLException("no CRL found");
      }
      return c;
    } catch (CertificateException e) {
      throw new CRLException(e.getMessage());
    }
  }

  /**
   * @param oid the extension's identifier
   * @return the extension (a typed subclass where the stand-in has one), or null if absent
   * @throws X509ExtensionInitException if the extension cannot be decoded
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return Extensions.get(crl_, oid);
  }

  /**
   * Looks the certificate up by issuer and serial number, honouring the certificate issuer
   * entries of indirect CRLs.
   *
   * @param cert the certificate
   * @return its entry, or null if the certificate is not on the CRL
   */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    X509CRLEntry e = crl_.getRevokedCertificate(cert);
    return e == null ? null : new RevokedCertificate(e);
  }

  /**
   * @return the CRL issuer and the certificate issuers of the entries, as {@link Name}s
   */
  public Enumeration getIssuerDNs() {
    Vector v = new Vector();
    v.addElement(getIssuerDN());
    Set entries = crl_.getRevokedCertificates();
    if (entries != null) {
      for (Iterator i = entries.iterator(); i.hasNext();) {
        X500Principal p = ((X509CRLEntry) i.next()).getCertificateIssuer();
        if (p != null) {
          Name n = new Name(X500Name.getInstance(p.getEncoded()));
          if (!v.contains(n)) {
            v.addElement(n);
          }
        }
      }
    }
    return v.elements();
  }

  /**
   * @return the SHA-1 hash of the DER encoding
   */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(crl_.getEncoded());
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * @return the issuer as {@link Name}
   */
  public synchronized Principal getIssuerDN() {
    if (issuer_ == null) {
      issuer_ = new Name(X500Name.getInstance(crl_.getIssuerX500Principal().getEncoded()));
    }
    return issuer_;
  }

  /**
   * Verifies the signature with Bouncy Castle (falling back to the JDK's providers).
   *
   * @param key the issuer's public key
   */
  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    Extensions.checkKey(key);
    try {
      crl_.verify(key, Extensions.provider());
    } catch (NoSuchAlgorithmException e) {
      crl_.verify(key);
    }
  }

  /**
   * @param key the issuer's public key
   * @param sigProvider the name of the signature provider
   */
  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key, sigProvider);
  }

  /** {@inheritDoc} */
  public byte[] getEncoded() throws CRLException {
    return crl_.getEncoded();
  }

  /** {@inheritDoc} */
  public int getVersion() {
    return crl_.getVersion();
  }

  /** {@inheritDoc} */
  public Date getThisUpdate() {
    return crl_.getThisUpdate();
  }

  /** {@inheritDoc} */
  public Date getNextUpdate() {
    return crl_.getNextUpdate();
  }

  /** {@inheritDoc} */
  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl_.getRevokedCertificate(serialNumber);
  }

  /** {@inheritDoc} */
  public Set getRevokedCertificates() {
    return crl_.getRevokedCertificates();
  }

  /** {@inheritDoc} */
  public byte[] getTBSCertList() throws CRLException {
    return crl_.getTBSCertList();
  }

  /** {@inheritDoc} */
  public byte[] getSignature() {
    return crl_.getSignature();
  }

  /** {@inheritDoc} */
  public String getSigAlgName() {
    return crl_.getSigAlgName();
  }

  /** {@inheritDoc} */
  public String getSigAlgOID() {
    return crl_.getSigAlgOID();
  }

  /** {@inheritDoc} */
  public byte[] getSigAlgParams() {
    return crl_.getSigAlgParams();
  }

  /** {@inheritDoc} */
  public boolean isRevoked(Certificate cert) {
    return crl_.isRevoked(cert);
  }

  /** {@inheritDoc} */
  public boolean hasUnsupportedCriticalExtension() {
    return crl_.hasUnsupportedCriticalExtension();
  }

  /** {@inheritDoc} */
  public Set getCriticalExtensionOIDs() {
    return crl_.getCriticalExtensionOIDs();
  }

  /** {@inheritDoc} */
  public Set getNonCriticalExtensionOIDs() {
    return crl_.getNonCriticalExtensionOIDs();
  }

  /** {@inheritDoc} */
  public byte[] getExtensionValue(String oid) {
    return crl_.getExtensionValue(oid);
  }

  /** {@inheritDoc} */
  public String toString() {
    return crl_.toString();
  }
}
