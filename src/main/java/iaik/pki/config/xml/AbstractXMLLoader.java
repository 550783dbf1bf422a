package iaik.pki.config.xml;

import iaik.pki.config.ParserException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Basic methods and constants for xml parsing.
 * 
 * 
 */
abstract class AbstractXMLLoader {

  /**
   * property for setting the external schemalocation.
   */
  private final static String externalSchemaLocation = "http://apache.org/xml/properties/schema/external-schemaLocation";

  /**
   * Schema language value for XML Schema validation.
   */
  protected final static String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  /**
   * Property for choosing a schemalanguage.
   */
  protected final static String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  /**
   * namespace URI this loader is using for reading qualified documents.
   */
  protected final static String PKI_NS = "http://www.iaik.tugraz.at/namespace/pki/20041109#";

  /**
   * Parses a string to an integer value.
   * 
   * @param value
   *            a value if the parameter to parse
   * @param defaultValue
   *            default value to use if no value is present
   * @return the integer value (or the default value if none is present)
   * @throws ParserException
   *             if an error occurs while parsing the value
   */
  protected int readInt(String value, int defaultValue) throws ParserException {
    try {
      // Only null falls back to the default; an empty or non-numeric string fails.
      return (value == null) ? defaultValue : Integer.valueOf(value);
    } catch (NumberFormatException nfe) {
      throw new ParserException("Error while converting to int value.", nfe,
          "AbstractXMLLoader:4");
    }
  }

  /**
   * Parses a string to an integer value.
   * 
   * @param name
   *            a name of the parameter to parse
   * @param value
   *            a value if the parameter to parse
   * @param rejectNegative
   *            if true, negative values are rejected
   * @return the integer value
   * @throws ParserException
   *             if an error occurs while parsing the value
   */
  protected int readInt(String name, String value, boolean rejectNegative)
      throws ParserException {
    try {
      // A null or non-numeric value raises NumberFormatException, which becomes a ParserException
      // below.
      int i = Integer.valueOf(value);
      if (rejectNegative && (i < 0)) {
        throw new ParserException("Parameter \"" + name
            + "\" must not be negative.", null, "AbstractXMLLoader:2");
      }
      return i;
    } catch (NumberFormatException nfe) {
      throw new ParserException("Error while converting to int value.", nfe,
          "AbstractXMLLoader:3");
    }
  }

  /**
   * Parses a string to a long value.
   * 
   * @param value
   *            the value to parse
   * @return the long value
   * @throws ParserException
   *             if an error occurs while parsing
   */
  protected long readLong(String value) throws ParserException {
    try {
      // Null or empty input also throws NumberFormatException here, so absent attributes fail
      // rather than default.
      return Long.valueOf(value);
    } catch (NumberFormatException nfe) {
      throw new ParserException("Error while converting to long value.", nfe,
          "AbstractXMLLoader:1");
    }
  }

  /**
   * Parses a string to a boolean value.
   * 
   * @param value
   *            the value to parse
   * @return the boolean value
   */
  protected boolean readBoolean(String value) {
    // Never throws: null, empty and unrecognised strings all give false.
    return Boolean.valueOf(value).booleanValue();
  }

  /**
   * Reads an xml document from an stream an returns a XML document.
   * 
   * @param is
   *            the xml input stream
   * @param schemaLocation
   *            the optional schemalocation
   * @return the xml document
   * @throws ParserException
   *             if an error occurs while reading the document
   */
  protected Document readDocument(InputStream is, String schemaLocation)
      throws ParserException {
    DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();

    // Validation is switched on only when a schema location is given; otherwise the document is
    // parsed without a schema check.
    if (schemaLocation != null) {
      dfactory.setValidating(true);
    }
    // Namespace awareness is required for the prefix lookups and for schema validation.
    dfactory.setNamespaceAware(true);

    try {
      // do not resolve external entities of the parsed document
      dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // External entities are turned off before the builder is created, as features only affect
      // builders made afterwards.
      dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dfactory.setExpandEntityReferences(false);
      if (schemaLocation != null) {
        dfactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
        // This property is specific to Xerces; a parser that rejects it throws here and the load
        // fails with a ParserException.
        dfactory.setAttribute(externalSchemaLocation, schemaLocation);
      }
      DocumentBuilder parser = dfactory.newDocumentBuilder();
      parser.setErrorHandler(new XMLErrorHandler());
      return parser.parse(is);
    } catch (Exception e) {
      // Every failure, including validation errors raised by the error handler, is wrapped; the
      // message may be null.
      throw new ParserException(e.getMessage(), e, "AbstractXMLLoader:0");
    }
  }
}
