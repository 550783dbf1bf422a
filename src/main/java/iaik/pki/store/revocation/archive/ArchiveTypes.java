package iaik.pki.store.revocation.archive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Interface for archive type Strings.
 * ALL contains DATABASE.
 *
 */

public interface ArchiveTypes
{

  public final static String DATABASE = "database";

  /**
   * ArchiveFactory.configure accepts only DATABASE.
   */
  public final static Set ALL = new HashSet(Arrays.asList(new String[] {DATABASE}));

}
