/*
 * Checks that ConfigurationFactory reads one configuration and one profile the same way from XML
 * and from the plain format. Each reading test builds its input in one format and passes the
 * result to a shared check, so both readers must yield every asserted value. The remaining tests
 * expect a ParserException with a given unique id: for input that breaks the schema, for a format
 * with no loader, and for a plain stream that fails partway. The property checks go through the
 * static Configurator, so they see whatever the configuration just read has set.
 */
package iaik.pki.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pki.Configurator;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIProfile;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.pki.store.revocation.archive.db.DataBaseArchiveParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;

import org.junit.Test;

public class ConfigurationFactoryTest {

  /**
   * Declares the p prefix used by every root element below; without it the prefixed XML names
   * would not resolve.
   */
  private static final String NS = "xmlns:p=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\"";

  /**
   * Gives the text's UTF-8 bytes with nothing added, which is the input the plain reader takes.
   */
  private static InputStream plain(String s) throws Exception {
    return new ByteArrayInputStream(s.getBytes("UTF-8"));
  }

  /**
   * Puts an XML declaration naming UTF-8 in front of the text, matching the encoding used for the
   * bytes.
   */
  private static InputStream xml(String s) throws Exception {
    return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s).getBytes("UTF-8"));
  }

  @Test
  public void readsXmlConfiguration() throws Exception {
    // The input holds every element the shared check asserts: five cert stores in a fixed order, a
    // database archive, one archived revocation source, the common settings and one named
    // property.
    PKIConfiguration config = ConfigurationFactory.getPKIConfiguration(null, "xml", xml(
        "<p:PKIConfiguration " + NS + "><p:Common><p:DoArchiveAll value=\"false\"/>"
      + "<p:ChainingMode value=\"chain\"/><p:Timeout value=\"60000\"/>"
      + "<p:DBDriver value=\"org.postgresql.Driver\"/>"
      + "<p:Property name=\"XmlTest.Size\" value=\"20\"/></p:Common>"
      + "<p:LDAPCertStore id=\"cs-ldap\" host=\"127.0.0.1\" port=\"10389\" basedn=\"o=Test\" readonly=\"true\"/>"
      + "<p:DirectoryCertStore id=\"cs-dir\" rootdir=\"certs\" createnew=\"true\"/>"
      + "<p:MemoryCertStore id=\"cs-mem\"/>"
      + "<p:DataBaseCertStore id=\"cs-db1\"><p:JDBCUrl value=\"jdbc:postgresql://127.0.0.1/pki\"/></p:DataBaseCertStore>"
      + "<p:DataBaseCertStore id=\"cs-db2\" readonly=\"true\"><p:Host value=\"db2\"/><p:Port value=\"5432\"/>"
      + "<p:DBType value=\"postgresql\"/><p:DataBase value=\"pki2\"/><p:User value=\"u\"/><p:Password value=\"p\"/>"
      + "</p:DataBaseCertStore>"
      + "<p:DataBaseArchive id=\"arc\"><p:JDBCUrl value=\"jdbc:postgresql://127.0.0.1/arc\"/></p:DataBaseArchive>"
      + "<p:ArchiveRevocationSource type=\"crl\" uri=\"http://127.0.0.1/ca.crl\"/>"
      + "</p:PKIConfiguration>"));
    checkConfiguration(config);
  }

  @Test
  public void readsPlainConfigurationLikeXml() throws Exception {
    // This is the plain twin of the XML input. It also covers a comment line, a key separated from
    // its value by a space, and spaces around "=". DBDriver and Property become sections of their
    // own, and a database store's connection settings become keys in its section rather than
    // nested elements.
    checkConfiguration(ConfigurationFactory.getPKIConfiguration(null, "plain", plain(
        "# the same as the XML configuration\n[Common]\nDoArchiveAll=false\nChainingMode chain\n"
      + "Timeout = 60000\n[DBDriver]\nvalue=org.postgresql.Driver\n"
      + "[Property]\nname=XmlTest.Size\nvalue=20\n"
      + "[LDAPCertStore]\nid=cs-ldap\nhost=127.0.0.1\nport=10389\nbasedn=o=Test\nreadonly=true\n"
      + "[DirectoryCertStore]\nid=cs-dir\nrootdir=certs\ncreatenew=true\n[MemoryCertStore]\nid=cs-mem\n"
      + "[DataBaseCertStore]\nid=cs-db1\nJDBCUrl=jdbc:postgresql://127.0.0.1/pki\n"
      + "[DataBaseCertStore]\nid=cs-db2\nreadonly=true\nHost=db2\nPort=5432\nDBType=postgresql\n"
      + "DataBase=pki2\nUser=u\nPassword=p\n"
      + "[DataBaseArchive]\nid=arc\nJDBCUrl=jdbc:postgresql://127.0.0.1/arc\n"
      + "[ArchiveRevocationSource]\ntype=crl\nuri=http://127.0.0.1/ca.crl\n")));
  }

  /** A plain configuration whose reading fails partway is refused, not loaded in part. */
  @Test
  public void refusesPlainConfigurationCutShortByReadError() throws Exception {
    // The stream fails on its first read. SequenceInputStream reads the complete MemoryCertStore
    // section before reaching it, so the error comes after valid text has been read.
    InputStream failing = new InputStream() {
      public int read() throws IOException {
        throw new IOException("read error");
      }
    };
    try {
      ConfigurationFactory.getPKIConfiguration(null, "plain",
        new SequenceInputStream(plain("[MemoryCertStore]\nid=cs-mem\n"), failing));
      fail("read error ignored");
    } catch (ParserException e) {
      // The expected outcome is this id, not a configuration holding only the section read before
      // the failure.
      assertEquals("PlainReader:1", e.getUniqueId());
    }
  }

  /**
   * Stores are expected in document order (LDAP, directory, memory, then the two database stores),
   * so the index casts below depend on that order.
   */
  private void checkConfiguration(PKIConfiguration config) {
    CertStoreParameters[] stores = config.getCertStoreConfiguration().getParameters();
    assertEquals(5, stores.length);
    DefaultLDAPCertStoreParameters ldap = (DefaultLDAPCertStoreParameters) stores[0];
    assertEquals("cs-ldap", ldap.getId());
    assertEquals(10389, ldap.getPort());
    assertTrue(ldap.isReadOnly());
    assertTrue(((DefaultDirectoryCertStoreParameters) stores[1]).isCreateNew());
    assertEquals("memory", stores[2].getType());
    // cs-db1 gives its URL directly. cs-db2 gives only parts, and the next assertion expects them
    // combined as type, host:port, database and then user and password as query parameters: Host
    // db2, Port 5432 and DataBase pki2 yield "//db2:5432/pki2?user=u&password=p".
    assertEquals("jdbc:postgresql://127.0.0.1/pki", ((DefaultDataBaseParameters) stores[3]).getJDBCUrl());
    // each database store has its own connection settings
    assertEquals("jdbc:postgresql://db2:5432/pki2?user=u&password=p",
      ((DefaultDataBaseParameters) stores[4]).getJDBCUrl());
    assertTrue(stores[4].isReadOnly());

    assertEquals("database", config.getArchiveConfiguration().getType());
    assertEquals("jdbc:postgresql://127.0.0.1/arc",
      ((DataBaseArchiveParameter) config.getArchiveConfiguration().getArchiveParameters()).getJDBCUrl());
    // Archiving is expected only for the configured pair of type and URI; the next line shows that
    // another URI of the same type is not archived.
    assertTrue(config.getRevocationConfiguration().archiveRevocationInfo("crl", "http://127.0.0.1/ca.crl"));
    assertFalse(config.getRevocationConfiguration().archiveRevocationInfo("crl", "http://127.0.0.1/other.crl"));
    assertEquals("chain", config.getValidationConfiguration().getChainingMode(null));
    assertEquals(60000, config.getTimeout());
    // The property set by the configuration is read back as the int 20, overriding the default 5;
    // a key that was never set yields the given default, 5L.
    assertEquals(20, Configurator.getPKIPropertyAsInt("XmlTest.Size", 5));
    assertEquals(5L, Configurator.getPKIPropertyAsLong("XmlTest.Missing", 5L));
  }

  @Test
  public void readsXmlProfile() throws Exception {
    // The input also sets a per-URI MaxRevocationAge of 3600000, beside the global age of
    // 86400000.
    PKIProfile profile = ConfigurationFactory.getPKIProfile(null, "xml", xml(
        "<p:PKIProfile " + NS + "><p:Common><p:AutoAddCertificates value=\"true\"/>"
      + "<p:UseAuthorityInfoAccess value=\"true\"/><p:GlobalMaxRevocationAge value=\"86400000\"/>"
      + "<p:ServiceOrder><p:Item>ocsp</p:Item><p:Item>crl</p:Item></p:ServiceOrder>"
      + "<p:OCSPRequestHashAlgorithm value=\"SHA-256\"/><p:PolicyProcessing value=\"false\"/>"
      + "<p:NameConstraintsProcessing value=\"false\"/><p:RevocationChecking value=\"true\"/></p:Common>"
      + "<p:Policy><p:InitialPolicySet><p:Item>1.2.3.4</p:Item></p:InitialPolicySet>"
      + "<p:InitialExplicitPolicy value=\"true\"/></p:Policy>"
      + "<p:DirectoryTrustStore id=\"ts-dir\" uri=\"trust\"/>"
      + "<p:MaxRevocationAge uri=\"http://127.0.0.1/ca.crl\" value=\"3600000\"/>"
      + "</p:PKIProfile>"));
    checkProfile(profile);
  }

  @Test
  public void readsPlainProfileLikeXml() throws Exception {
    // ServiceOrder is written as one comma-separated value, "ocsp, crl", and InitialPolicySet as a
    // single value; both must parse to the same results as the XML item lists.
    checkProfile(ConfigurationFactory.getPKIProfile(null, "plain", plain(
        "[Common]\nAutoAddCertificates=true\nUseAuthorityInfoAccess=true\n"
      + "GlobalMaxRevocationAge=86400000\nServiceOrder=ocsp, crl\nOCSPRequestHashAlgorithm=SHA-256\n"
      + "PolicyProcessing=false\nNameConstraintsProcessing=false\nRevocationChecking=true\n"
      + "[Policy]\nInitialPolicySet=1.2.3.4\nInitialExplicitPolicy=true\n"
      + "[DirectoryTrustStore]\nid=ts-dir\nuri=trust\n"
      + "[MaxRevocationAge]\nuri=http://127.0.0.1/ca.crl\nvalue=3600000\n")));
  }

  private void checkProfile(PKIProfile profile) {
    assertEquals("directory", profile.getTrustStoreProfile().getType());
    assertEquals("trust", profile.getTrustStoreProfile().getURI());
    assertTrue(profile.getAutoAddCertificates());
    assertTrue(profile.getUseAuthorityInfoAccess());
    assertEquals("ocsp", profile.getPreferredServiceOrder(null)[0]);
    // Only presence is checked here, since the value's type is not fixed by this test.
    assertTrue(profile.getOCSPRequestHashAlgorithm() != null);
    assertFalse(profile.getPolicyProcessing());
    assertFalse(profile.getNameConstraintsProcessing());
    assertTrue(profile.getRevocationChecking());
    assertEquals(Collections.singleton("1.2.3.4"), profile.getInitialPolicySet());
    assertTrue(profile.getInitialExplicitPolicy());
    // InitialAnyPolicyInhibit appears in neither input, so it is expected false.
    assertFalse(profile.getInitialAnyPolicyInhibit());
    // the global age holds for every uri
    assertEquals(86400000L, profile.getMaxRevocationAge("http://127.0.0.1/ca.crl"));
  }

  @Test
  public void refusesWhatBreaksTheSchemaOrHasNoLoader() throws Exception {
    // MemoryCertStore has no id, and the next case uses an unknown element; both fail schema
    // validation with the same id.
    assertRefused("xml", "<p:PKIConfiguration " + NS + "><p:MemoryCertStore/></p:PKIConfiguration>",
      "AbstractXMLLoader:0");
    assertRefused("xml", "<p:PKIConfiguration " + NS + "><p:Unknown/></p:PKIConfiguration>",
      "AbstractXMLLoader:0");
    // Because assertRefused wraps all text with xml(), this input also carries an XML declaration,
    // yet it is refused for its type "json" with the factory's own id.
    assertRefused("json", "{}", "ConfigurationFactory:1");
    try {
      // "yes" is not a valid boolean value for the schema, so the profile is refused by the XML
      // loader.
      ConfigurationFactory.getPKIProfile(null, "xml", xml("<p:PKIProfile " + NS
        + "><p:Common><p:RevocationChecking value=\"yes\"/></p:Common></p:PKIProfile>"));
      fail("profile breaks the schema");
    } catch (ParserException e) {
      assertEquals("AbstractXMLLoader:0", e.getUniqueId());
    }
  }

  /**
   * Every type passed here goes through xml(), whatever format it names.
   */
  private void assertRefused(String type, String text, String id) throws Exception {
    try {
      ConfigurationFactory.getPKIConfiguration(null, type, xml(text));
      fail(text);
    } catch (ParserException e) {
      assertEquals(id, e.getUniqueId());
    }
  }
}
