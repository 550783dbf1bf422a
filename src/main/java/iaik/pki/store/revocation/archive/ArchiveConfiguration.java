package iaik.pki.store.revocation.archive;

/**
 * Archive configuration.
 * Each type of archive requires a different configuration.
 *
 */

public abstract interface ArchiveConfiguration
{


  /**
   * Returns the archive type.
   * See {@link ArchiveTypes} for more info.
   *
   * @return A string representation of the archive type.
   */

  public String  getType();


  /**
   * Gets the parameters needed for the used archive type.
   * <p>
   * The parameters for a database archive configuration consist of a jdbc url and
   * an optional archive id.
   *
   * @return A list of parameters defining the archive.
   */

  public ArchiveParameter getArchiveParameters();


}
