package iaik.pki.store.revocation.archive;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.archive.db.DBArchiveException;
import iaik.pki.store.revocation.archive.db.DataBaseArchive;
import iaik.pki.store.revocation.archive.db.DataBaseArchiveParameter;
import iaik.pki.store.revocation.archive.db.MySQLDBArchive;
import iaik.pki.store.revocation.archive.db.PostgreSQLDBArchive;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * A singleton factory class for creating {@link Archive} instances.
 * <p>
 * One archive type has already been implemented. Said archive type is:
 * <ul>
 * <li>A db archive. </li>
 * </ul>
 * @see DataBaseArchive
 *
 */

public class ArchiveFactory
{

  /**
   * Order matters: index 0 is matched as MySQL and index 1 as PostgreSQL in getDBArchive.
   */
  protected final static String[] IMPLEMENTED_DB_TYPES = {"MYSQL", "POSTGRESQL"};

  protected Archive currentArchive_;
  /**
   * Keyed by JDBC url, so each url maps to one archive instance.
   */
  protected Map archives_ = new Hashtable();

  protected static volatile ArchiveFactory instance_;

  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * Creates a database archive.
   *
   * @throws iaik.pki.store.revocation.archive.db.DBArchiveException If something fails.
   */
  protected Archive getDBArchive(ArchiveParameter parameter, TransactionId id)
      throws DBArchiveException
  {
    // Callers must pass a DataBaseArchiveParameter; configure checks this before calling.
    DataBaseArchiveParameter args = (DataBaseArchiveParameter) parameter;
    String dbType = DBTypeParser.parseJDBCUrl(args.getJDBCUrl());
    if (dbType.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[0])) {
      log_.info(id, "Found mysql database url", null);
      return new MySQLDBArchive(args, id);
    } else if (dbType.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[1])) {
      log_.info(id, "Found postgresql database url", null);
      return new PostgreSQLDBArchive(args, id);
    }
    // Any other parsed name falls back to the generic DataBaseArchive, which relies on the tables
    // already existing.
    log_.warn(id, "Unsupported database type: " + dbType + " make sure the required tables already exist", null);
    return new DataBaseArchive(args, id);
  }


  /**
   * Configures the factory.
   * This method also sets the current revocation data archive.
   * For all configurations which target the same database
   * archive, the same archive instance will be returned.
   * <p>
   * Since the archive already uses some external resource, it will only be created once.
   * E.g. for the types: database the jdbc url parameter would be taken as a key.
   * The configuration is synchronized.
   *
   * @param configuration Archive configuration.
   * @param id           Id for logging purposes.
   * @throws iaik.pki.store.revocation.archive.db.DBArchiveException If e.g. an illegal configuration is found.
   * @throws iaik.pki.store.revocation.archive.ArchiveException      If some error occurs or an unsupported archive type is found.
   * @throws NullPointerException               If the configuration or its jdbc url is null.
   */

  public synchronized void configure(ArchiveConfiguration configuration, TransactionId id) throws ArchiveException {
    // Checks run in order: null configuration, type equal to DATABASE, parameter class, then a
    // non-null jdbc url.
    if (configuration == null) {
      throw new NullPointerException("Configuration must not be null");
    }
    if (!ArchiveTypes.DATABASE.equals(configuration.getType())) {
      throw new ArchiveException("Archive type " + configuration.getType() + " not supported",
              null,
              "iaik.pki.store.revocation.archive.ArchiveFactory:1");
    }
    if (configuration.getArchiveParameters() instanceof DataBaseArchiveParameter == false) {
      throw new ArchiveException("Illegal Archive Parameter Type", null, "iaik.pki.store.revocation.archive.ArchiveFactory:0");
    }
    DataBaseArchiveParameter parameter = (DataBaseArchiveParameter) configuration.getArchiveParameters();

    String jdbcUrl = parameter.getJDBCUrl();
    if (jdbcUrl == null) {
      throw new NullPointerException("jdbc archive url must not be null");
    }
    // A known url reuses the cached archive and ignores the rest of the new configuration.
    Archive archive = (Archive) archives_.get(jdbcUrl);
    if (archive != null) {
      currentArchive_ = archive;
      return;
    }
    // Cached only after creation succeeds. If getDBArchive throws, the previous current archive
    // stays and nothing is cached.
    currentArchive_ = getDBArchive(parameter, id);

    archives_.put(jdbcUrl, currentArchive_);
  }

  /**
   * Returns the singleton instance.
   *
   * @return ArchiveFactory object.
   */
  
  public static ArchiveFactory getInstance()
  {
    // Lazy creation; the null check is repeated inside the lock so two racing callers create only
    // one instance.
    if (instance_ == null) {
      synchronized (ArchiveFactory.class) {
        if (instance_ == null) {
          instance_ = new ArchiveFactory();
        }
      }
    }
    return instance_;
  }


  public synchronized Archive getArchive()
    throws ArchiveException
  {
    // Throws until configure or registerJDBCHandler has set an archive.
    if (currentArchive_ == null) {
      throw new ArchiveException("Archive not yet configured", null, this.getClass().getName()+":1");
    }
    return currentArchive_;
  }


  /**
   * Replaces any archive cached for this url and makes it current. A later configure with the same
   * url then returns this instance instead of creating one.
   */
  public synchronized void registerJDBCHandler(String jdbcUrl, DataBaseArchive databaseArchive)
  {
    if (jdbcUrl == null) {
      throw new NullPointerException("Argument \"jdbcURL\" must not be null.");
    }
    currentArchive_ = databaseArchive;
    archives_.put(jdbcUrl, databaseArchive);
  }


  /**
   * Protected so only subclasses construct it; others use getInstance.
   */
  protected ArchiveFactory()
  {
    currentArchive_ = null;
  }

}
