/*
 * Turns a PKI profile XML stream into a PKIProfile. getPKIProfile first picks a schema location,
 * trying the "pki.schemaLocation" system property, then the bundled PKI_SCHEMA resource, and
 * failing if neither is found. It then has readDocument parse and validate the stream against that
 * schema. Next it reads the trust store through readTrustStoreProfile, and the optional Common,
 * Policy and per-URI revocation settings through XPath queries. All of these queries are built
 * from the root element's prefix. An absent element leaves the profile's own default in place, and
 * XPath failures are wrapped in a ParserException.
 */
package iaik.pki.config.xml;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIProfile;
import iaik.pki.config.ParserException;
import iaik.pki.config.ProfileLoader;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreTypes;

import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML based profile configuration loader.
 * Prerequisite: <pre>System.setProperty("pki.schemaLocation", "path to the xsd for pki configuration");</pre>
 * or the default xsd is used.
 * 
 *
 */
public class XMLProfileLoader extends AbstractXMLLoader implements
		ProfileLoader {

	/**
	 * Logger.
	 */
	protected static Log log_ = LogFactory.getLog("pki");

	/**
	 * location of the default pki scehma.
	 */
	public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";

	/**
	 * Reads all parameters for the truststore.
	 * 
	 * @param transactionId
	 *          the transaction id
	 * @param doc
	 *          the document
	 * @return the truststore profile
	 * @throws TransformerException
	 *           if an error occurs during parsing
	 */
	private TrustStoreProfile readTrustStoreProfile(
			TransactionId transactionId, Document doc) throws TransformerException {
		// The root element's prefix is reused in every step of the XPath; for example, a root
		// "p:PKIProfile" gives "/p:PKIProfile/p:DataBaseTrustStore", while an unprefixed root
		// leaves a bare ":" before each name.
		String prefix = doc.getDocumentElement().getPrefix();
		if (prefix == null) {
			prefix = "";
		}
		String profilePath = "/" + prefix + ":PKIProfile/";

		// The three store kinds are tried in a fixed order, database, then directory, then memory,
		// and the first one found is returned, so an earlier kind wins if several are present.
		Node node = XPathAPI.selectSingleNode(doc, profilePath + prefix
				+ ":DataBaseTrustStore");

		if (node != null) {
			log_.debug(transactionId, "Found database truststore in xml profile.",
					null);
			Element elm = (Element) node;
			// Under DOM rules, getAttribute yields an empty string rather than null when "id" or
			// "uri" is missing.
			return new DefaultTrustStoreProfile(elm.getAttribute("id"), TrustStoreTypes.DB2, elm
					.getAttribute("uri"));
		}

		node = XPathAPI.selectSingleNode(doc, profilePath + prefix
				+ ":DirectoryTrustStore");

		if (node != null) {
			log_.debug(transactionId, "Found directory truststore in xml profile.",
					null);
			Element elm = (Element) node;
			return new DefaultTrustStoreProfile(elm.getAttribute("id"), TrustStoreTypes.DIRECTORY,
					elm.getAttribute("uri"));
		}

		node = XPathAPI.selectSingleNode(doc, profilePath + prefix
				+ ":MemoryTrustStore");

		if (node != null) {
			log_.debug(transactionId, "Found memory truststore in xml profile.",
					null);
			Element elm = (Element) node;
			// A memory store is built without a URI, so null is passed where the other kinds pass
			// the "uri" attribute.
			return new DefaultTrustStoreProfile(elm.getAttribute("id"), TrustStoreTypes.MEMORY,
					null);
		}
		// When none of the three elements exists, null reaches the DefaultPKIProfile constructor
		// in getPKIProfile.
		return null;
	}

	/**
	 * Reads a PKIProfile.
	 * 
	 * @param transactionId
	 *          the transaction id for logging
	 * @param is
	 *          the input stream of the profile
	 * @return the pki profile
	 * @throws ParserException
	 *           if an error occurs while reading the profile
	 */
	public PKIProfile getPKIProfile(TransactionId transactionId, InputStream is)
			throws ParserException {
		// A location set as a system property takes priority over the schema bundled on the
		// classpath.
		String schemaLocation = System.getProperty("pki.schemaLocation");

		if (schemaLocation != null) {
			log_.debug(transactionId, "Ok, PKI schemaLocation found in System properties.", null);
		}

		if (schemaLocation == null) {
			// getResource returns null when the resource is not on the class path, which leaves
			// schemaLocation null and leads to the exception below.
			URL schemaUrl = XMLConfigLoader.class.getClassLoader().getResource(PKI_SCHEMA);
			if (schemaUrl != null) {
				schemaLocation = schemaUrl.toExternalForm();
			}
			
			if (schemaLocation != null) {
				log_.debug(transactionId, "Ok, PKI schemaLocation found in resources.", null);
			}
		}

		if (schemaLocation == null) {
			throw new ParserException(
					"PKI Configuration Schemalocation not defined. Define first system parameter \"pki.schemaLocation\" using System.setProperty(String, String) or via -D option of the VM.",
					null, "XMLProfileLoader:3");
		}

		// The external-schemaLocation value is a "namespace location" pair separated by a space,
		// which binds the profile namespace to the chosen schema; because it is non-null,
		// readDocument also turns on validation.
		Document doc = readDocument(is, PKI_NS + " " + schemaLocation);
		try {
			String prefix = doc.getDocumentElement().getPrefix();
			if (prefix == null) {
				prefix = "";
			}
			// These paths use the same prefix scheme as readTrustStoreProfile; for example, prefix
			// "p" gives commonPath "/p:PKIProfile/p:Common/".
			String profilePath = "/" + prefix + ":PKIProfile/";
			String commonPath = profilePath + prefix + ":Common/";
			String policyPath = profilePath + prefix + ":Policy/";

			log_.debug(transactionId, "Reading xml profile.", null);
			// The trust store must be read first, because it is the constructor argument of the
			// profile.
			DefaultPKIProfile profile = new DefaultPKIProfile(readTrustStoreProfile(
					transactionId, doc));

			// Each optional setting follows this pattern: select the "value" attribute and, only
			// when it is present, parse it and set it. readBoolean yields true only for "true" in
			// any letter case, and any other text yields false.
			Node node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":AutoAddCertificates/@value");
			if (node != null) {
				log_.debug(transactionId,
						"Found autoaddcertificate setting in xml profile with value: "
								+ readBoolean(node.getNodeValue()), null);
				profile.setAutoAddCertificates(readBoolean(node.getNodeValue()));
			}

			node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":UseAuthorityInfoAccess/@value");
			if (node != null) {
				log_.debug(transactionId, "Found AIA setting in xml profile with value: "
						+ readBoolean(node.getNodeValue()), null);
				profile.setUseAuthorityInfoAccess(readBoolean(node.getNodeValue()));
			}

			node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":GlobalMaxRevocationAge/@value");
			// readLong already runs inside the debug message, so a non-numeric value throws a
			// ParserException before anything is set.
			if (node != null) {
				log_.debug(transactionId,
						"Found global max revocation setting in xml profile with value: "
								+ readLong(node.getNodeValue()), null);
				profile.setMaxRevocationAge(readLong(node.getNodeValue()));
				// The flag marks the single age just set as applying globally, unlike the per-URI
				// ages read at the end.
				profile.setGlobalMaxRevocationAge(true);
			}

			// Items are kept in document order, and each one contributes the value of its first
			// child node, normally its text.
			NodeList nl = XPathAPI.selectNodeList(doc, commonPath + prefix
					+ ":ServiceOrder/" + prefix + ":Item");
			if (nl.getLength() > 0) {
				String sOrder[] = new String[nl.getLength()];
				for (int i = 0; i < nl.getLength(); i++) {
					sOrder[i] = nl.item(i).getChildNodes().item(0).getNodeValue();
				}
				log_.debug(transactionId, "Found service order in xml profile: "
						+ Arrays.asList(sOrder), null);
				profile.setPreferredServiceOrder(sOrder);
			}

			node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":OCSPRequestHashAlgorithm/@value");
			if (node != null) {
				try {
					log_.debug(transactionId, "Found ocsp hash algorithm in xml profile: "
							+ node.getNodeValue(), null);
					// AlgorithmID resolves the name, and an unknown name ends the whole load with
					// a ParserException.
					profile.setOCSPRequestHashAlgorithm(AlgorithmID.getAlgorithmID(node
							.getNodeValue()));
				} catch (NoSuchAlgorithmException nsae) {
					throw new ParserException("No such algorithm.", nsae,
							"PlainProfileLoader:1");
				}
			}

			node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":PolicyProcessing/@value");
			if (node != null) {
				log_.debug(transactionId,
						"Found policy processing setting in xml profile with value: "
								+ readBoolean(node.getNodeValue()), null);
				profile.setPolicyProcessing(readBoolean(node.getNodeValue()));
			}

			node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":NameConstraintsProcessing/@value");

			if (node != null) {
				log_.debug(transactionId,
						"Found name constraints processing setting in xml profile with value: "
								+ readBoolean(node.getNodeValue()), null);
				profile.setNameConstraintsProcessing(readBoolean(node.getNodeValue()));
			}

			node = XPathAPI.selectSingleNode(doc, commonPath + prefix
					+ ":RevocationChecking/@value");

			if (node != null) {
				log_
						.debug(transactionId,
								"Found revocation checking processing setting in xml profile with value: "
										+ readBoolean(node.getNodeValue()), null);
				profile.setRevocationChecking(readBoolean(node.getNodeValue()));
			}			
			
			nl = XPathAPI.selectNodeList(doc, policyPath + prefix
					+ ":InitialPolicySet/" + prefix + ":Item");
			if (nl.getLength() > 0) {
				String policies[] = new String[nl.getLength()];
				for (int i = 0; i < nl.getLength(); i++) {
					policies[i] = nl.item(i).getChildNodes().item(0).getNodeValue();
				}
				log_.debug(transactionId, "Found initial policy set in xml profile: "
						+ Arrays.asList(policies), null);
				// Placing the policies in a HashSet drops duplicate policy identifiers and the
				// order of the items.
				profile.setInitialPolicySet(new HashSet(Arrays.asList(policies)));
			}

			node = XPathAPI.selectSingleNode(doc, policyPath + prefix
					+ ":InitialPolicyMappingInhibit/@value");
			if (node != null) {
				log_
						.debug(transactionId,
								"Found initial policy mapping inhibit setting in xml profile with value: "
										+ readBoolean(node.getNodeValue()), null);
				profile.setInitialPolicyMappingInhibit(readBoolean(node.getNodeValue()));
			}

			node = XPathAPI.selectSingleNode(doc, policyPath + prefix
					+ ":InitialExplicitPolicy/@value");
			if (node != null) {
				log_
						.debug(transactionId,
								"Found initial explicit policy inhibit setting in xml profile with value: "
										+ readBoolean(node.getNodeValue()), null);
				profile.setInitialExplicitPolicy(readBoolean(node.getNodeValue()));
			}

			node = XPathAPI.selectSingleNode(doc, policyPath + prefix
					+ ":InitialAnyPolicyInhibit/@value");
			if (node != null) {
				log_
						.debug(transactionId,
								"Found initial any policy inhibit setting in xml profile with value: "
										+ readBoolean(node.getNodeValue()), null);
				profile.setInitialAnyPolicyInhibit(readBoolean(node.getNodeValue()));
			}

			// These entries sit directly under PKIProfile rather than under Common or Policy, and
			// each sets an age for its own "uri". A missing "value" reads as an empty string, and
			// readLong rejects it.
			nl = XPathAPI.selectNodeList(doc, profilePath + prefix
					+ ":MaxRevocationAge");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element elm = ((Element) nl.item(i));
					log_.debug(transactionId, "Found max revocation entry in xml profile: uri="
							+ elm.getAttribute("uri") + "  value="
							+ elm.getAttribute("value"), null);
					profile.setMaxRevocationAge(elm.getAttribute("uri"), readLong(elm
							.getAttribute("value")));
				}
			}

			return profile;
		} catch (TransformerException te) {
			throw new ParserException("Error while reading XML profile.", te,
					"XMLProfileLoader:0");
		}
	}

	/**
	 * Returns the type of the loader.
	 * 
	 * @return the "xml" String
	 */
	public String getType() {
		return "xml";
	}
}
