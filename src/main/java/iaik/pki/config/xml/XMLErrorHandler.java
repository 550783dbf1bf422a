/*
 * Passes every SAX warning, error and fatal error raised while readDocument parses unchanged to
 * the library's default handler, so that handler decides what is reported or thrown.
 */
package iaik.pki.config.xml;

import org.apache.xml.utils.DefaultErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML configuration loader error handler.
 * 
 * 
 */
class XMLErrorHandler extends DefaultErrorHandler {
	public void warning(SAXParseException e) throws SAXException {
		super.warning(e);
	}

	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
	}

	public void error(SAXParseException e) throws SAXException {
		super.error(e);
	}
}
