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
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;

public class ConfigurationFactoryTest {

  private static final String NS = "xmlns:p=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\"";

  private static InputStream xml(String s) throws Exception {
    return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s).getBytes("UTF-8"));
  }

  @Test
  public void readsXmlConfiguration() throws Exception {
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

    CertStoreParameters[] stores = config.getCertStoreConfiguration().getParameters();
    assertEquals(5, stores.length);
    DefaultLDAPCertStoreParameters ldap = (DefaultLDAPCertStoreParameters) stores[0];
    assertEquals("cs-ldap", ldap.getId());
    assertEquals(10389, ldap.getPort());
    assertTrue(ldap.isReadOnly());
    assertTrue(((DefaultDirectoryCertStoreParameters) stores[1]).isCreateNew());
    assertEquals("memory", stores[2].getType());
    assertEquals("jdbc:postgresql://127.0.0.1/pki", ((DefaultDataBaseParameters) stores[3]).getJDBCUrl());
    // each database store has its own connection settings
    assertEquals("jdbc:postgresql://db2:5432/pki2?user=u&password=p",
      ((DefaultDataBaseParameters) stores[4]).getJDBCUrl());
    assertTrue(stores[4].isReadOnly());

    assertEquals("database", config.getArchiveConfiguration().getType());
    assertEquals("jdbc:postgresql://127.0.0.1/arc",
      ((DataBaseArchiveParameter) config.getArchiveConfiguration().getArchiveParameters()).getJDBCUrl());
    assertTrue(config.getRevocationConfiguration().archiveRevocationInfo("crl", "http://127.0.0.1/ca.crl"));
    assertFalse(config.getRevocationConfiguration().archiveRevocationInfo("crl", "http://127.0.0.1/other.crl"));
    assertEquals("chain", config.getValidationConfiguration().getChainingMode(null));
    assertEquals(60000, config.getTimeout());
    assertEquals(20, Configurator.getPKIPropertyAsInt("XmlTest.Size", 5));
    assertEquals(5L, Configurator.getPKIPropertyAsLong("XmlTest.Missing", 5L));
  }

  @Test
  public void readsXmlProfile() throws Exception {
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

    assertEquals("directory", profile.getTrustStoreProfile().getType());
    assertEquals("trust", profile.getTrustStoreProfile().getURI());
    assertTrue(profile.getAutoAddCertificates());
    assertTrue(profile.getUseAuthorityInfoAccess());
    assertEquals("ocsp", profile.getPreferredServiceOrder(null)[0]);
    assertTrue(profile.getOCSPRequestHashAlgorithm() != null);
    assertFalse(profile.getPolicyProcessing());
    assertFalse(profile.getNameConstraintsProcessing());
    assertTrue(profile.getRevocationChecking());
    assertEquals(Collections.singleton("1.2.3.4"), profile.getInitialPolicySet());
    assertTrue(profile.getInitialExplicitPolicy());
    assertFalse(profile.getInitialAnyPolicyInhibit());
    // the global age holds for every uri
    assertEquals(86400000L, profile.getMaxRevocationAge("http://127.0.0.1/ca.crl"));
  }

  @Test
  public void refusesWhatBreaksTheSchemaOrHasNoLoader() throws Exception {
    assertRefused("xml", "<p:PKIConfiguration " + NS + "><p:MemoryCertStore/></p:PKIConfiguration>",
      "AbstractXMLLoader:0");
    assertRefused("xml", "<p:PKIConfiguration " + NS + "><p:Unknown/></p:PKIConfiguration>",
      "AbstractXMLLoader:0");
    assertRefused("json", "{}", "ConfigurationFactory:1");
    try {
      ConfigurationFactory.getPKIProfile(null, "xml", xml("<p:PKIProfile " + NS
        + "><p:Common><p:RevocationChecking value=\"yes\"/></p:Common></p:PKIProfile>"));
      fail("profile breaks the schema");
    } catch (ParserException e) {
      assertEquals("AbstractXMLLoader:0", e.getUniqueId());
    }
  }

  private void assertRefused(String type, String text, String id) throws Exception {
    try {
      ConfigurationFactory.getPKIConfiguration(null, type, xml(text));
      fail(text);
    } catch (ParserException e) {
      assertEquals(id, e.getUniqueId());
    }
  }
}
