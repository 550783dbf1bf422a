// Stand-in for the outside toolkit: a (hash) algorithm identifier.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A hash algorithm, looked up by name.
 */
public class AlgorithmID {

  private final String name_;
  private final ObjectID oid_;

  private AlgorithmID(String name, ObjectID oid) {
    name_ = name;
    oid_ = oid;
  }

  /**
   * Looks up a hash algorithm by name ("SHA-1", "SHA-256", "SHA256", ...) or OID.
   *
   * @param name the algorithm name
   * @return the algorithm
   * @throws NoSuchAlgorithmException if no hash algorithm has that name
   */
  public static AlgorithmID getAlgorithmID(String name) throws NoSuchAlgorithmException {
    if (name == null) {
      throw new NoSuchAlgorithmException("no algorithm name");
    }
    DefaultDigestAlgorithmIdentifierFinder finder = new DefaultDigestAlgorithmIdentifierFinder();
    String n = name.trim().toUpperCase();
    AlgorithmIdentifier a = null;
    try {
      a = finder.find(n);
      if (a == null && n.startsWith("SHA") && n.length() > 3 && n.charAt(3) != '-') {
        a = finder.find("SHA-" + n.substring(3));
      }
      if (a != null) {
        // only real hash algorithms: the digest must be available
        new JcaDigestCalculatorProviderBuilder().build().get(a);
      }
    } catch (Exception e) {
      a = null;
    }
    if (a == null) {
      throw new NoSuchAlgorithmException("unknown hash algorithm: " + name);
    }
    return new AlgorithmID(name, ObjectID.getObjectID(a.getAlgorithm().getId()));
  }

  /**
   * @return the algorithm's object identifier
   */
  public ObjectID getAlgorithm() {
    return oid_;
  }

  /**
   * @return true if o is an AlgorithmID with the same identifier
   */
  public boolean equals(Object o) {
    return (o instanceof AlgorithmID) && ((AlgorithmID) o).oid_.equals(oid_);
  }

  /**
   * @return the identifier's hash code
   */
  public int hashCode() {
    return oid_.hashCode();
  }

  /**
   * @return the name given and the OID
   */
  public String toString() {
    return name_ + " (" + oid_.getID() + ")";
  }
}
