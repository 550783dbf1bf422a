// Stand-in for the outside toolkit: an ASN.1 object identifier.
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * An object identifier, compared by value.
 */
public class ObjectID {

  /** Readable names of the identifiers the stand-in knows. */
  private static final Map NAMES = new HashMap();
  /** Identifiers handed out so far, by dotted string. */
  private static final Map CACHE = new HashMap();

  static {
    String[][] names = {
      { "2.5.29.14", "SubjectKeyIdentifier" }, { "2.5.29.15", "KeyUsage" },
      { "2.5.29.17", "SubjectAltName" }, { "2.5.29.18", "IssuerAltName" },
      { "2.5.29.19", "BasicConstraints" }, { "2.5.29.20", "CRLNumber" },
      { "2.5.29.21", "ReasonCode" }, { "2.5.29.27", "DeltaCRLIndicator" },
      { "2.5.29.28", "IssuingDistributionPoint" }, { "2.5.29.29", "CertificateIssuer" },
      { "2.5.29.30", "NameConstraints" }, { "2.5.29.31", "CRLDistributionPoints" },
      { "2.5.29.32", "CertificatePolicies" }, { "2.5.29.32.0", "anyPolicy" },
      { "2.5.29.33", "PolicyMappings" }, { "2.5.29.35", "AuthorityKeyIdentifier" },
      { "2.5.29.36", "PolicyConstraints" }, { "2.5.29.37", "ExtendedKeyUsage" },
      { "2.5.29.46", "FreshestCRL" }, { "2.5.29.54", "InhibitAnyPolicy" },
      { "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess" }, { "1.3.6.1.5.5.7.48.1", "ocsp" },
      { "1.3.6.1.5.5.7.48.2", "caIssuers" }, { "1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic" },
      { "1.3.6.1.5.5.7.48.1.6", "ArchiveCutoff" }, { "1.2.840.113549.1.9.1", "emailAddress" },
    };
    for (int i = 0; i < names.length; i++) {
      NAMES.put(names[i][0], names[i][1]);
    }
  }

  /** id-ad-caIssuers (1.3.6.1.5.5.7.48.2). */
  public static final ObjectID caIssuers = getObjectID("1.3.6.1.5.5.7.48.2");
  /** PKCS#9 emailAddress (1.2.840.113549.1.9.1). */
  public static final ObjectID emailAddress = getObjectID("1.2.840.113549.1.9.1");

  private final String id_;
  private final String name_;

  private ObjectID(String id, String name) {
    id_ = id;
    name_ = name;
  }

  /**
   * Returns the identifier for the given dotted string.
   *
   * @param oid the dotted string, e.g. "2.5.29.15"
   * @return the identifier
   * @throws IllegalArgumentException if the string is no object identifier
   */
  public static synchronized ObjectID getObjectID(String oid) {
    ObjectID o = (ObjectID) CACHE.get(oid);
    if (o == null) {
      ASN1ObjectIdentifier bc = new ASN1ObjectIdentifier(oid);
      String name = (String) NAMES.get(oid);
      if (name == null) {
        name = BCStyle.INSTANCE.oidToDisplayName(bc);
      }
      o = new ObjectID(bc.getId(), name != null ? name : bc.getId());
      CACHE.put(oid, o);
    }
    return o;
  }

  /**
   * @return the dotted string of this identifier
   */
  public String getID() {
    return id_;
  }

  /**
   * @return a readable name, or the dotted string if none is known
   */
  public String getName() {
    return name_;
  }

  /**
   * @return true if o is an identifier with the same value
   */
  public boolean equals(Object o) {
    return (o instanceof ObjectID) && ((ObjectID) o).id_.equals(id_);
  }

  /**
   * @return the hash code of the dotted string
   */
  public int hashCode() {
    return id_.hashCode();
  }

  /**
   * @return the name and the dotted string
   */
  public String toString() {
    return name_.equals(id_) ? id_ : name_ + " (" + id_ + ")";
  }
}
