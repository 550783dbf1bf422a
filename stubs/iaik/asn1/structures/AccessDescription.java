// Stand-in for the outside toolkit: an AccessDescription of authority info access.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * An access method and location.
 */
public class AccessDescription {

  private final org.bouncycastle.asn1.x509.AccessDescription bc_;

  /**
   * Wraps a Bouncy Castle access description (used by the stand-in itself).
   *
   * @param desc the access description
   */
  public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription desc) {
    bc_ = desc;
  }

  /**
   * @return the access method, e.g. {@link ObjectID#caIssuers}
   */
  public ObjectID getAccessMethod() {
    return ObjectID.getObjectID(bc_.getAccessMethod().getId());
  }

  /**
   * @return the access location
   */
  public GeneralName getAccessLocation() {
    return new GeneralName(bc_.getAccessLocation());
  }
}
