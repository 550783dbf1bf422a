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
   * The distribution point <code>distributionPoint</code> serves as an identifier.
   *
   * @param type         The revocation source type, e.g. "crl".
   * @param distributionPoint  The uri of the distribution point the data was obtained from.
   * @param revocationData   The bytes to be archived.
   * @param time         Time of creation of the revocation data.
   *                     As an example, the next update field of a crl.
   * @param id           Transaction id for logging purposes.
   * @throws ArchiveException If some error occurs.
   */

  public void add(String type, String distributionPoint, byte[] revocationData, Date time, Collection distributionPoints,
                  TransactionId id)
    throws ArchiveException;


  /**
   * Retrieves an array of bytes from the archive for a specific purpose.
   * This method blocks until the retrieval is finished.
   * <code>distributionPoint</code> becomes the identifier.
   *
   * @param type             The revocation source type, e.g. "crl".
   * @param distributionPoint  The uri of the distribution point.
   * @param maxTime          The latest date of the revocation data to be returned.
   * @param minTime          The earliest date of the revocation data to be returned.
   * @param id               Transaction id for logging purposes.
   * @return The data which shall be retrieved.
   * @throws ArchiveException If some error occurs.
   */

  public InputStream get(String type,
                         String distributionPoint,
                         Date maxTime,
                         Date minTime,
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
   * The older ones than <code>olderThan</code>.
   *
   * @param revocationType       The revocation source type, e.g. "crl".
   * @param olderThan            Timestamp before which all should be deleted.
   * @param id                   Transaction id for logging purposes.
   * @throws ArchiveException If some error occurs.
   */

  public void deleteOldArchiveEntries(String revocationType,
                                      Date   olderThan,
                                      TransactionId id)
    throws ArchiveException;


  /**
   * Gets all DPs of this revocation type contained in the archive. This method should not
   * add data.
   * This may be used to remove old entries and replace them with new ones.
   * This method blocks until the archive operation is finished.
   *
   * @param revocationType       The revocation source type, e.g. "crl".
   * @param id                   Transaction id for logging purposes.
   * @throws ArchiveException If some error occurs.
   */

  public Set getDistributionPoints(String revocationType, TransactionId id)
    throws ArchiveException;

}
