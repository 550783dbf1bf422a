package iaik.pki.pathvalidation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *  Constants to define chaining modes
 */
public interface ChainingModes {
  /**
   * This constant identifies the chain mode.
   */
  public static final String CHAIN_MODE = "chain";

  /**
   * This constant identifies the PKIX chaining mode.
   */
  public static final String PKIX_MODE = "pkix";

  /**
   * This set contains all chaining modes supported.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[]{CHAIN_MODE, PKIX_MODE}));
}
