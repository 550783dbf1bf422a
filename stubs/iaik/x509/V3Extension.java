// Stand-in for the outside toolkit: base class of X.509 v3 extensions.
package iaik.x509;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An X.509 v3 extension of a certificate, CRL or CRL entry.
 */
public abstract class V3Extension {

  boolean critical_;

  /**
   * @return true if the extension is marked critical
   */
  public boolean isCritical() {
    return critical_;
  }

  /**
   * Decodes the extension value (the content of extnValue).
   *
   * @param value the value
   * @throws RuntimeException (e.g. IllegalArgumentException) if the value is malformed
   */
  protected abstract void init(ASN1Primitive value);
}
