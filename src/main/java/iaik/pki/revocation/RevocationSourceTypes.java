package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The types of revocation sources.
 */
public interface RevocationSourceTypes {

  /**
   * All types: "crl" and "ocsp".
   */
  public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(
    new String[] {"crl", "ocsp"})));
}
