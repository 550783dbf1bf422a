/*
 * Reads a configuration in the sectioned plain format through PlainReader and builds a
 * DefaultPKIConfiguration from it. Cert store parameters are collected first, grouped by kind:
 * LDAP, directory, memory and database. The optional archive and Common settings are then set on
 * the configuration. JDBC driver classes are loaded next, global PKI properties are set through
 * Configurator, and archive revocation sources are added. Each value is read through
 * PlainParamReader, and its ParserException is passed on to the caller.
 */
package iaik.pki.config.plain;

import com.brabetix.runtime.ReflectionLookup;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIConfiguration;
import iaik.pki.config.ConfigLoader;
import iaik.pki.config.ParserException;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveTypes;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the PKI configuration from the plain format: the same settings as the XML configuration,
 * one section a store or setting group, keys named after the XML elements and attributes:
 * <pre>
 *   [Common]
 *   DoArchiveAll = false
 *   ChainingMode = pkix
 *   Timeout = 60000
 *   [DBDriver]
 *   value = org.postgresql.Driver
 *   [Property]
 *   name = RevocationFactory.CacheSize
 *   value = 20
 *   [LDAPCertStore]
 *   id = cs-ldap
 *   host = ldap.example.org
 *   port = 389
 *   basedn = o=Example,c=AT
 *   readonly = true
 *   [DirectoryCertStore]
 *   id = cs-dir
 *   rootdir = certs
 *   createnew = true
 *   readonly = false
 *   [MemoryCertStore]
 *   id = cs-mem
 *   [DataBaseCertStore]
 *   id = cs-db
 *   readonly = false
 *   JDBCUrl = jdbc:postgresql://localhost/pki?user=u&amp;password=p
 *   [DataBaseArchive]
 *   id = arc
 *   Host = localhost
 *   Port = 5432
 *   DBType = postgresql
 *   DataBase = archive
 *   User = u
 *   Password = p
 *   [ArchiveRevocationSource]
 *   type = crl
 *   uri = http://crl.example.org/ca.crl
 * </pre>
 */
public class PlainConfigFactory implements ConfigLoader {

  /**
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The section kinds are processed in the fixed order below, not in the order they appear in the
   * input, so stores are grouped by kind in the resulting array.
   */
  public PKIConfiguration getPKIConfiguration(TransactionId transId, InputStream in)
    throws ParserException {
    PlainReader reader = new PlainReader(in);
    Vector stores = new Vector();
    Section[] sections = reader.getSections("LDAPCertStore");
    for (int i = 0; i < sections.length; i++) {
      stores.addElement(new DefaultLDAPCertStoreParameters(
        PlainParamReader.readString(sections[i], "id", false),
        PlainParamReader.readString(sections[i], "host", false),
        PlainParamReader.readInt(sections[i], "port", false, true),
        PlainParamReader.readString(sections[i], "basedn", false),
        PlainParamReader.readBoolean(sections[i], "readonly", true)));
    }
    sections = reader.getSections("DirectoryCertStore");
    for (int i = 0; i < sections.length; i++) {
      stores.addElement(new DefaultDirectoryCertStoreParameters(
        PlainParamReader.readString(sections[i], "id", false),
        PlainParamReader.readString(sections[i], "rootdir", false),
        PlainParamReader.readBoolean(sections[i], "createnew", true),
        PlainParamReader.readBoolean(sections[i], "readonly", true)));
    }
    sections = reader.getSections("MemoryCertStore");
    for (int i = 0; i < sections.length; i++) {
      // A memory store is configured by its id alone; the other two constructor arguments are
      // fixed here.
      stores.addElement(new GenericCertStoreParameters(
        PlainParamReader.readString(sections[i], "id", false), false, "memory"));
    }
    sections = reader.getSections("DataBaseCertStore");
    for (int i = 0; i < sections.length; i++) {
      stores.addElement(readDataBase(sections[i]));
    }
    // The store array is built before the other sections are read, so only the four store kinds
    // above contribute cert stores.
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(
      (CertStoreParameters[]) stores.toArray(
        new CertStoreParameters[stores.size()]));

    // The archive is described by the same keys as a DataBaseCertStore, since readDataBase reads
    // both, and is registered as a DATABASE archive.
    Section archive = reader.getSection("DataBaseArchive");
    if (archive != null) {
      config.setArchive(ArchiveTypes.DATABASE, readDataBase(archive));
    }
    Section common = reader.getSection("Common");
    if (common != null) {
      // Each Common key is applied only when present, so a missing key keeps the default already
      // held by the DefaultPKIConfiguration.
      if (common.getParameter("DoArchiveAll") != null) {
        config.setDoArchiveAll(PlainParamReader.readBoolean(common, "DoArchiveAll", false));
      }
      if (common.getParameter("ChainingMode") != null) {
        config.setChainingMode(PlainParamReader.readString(common, "ChainingMode", false));
      }
      if (common.getParameter("Timeout") != null) {
        config.setTimeout(PlainParamReader.readInt(common, "Timeout", false, true));
      }
    }
    sections = reader.getSections("DBDriver");
    for (int i = 0; i < sections.length; i++) {
      String driver = PlainParamReader.readString(sections[i], "value", false);
      // A driver class that cannot be loaded is only logged as a warning. Reading continues with
      // the next section instead of failing.
      try {
        ReflectionLookup.loadClass(driver);
      } catch (Exception ex) {
        log_.warn(transId, "Cannot load JDBC driver: " + driver, ex);
      }
    }
    sections = reader.getSections("Property");
    for (int i = 0; i < sections.length; i++) {
      // Properties go to Configurator as soon as each section is read, not into the returned
      // configuration. A ParserException from a later section therefore leaves the properties set
      // so far in place.
      Configurator.setPKIProperty(PlainParamReader.readString(sections[i], "name", false),
        PlainParamReader.readString(sections[i], "value", false));
    }
    sections = reader.getSections("ArchiveRevocationSource");
    for (int i = 0; i < sections.length; i++) {
      // Each section adds one archive revocation source, given by its type and URI.
      config.setArchiveRevocationInfo(PlainParamReader.readString(sections[i], "type", false),
        PlainParamReader.readString(sections[i], "uri", false));
    }
    return config;
  }

  /**
   * Reads the parameters of a database: a JDBCUrl, or the parts of one.
   */
  private DefaultDataBaseParameters readDataBase(Section section) throws ParserException {
    // The id and readonly keys are read for both forms. If JDBCUrl is present, it is used as is
    // and DBType, Host, Port, DataBase, User and Password are never read, so they may be missing.
    // Otherwise all six of those keys are read.
    String id = PlainParamReader.readString(section, "id", false);
    boolean readOnly = PlainParamReader.readBoolean(section, "readonly", true);
    String url = PlainParamReader.readString(section, "JDBCUrl", true);
    if (url != null) {
      return new DefaultDataBaseParameters(id, url, readOnly);
    }
    return new DefaultDataBaseParameters(id,
      PlainParamReader.readString(section, "DBType", false),
      PlainParamReader.readString(section, "Host", false),
      PlainParamReader.readInt(section, "Port", false, true),
      PlainParamReader.readString(section, "DataBase", false),
      PlainParamReader.readString(section, "User", false),
      PlainParamReader.readString(section, "Password", false), readOnly);
  }

  /**
   * @return "plain"
   */
  public String getType() {
    // ConfigurationFactory registers this loader under the returned string, so callers select it
    // by passing "plain" as the type.
    return "plain";
  }
}
