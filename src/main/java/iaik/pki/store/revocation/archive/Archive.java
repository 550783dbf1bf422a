package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * An archive  interface.
 * Can be implemented by various persistent data storage systems for
 * revocation info storage.
 * e.g. RDBMS or local file system.
 * <p>
 * When some archive already provides full java JDBC access, a generic db archive could be used
 * in order to store revocation info.
 * This generic db archive is implemented by DataBaseArchive.
 * It just has to be registered by using the appropriate factory.
 * Refer to @link ArchiveFactory.
 *
 */

public abstract interface Archive
{

  /**
   * Adds data to archive.
   * This method blocks until the archive operation is finished.
   * The archive uri <code>uri</code> serves as an identifier.
   *
   * @param uri          The checked certificate's uri.
   * @param issuerURI  Identifies the issuer.
   * @param revocation   The bytes to be archived.
   * @param time         Time of creation of the revocation data.
   *                     As an example, the next update field of a crl.
   * @param id           Transaction id for logging purposes.
   * @throws ArchiveException If some error occurs.
   */

  public void add(String uri, String issuerURI, byte[] revocation, Date time, Collection distributionPoints,
                  TransactionId id)
    throws ArchiveException;


  /**
   * Retrieves an array of bytes from the archive for a specific purpose.
   * This method blocks until the retrieval is finished.
   * <code>uri</code> becomes the identifier.
   *
   * @param uri              Archive uri, name, or unique entry number.
   * @param issuerURI      Issuer identifier (uri or other unique identifier).
   * @param createdTime      The time at which the revocation data was created.
   * @param downloadedTime   The time at which the revocation data was downloaded.
   * @param id               Transaction id for logging purposes.
   * @return The data which shall be retrieved.
   * @throws ArchiveException If some error occurs.
   */

  public InputStream get(String uri,
                         String issuerURI,
                         Date createdTime,
                         Date downloadedTime,
                         TransactionId id)
    throws ArchiveException;


  /**
   * Returns this archive's type string.
   */
  public String getArchiveType();


  /**
   * Returns the revocation source types this archive accepts.
   */
  public Set getSupportedRevocationTypes();


  /**
   * Deletes old archive entries.
   * The older ones than <code>deletionThreshold</code>.
   *
   * @param issuerURI            Issuer identifier (uri or other unique identifier).
   * @param deletionTreshold     Timestamp before which all should be deleted.
   * @param id                   Transaction id for logging purposes.
   * @throws ArchiveException If some error occurs.
   */

  public void deleteOldArchiveEntries(String issuerURI,
                                      Date   deletionTreshold,
                                      TransactionId id)
    throws ArchiveException;


  /**
   * Gets all DPs for this issuer cacerts contains in the archive. This method should not
   * add data.
   * This may be used to remove old entries and replace them with new ones.
   * This method blocks until the archive operation is finished.
   *
   * @param issuerURI           Identifier used for archive row search (uri or other unique identifier).
   * @param id                   Transaction id for logging purposes.
   * @throws ArchiveException If some error occurs.
   */

  public Set getDistributionPoints(String issuerURI, TransactionId id)
    throws ArchiveException;

}
