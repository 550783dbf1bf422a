/*
 * Turns an X.500 name into comparable bytes: each attribute of each RDN becomes "|oid|value|",
 * with the value lowercased and whitespace runs collapsed, and the concatenation is UTF-8 encoded.
 * Names differing only in case or spacing of string values therefore give equal bytes.
 */
package iaik.pki.utils;

import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class StandardX500Normalizer extends X500Normalizer {

    /**
     * Every non-string value maps to "(unknown)", so names differing only in such values compare
     * equal.
     */
    private static String normalizeValue(Object value) {
        if (!(value instanceof String))
            return "(unknown)";

        String s = (String) value;

        StringBuffer result = new StringBuffer();
        // Splits on default whitespace, so "  Foo   Bar " becomes "foo bar" once the trailing
        // space is cut.
        StringTokenizer tok = new StringTokenizer(s.toLowerCase());
        while (tok.hasMoreTokens()) {
            result.append(tok.nextToken());
            result.append(' ');
        }
        int length = result.length();
        if (length > 0)
            result.setLength(length - 1);
        return result.toString();
    }

    private static byte[] encodeName(Name name) {
        StringBuffer buffer = new StringBuffer();
        Enumeration rdns = name.elements();
        while (rdns.hasMoreElements()) {
            RDN rdn = (RDN) rdns.nextElement();
            Enumeration avas = rdn.elements();
            while (avas.hasMoreElements()) {
                AVA ava = (AVA) avas.nextElement();

                String oid = ava.getType().getID();
                String value = normalizeValue(ava.getValue());

                buffer.append('|');
                buffer.append(oid);
                buffer.append('|');
                buffer.append(value);
                buffer.append('|');
            }
        }
        return CertUtil.toUTF8(buffer.toString());
    }

    public byte[] getNormalized(Name name) {
        return encodeName(name);
    }

}
