// Stand-in for the outside toolkit: the CRL distribution points extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The CRL distribution points extension (2.5.29.31).
 */
public class CRLDistributionPoints extends CRLDistPointsSyntax {

  /** The extension's object identifier, 2.5.29.31. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.31");
}
