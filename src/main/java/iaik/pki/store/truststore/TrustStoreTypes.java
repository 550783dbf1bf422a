package iaik.pki.store.truststore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines TrustStore constants.
 * 
 */
public interface TrustStoreTypes {

  /** contains all defined TrustStore types (a collection of the strings defined in this interface) */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] { TrustStoreTypes.MEMORY,
      TrustStoreTypes.DB2, TrustStoreTypes.DIRECTORY }));

  /** trust store in memory */
  public static final String MEMORY = "memory";

  /** a db2 trust store implemented by the {@link iaik.pki.store.truststore.db2truststore.DB2TrustStore} class */
  public static final String DB2 = "db2";

  /** 
   * a file system directory trust store, implemented by
   * the DirectoryTrustStore class.
   */
  public static final String DIRECTORY = "directory";

}
