// Stand-in for the outside toolkit: an extension without a class of its own.
package iaik.x509;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Any extension the stand-in has no class for; only its criticality is known.
 */
class UnknownExtension extends V3Extension {

  protected void init(ASN1Primitive value) {
  }
}
