// Stand-in for the outside toolkit: parser for RFC 2253 name text.
package iaik.utils;

import iaik.asn1.structures.Name;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * Parses RFC 2253 text (most specific RDN first) into a {@link Name}.
 */
public class RFC2253NameParser {

  /** RFC 4519 keywords plus the e-mail keywords; e-mail values become IA5Strings. */
  private static class Style extends RFC4519Style {
    Style() {
      defaultLookUp.put("emailaddress", PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
      defaultLookUp.put("email", PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
      defaultLookUp.put("e", PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
    }

    protected ASN1Encodable encodeStringValue(ASN1ObjectIdentifier oid, String value) {
      if (oid.equals(PKCSObjectIdentifiers.pkcs_9_at_emailAddress)) {
        return new DERIA5String(value);
      }
      return super.encodeStringValue(oid, value);
    }
  }

  private static final Style STYLE = new Style();

  private final String text_;

  /**
   * @param name the RFC 2253 text, e.g. "CN=Alice,O=Example,C=AT"
   */
  public RFC2253NameParser(String name) {
    text_ = name;
  }

  /**
   * @return the parsed name
   * @throws RFC2253NameParserException if the text is no valid RFC 2253 name
   */
  public Name parse() throws RFC2253NameParserException {
    if (text_ == null) {
      throw new RFC2253NameParserException("name is null");
    }
    try {
      return new Name(new X500Name(STYLE, text_));
    } catch (RuntimeException e) {
      throw new RFC2253NameParserException("cannot parse \"" + text_ + "\": " + e.getMessage());
    }
  }
}
