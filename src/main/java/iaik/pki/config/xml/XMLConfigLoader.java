/*
 * Builds a PKIConfiguration from an XML stream. It first finds a schema location, taken from a
 * system property or else from a classpath resource, and hands the namespace/location pair with
 * the stream to the inherited readDocument. Every later lookup is an XPath expression built from
 * the root element's namespace prefix. Cert stores are read first, because the configuration
 * object is constructed from them. Then the optional database archive, the Common settings, JDBC
 * driver loading, global PKI properties and archive revocation sources are applied in turn. Any
 * failure after parsing is wrapped into a ParserException with code XMLConfigLoader:0.
 */
package iaik.pki.config.xml;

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
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>XMLConfigLoader</code> class reads out the certificate stores from the XML configuration file.
 */
public class XMLConfigLoader extends AbstractXMLLoader implements ConfigLoader {

  /**
   * The logger is static, so every loader instance writes to the same "pki" log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Location of the XSD PKI document
   */
  public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";

	/**
	 * Creates a new XML configuration loader.
	 */
  public XMLConfigLoader() {
    super();
  }

  /* (non-Javadoc)
	 * @see
	 * iaik.pki.config.ConfigLoader#getPKIConfiguration(iaik.logging.TransactionId, java.io.InputStream)
	 */
  public PKIConfiguration getPKIConfiguration(TransactionId transId, InputStream in) throws ParserException {
		// The system property takes precedence; the classpath resource is consulted only when the
		// property is unset.
		String schemaLocation = System.getProperty("pki.schemaLocation");
		if (schemaLocation != null)
		  log_.debug(transId, "Ok, PKI schemaLocation found in System properties.", null);

		if (schemaLocation == null) {
			URL url = XMLConfigLoader.class.getClassLoader().getResource(PKI_SCHEMA);
			schemaLocation = (url != null) ? url.toExternalForm() : null;
			if (schemaLocation != null)
			  log_.debug(transId, "Ok, PKI schemaLocation found in resources.", null);
		}
		// With neither source available, loading stops before the stream is read at all.
		if (schemaLocation == null) {
			throw new ParserException("PKI Configuration Schemalocation not"
					+ " defined. Define first system parameter "
					+ "\"pki.schemaLocation\" using "
					+ "System.setProperty(String, String) or via -D option of "
					+ "the VM.", null, "XMLProfileLoader:3");
		}
		// The pair has the xsi:schemaLocation form: the namespace, one space, then the location,
		// for example a namespace followed by a file: URL ending in IAIK-PKI-1.0.xsd.
		String schemaLocationPair = PKI_NS + " " + schemaLocation;

	  // This call sits outside the try below, so a ParserException it raises reaches the caller
	  // with its own code instead of XMLConfigLoader:0.
	  Document configDocument = readDocument(in, schemaLocationPair);


    try {

  		log_.debug(transId, "Reading out XML configuration", null);
      String nsPrefix = configDocument.getDocumentElement().getPrefix();
      // A root element without a prefix yields an empty string here, so the concatenations below
      // never contain the text "null". With prefix "pki", commonXPath becomes
      // "/pki:PKIConfiguration/pki:Common/".
      nsPrefix = (nsPrefix == null) ? "" : nsPrefix;
      String baseXPath = "/"+nsPrefix+":PKIConfiguration/";
      String commonXPath = baseXPath+nsPrefix+":Common/";

      // read out information regarding configured certstores
		  log_.debug(transId, "Reading out certstore parameters", null);
      // The cert stores must be read first because the configuration object takes them in its
      // constructor; the archive and all later settings are set on that object afterwards.
      DefaultPKIConfiguration config = new DefaultPKIConfiguration(readCertStores(transId, configDocument));
      addDataBaseArchive(transId, configDocument, config);

      // set doArchiveAll setting if needed
      Node doArchiveAll = XPathAPI.selectSingleNode(configDocument, commonXPath + nsPrefix + ":DoArchiveAll/@value");
      // Each Common setting is optional, and the configuration keeps whatever default it already
      // has when its element is absent.
      if (doArchiveAll != null) {
        boolean bDoArchiveAll = readBoolean(doArchiveAll.getNodeValue());
        log_.debug(transId, "Found doArchiveAll setting in XML config with value: "+bDoArchiveAll, null);
        config.setDoArchiveAll(bDoArchiveAll);
      }

      // set chaining mode if needed
      Node chainingMode = XPathAPI.selectSingleNode(configDocument, commonXPath + nsPrefix + ":ChainingMode/@value");
      if (chainingMode != null) {
        String szChainingMode = chainingMode.getNodeValue();
        log_.debug(transId, "Found chaining mode setting in XML config with value: "+szChainingMode, null);
        config.setChainingMode(szChainingMode);
      }

      // set timeout setting if needed
      Node timeout = XPathAPI.selectSingleNode(configDocument, commonXPath + nsPrefix + ":Timeout/@value");
      if (timeout != null) {
        int nTimeout = readInt("Timeout", timeout.getNodeValue(), true);
        log_.debug(transId, "Found timeout setting in XML config with value: "+nTimeout, null);
        config.setTimeout(nTimeout);
      }

      // check for db drivers
      NodeList dbDrivers = XPathAPI.selectNodeList(configDocument, commonXPath + nsPrefix + ":DBDriver");
      // Each driver class is loaded on its own, and a failure is only logged as a warning, so one
      // bad driver name neither stops the others nor aborts the configuration.
      for (int i=0; i<dbDrivers.getLength(); i++) {
        Element dbDriverElem = (Element)dbDrivers.item(i);
        try {
          // try to load db driver class
          log_.debug(transId, "Loading DB driver: "+dbDriverElem.getAttribute("value"), null);
          ReflectionLookup.loadClass(dbDriverElem.getAttribute("value"));
        } catch (Exception ex) {
          log_.warn(transId, "Cannot load JDBC driver: "+dbDriverElem.getAttribute("value"), ex);
        }
      }


      // set all PKI properties
      NodeList props = XPathAPI.selectNodeList(configDocument, commonXPath + nsPrefix + ":Property");
      // Configurator.setPKIProperty is applied at once, so these properties stay set even if a
      // later step throws and the method ends with a ParserException.
      for (int i=0; i<props.getLength(); i++) {
        Element prop = (Element)props.item(i);
        String szPropName = prop.getAttribute("name");
        String szPropValue = prop.getAttribute("value");
        log_.debug(transId, "Setting PKI parameter: "+szPropName+"="+szPropValue, null);
        Configurator.setPKIProperty(szPropName, szPropValue);
      }

      // check for Archive Revocation Source entries
      NodeList archSources = XPathAPI.selectNodeList(configDocument, baseXPath + nsPrefix
          + ":ArchiveRevocationSource");
      for (int i=0; i<archSources.getLength(); i++) {
        Element archiveSourceElem = (Element)archSources.item(i);
        // Both attributes are passed through unchecked; under the DOM rules an absent attribute
        // reads as an empty string, not null.
        config.setArchiveRevocationInfo(archiveSourceElem.getAttribute("type"), archiveSourceElem.getAttribute("uri"));
      }

			return config;
    } catch (Exception ex) {
      throw new ParserException("Error while reading XML configuration.", ex, "XMLConfigLoader:0");
    }
  }

  /**
   * Reads an embedded database archive in the PKI configuration.
   * @param transId transaction identifier
   * @param configDocument the parsed XML configuration document
   * @param config PKIConfiguration to which to add the archive
   * @throws ParserException
   * @throws TransformerException
   */
  private void addDataBaseArchive(TransactionId transId, Document configDocument, DefaultPKIConfiguration config) throws ParserException, TransformerException {
    String nsPrefix = configDocument.getDocumentElement().getPrefix();
    nsPrefix = (nsPrefix == null) ? "" : nsPrefix;

    String certstorecredXPath = "/"+nsPrefix+":PKIConfiguration/";


    // selectSingleNode returns only the first match, so at most one DataBaseArchive element is
    // used even if the document holds several.
    Node archXMLNode = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":DataBaseArchive");
    if (archXMLNode != null) {
      log_.debug(transId, "Found archive in XML configuration.", null);
      Element elem = (Element)archXMLNode;
      certstorecredXPath += nsPrefix + ":DataBaseArchive/";
			// check whether we are using params or URL to specify DB
      Node dataBaseURL = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":JDBCUrl/@value");
      DefaultDataBaseParameters params = null;
      // A JDBCUrl child selects the URL form of the parameters. Otherwise the else branch expects
      // all six child elements, Host, Port, DBType, DataBase, User and Password, because it
      // dereferences each selected node directly, and the caller wraps any resulting exception.
      if (dataBaseURL != null) {
			  params = new DefaultDataBaseParameters(
			    elem.getAttribute("id"),
					dataBaseURL.getNodeValue(),
          readBoolean(elem.getAttribute("readonly"))
        );
      }
      else {
        // Host
				String dataBaseHost = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":Host/@value").getNodeValue(); 
				// Port
				int dataBasePort = readInt(XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":Port/@value").getNodeValue(), 389); 
				// DBType
				String dataBaseType = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":DBType/@value").getNodeValue(); 
				// DataBase
				String dataBaseName = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":DataBase/@value").getNodeValue();
        // Username
				String userName = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":User/@value").getNodeValue(); 
				// Password
				String passWord = XPathAPI.selectSingleNode(configDocument, certstorecredXPath + nsPrefix + ":Password/@value").getNodeValue();
        // create database params instance
        params = new DefaultDataBaseParameters(
            elem.getAttribute("id"),
            dataBaseType,
            dataBaseHost,
            dataBasePort, 
            dataBaseName,
            userName, 
            passWord, 
            readBoolean(elem.getAttribute("readonly"))
        );
			}
      // The archive is registered under the DATABASE archive type.
      config.setArchive(ArchiveTypes.DATABASE, params);
    }
  }

  /**
   * Returns the cert store parameters grouped by kind, LDAP, then Directory, then Memory, then
   * DataBase, rather than in document order. An empty result is a zero-length array.
   */
  private CertStoreParameters[] readCertStores(TransactionId transId, Document configDocument) throws ParserException, TransformerException {
    // read out root node
    String nsPrefix = configDocument.getDocumentElement().getPrefix();
    nsPrefix = (nsPrefix == null) ? "" : nsPrefix;

    String certstorecredXPath = "/"+nsPrefix+":PKIConfiguration/";

    CertStoreParameters retParams;
    Vector vecParams = new Vector();

    // iterate over all LDAP certstores
    NodeList ldapCSCs = XPathAPI.selectNodeList(configDocument, certstorecredXPath + nsPrefix + ":LDAPCertStore");
    log_.debug(transId, "Number of LDAP certstores in XML configuration: "+ldapCSCs.getLength(), null);
    for (int i=0; i<ldapCSCs.getLength(); i++) {
      Element elem = (Element)ldapCSCs.item(i);

      retParams = new DefaultLDAPCertStoreParameters(
          elem.getAttribute("id"),
          elem.getAttribute("host"),
          readInt(elem.getAttribute("port"), 389), 
          elem.getAttribute("basedn"),
          readBoolean(elem.getAttribute("readonly"))
      );
      vecParams.addElement(retParams);
    }

    // iterate over all Directory certstores
    NodeList dirCSCs = XPathAPI.selectNodeList(configDocument, certstorecredXPath + nsPrefix + ":DirectoryCertStore");
    log_.debug(transId, "Number of Directory certstores in XML configuration: "+dirCSCs.getLength(), null);
    for (int i=0; i<dirCSCs.getLength(); i++) {
      Element elem = (Element)dirCSCs.item(i);

      retParams = new DefaultDirectoryCertStoreParameters(
          elem.getAttribute("id"),
          elem.getAttribute("rootdir"),
          readBoolean(elem.getAttribute("createnew")),
          readBoolean(elem.getAttribute("readonly"))
      );

      vecParams.addElement(retParams);
    }

    // iterate over all Memory based certstores
    NodeList memCSCs = XPathAPI.selectNodeList(configDocument, certstorecredXPath + nsPrefix + ":MemoryCertStore");
    log_.debug(transId, "Number of Memory certstores in XML configuration: "+memCSCs.getLength(), null);
    for (int i=0; i<memCSCs.getLength(); i++) {
      Element elem = (Element)memCSCs.item(i);

      // Only the id attribute of a memory store is read; the other two arguments are fixed as
      // false and "memory".
      retParams = new GenericCertStoreParameters(
          elem.getAttribute("id"),
          false,
          "memory"
      );

      vecParams.addElement(retParams);
    }

    // iterate over all DataBase certstores
    NodeList dbCSCs = XPathAPI.selectNodeList(configDocument, certstorecredXPath + nsPrefix + ":DataBaseCertStore");
    log_.debug(transId, "Number of DataBase certstores in XML configuration: "+dbCSCs.getLength(), null);
    for (int i=0; i<dbCSCs.getLength(); i++) {
      Element elem = (Element)dbCSCs.item(i);
			// The XPath positional index is 1-based, so i = 0 selects DataBaseCertStore[1]. The
			// index is needed because the child lookups below are evaluated from the document
			// root, and without it every store would read the first store's Host, Port and other
			// values.
			String newcertstorecredXPath = certstorecredXPath + nsPrefix + ":DataBaseCertStore[" + (i + 1) + "]/";
			// check whether we are using params or URL to specify DB
      Node dataBaseURL = XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":JDBCUrl/@value");
      DefaultDataBaseParameters dbParams = null;
      if (dataBaseURL != null) {
			  dbParams = new DefaultDataBaseParameters(
			    elem.getAttribute("id"),
					dataBaseURL.getNodeValue(),
          readBoolean(elem.getAttribute("readonly"))
        );
      }
      else {
        // Host
				String dataBaseHost = XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":Host/@value").getNodeValue(); 
				// Port
				int dataBasePort = readInt(XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":Port/@value").getNodeValue(), 389);
				// DBType
				String dataBaseType = XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":DBType/@value").getNodeValue(); 
				// DataBase
				String dataBaseName = XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":DataBase/@value").getNodeValue();
        // Username
				String userName = XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":User/@value").getNodeValue(); 
				// Password
				String passWord = XPathAPI.selectSingleNode(configDocument, newcertstorecredXPath + nsPrefix + ":Password/@value").getNodeValue();
        // create database params instance
        dbParams = new DefaultDataBaseParameters(
            elem.getAttribute("id"),
            dataBaseType,
            dataBaseHost,
            dataBasePort, 
            dataBaseName,
            userName, 
            passWord, 
            readBoolean(elem.getAttribute("readonly"))
        );
			}

      // Both branches assign dbParams, so a non-null entry is always added for each
      // DataBaseCertStore element.
      vecParams.addElement(dbParams);
    }

    log_.debug(transId, "Number of total found certstores in XML config: "+vecParams.size(), null);
    CertStoreParameters[] ret = new CertStoreParameters[vecParams.size()];
    // The array is sized to the vector first, so copyInto fills it exactly with no trailing nulls.
    vecParams.copyInto(ret);

    return ret;
  }

  /* (non-Javadoc)
	 * @see iaik.pki.config.ConfigLoader#getType()
	 */
  public String getType() {
    // Reports "xml" as this loader's type identifier.
    return "xml";
  }

}
