package iaik.pki.config.plain;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIProfile;
import iaik.pki.config.ParserException;
import iaik.pki.config.ProfileLoader;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreTypes;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Reads a PKI profile from the plain format: the same settings as the XML profile, one section a
 * trust store or setting group, keys named after the XML elements and attributes; the items of a
 * list are separated by commas or spaces:
 * <pre>
 *   [Common]
 *   AutoAddCertificates = true
 *   UseAuthorityInfoAccess = true
 *   GlobalMaxRevocationAge = 86400000
 *   ServiceOrder = ocsp, crl
 *   OCSPRequestHashAlgorithm = SHA-1
 *   PolicyProcessing = true
 *   NameConstraintsProcessing = true
 *   RevocationChecking = true
 *   [Policy]
 *   InitialPolicySet = 2.5.29.32.0
 *   InitialPolicyMappingInhibit = false
 *   InitialExplicitPolicy = false
 *   InitialAnyPolicyInhibit = false
 *   [DirectoryTrustStore]
 *   id = ts-dir
 *   uri = trust
 *   [MaxRevocationAge]
 *   uri = http://crl.example.org/ca.crl
 *   value = 3600000
 * </pre>
 * The trust store is the first of the sections DataBaseTrustStore (id, uri), DirectoryTrustStore
 * (id, uri) and MemoryTrustStore (id).
 */
public class PlainProfileLoader implements ProfileLoader {

  public PKIProfile getPKIProfile(TransactionId transactionId, InputStream in)
    throws ParserException {
    PlainReader reader = new PlainReader(in);
    DefaultTrustStoreProfile trustStore = null;
    Section section = reader.getSection("DataBaseTrustStore");
    if (section != null) {
      trustStore = new DefaultTrustStoreProfile(PlainParamReader.readString(section, "id", false),
        TrustStoreTypes.DB2, PlainParamReader.readString(section, "uri", false));
    } else if ((section = reader.getSection("DirectoryTrustStore")) != null) {
      trustStore = new DefaultTrustStoreProfile(PlainParamReader.readString(section, "id", false),
        TrustStoreTypes.DIRECTORY, PlainParamReader.readString(section, "uri", false));
    } else if ((section = reader.getSection("MemoryTrustStore")) != null) {
      trustStore = new DefaultTrustStoreProfile(PlainParamReader.readString(section, "id", false),
        TrustStoreTypes.MEMORY, null);
    }
    DefaultPKIProfile profile = new DefaultPKIProfile(trustStore);

    Section common = reader.getSection("Common");
    if (common != null) {
      if (common.getParameter("AutoAddCertificates") != null) {
        profile.setAutoAddCertificates(PlainParamReader.readBoolean(common, "AutoAddCertificates", false));
      }
      if (common.getParameter("UseAuthorityInfoAccess") != null) {
        profile.setUseAuthorityInfoAccess(PlainParamReader.readBoolean(common, "UseAuthorityInfoAccess", false));
      }
      if (common.getParameter("GlobalMaxRevocationAge") != null) {
        profile.setMaxRevocationAge(PlainParamReader.readLong(common, "GlobalMaxRevocationAge", false));
        profile.setGlobalMaxRevocationAge(true);
      }
      if (common.getParameter("ServiceOrder") != null) {
        profile.setPreferredServiceOrder(readList(common, "ServiceOrder"));
      }
      if (common.getParameter("OCSPRequestHashAlgorithm") != null) {
        try {
          profile.setOCSPRequestHashAlgorithm(AlgorithmID.getAlgorithmID(
            PlainParamReader.readString(common, "OCSPRequestHashAlgorithm", false)));
        } catch (NoSuchAlgorithmException e) {
          throw new ParserException("No such algorithm.", e, "PlainProfileLoader:1");
        }
      }
      if (common.getParameter("PolicyProcessing") != null) {
        profile.setPolicyProcessing(PlainParamReader.readBoolean(common, "PolicyProcessing", false));
      }
      if (common.getParameter("NameConstraintsProcessing") != null) {
        profile.setNameConstraintsProcessing(PlainParamReader.readBoolean(common, "NameConstraintsProcessing", false));
      }
      if (common.getParameter("RevocationChecking") != null) {
        profile.setRevocationChecking(PlainParamReader.readBoolean(common, "RevocationChecking", false));
      }
    }
    Section policy = reader.getSection("Policy");
    if (policy != null) {
      if (policy.getParameter("InitialPolicySet") != null) {
        profile.setInitialPolicySet(new HashSet(Arrays.asList(readList(policy, "InitialPolicySet"))));
      }
      if (policy.getParameter("InitialPolicyMappingInhibit") != null) {
        profile.setInitialPolicyMappingInhibit(PlainParamReader.readBoolean(policy, "InitialPolicyMappingInhibit", false));
      }
      if (policy.getParameter("InitialExplicitPolicy") != null) {
        profile.setInitialExplicitPolicy(PlainParamReader.readBoolean(policy, "InitialExplicitPolicy", false));
      }
      if (policy.getParameter("InitialAnyPolicyInhibit") != null) {
        profile.setInitialAnyPolicyInhibit(PlainParamReader.readBoolean(policy, "InitialAnyPolicyInhibit", false));
      }
    }
    Section[] ages = reader.getSections("MaxRevocationAge");
    for (int i = 0; i < ages.length; i++) {
      profile.setMaxRevocationAge(PlainParamReader.readString(ages[i], "uri", false),
        PlainParamReader.readLong(ages[i], "value", false));
    }
    return profile;
  }

  /**
   * Reads a list whose items are separated by commas or spaces.
   */
  private static String[] readList(Section section, String key) throws ParserException {
    return PlainParamReader.readString(section, key, false).trim().split("[,\\s]+");
  }

  /**
   * @return "plain"
   */
  public String getType() {
    return "plain";
  }
}
