package iaik.pki.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * 
 * This class provides some static utility functions for internal use.
 * 
 */
public class CertUtil {

    /**
     * Largest run of bytes summed before reducing that keeps b within a positive int. Starting
     * from a, b ≤ 65520, 3854 bytes of 0xFF bring b to about 2,146,934,295, just below 2^31 - 1.
     */
    private static final int chunkSize = 3854;

    /**
     * Largest prime below 2^16, the Adler-32 modulus.
     */
    private static final int modulus = 65521;

    /**
     * Returns a {@link iaik.asn1.structures.Name}object withing a general name structure.  The
     * type of the general name should correspond to directory name. If none can be
     * found or the structure is null, null is returned.
     * 
     * @param names
     *            a general name stucture holding directory name or null
     * @return a name object from the first general name in the general name
     *         structure or null if not found.
     */
    public static Name getName(GeneralNames names) {
    
        if (names == null) {
                return null;
        }
    
        // Only the first directory name counts; later ones are ignored.
        Enumeration e = names.getNames();
    
        while (e.hasMoreElements()) {
    
                GeneralName cur = (GeneralName) e.nextElement();
    
                if (cur.getType() == GeneralName.directoryName) {
                        return (Name) cur.getName();
                }
    
            }
    
            return null;    
    }

    /**
     * Returns the URI of the first general name of type uniform resource identifier
     * within a general name structure. If none can be found or the structure is null,
     * null is returned.
     * 
     * @param names
     *            a general name stucture holding a uniform resource identifier or null
     * @return the URI from the first such general name in the general name
     *         structure or null if not found.
     */
    public static String getURL(GeneralNames names) {

        if (names == null) {
            return null;
        }

        Enumeration e = names.getNames();

        while (e.hasMoreElements()) {

                GeneralName cur = (GeneralName) e.nextElement();

                if ((cur.getType() == GeneralName.uniformResourceIdentifier)) {
                    return (String) cur.getName();
                }

            }

            return null;
    }

    /**
     * Returns an extension with the specified object id of the given
     * certificate, or null if it cannot be initialized.
     */ 
    public static V3Extension getExtension(X509Certificate c, ObjectID oid) {
        // Returns null both when the extension is absent and when it cannot be initialized;
        // callers cannot tell the two apart.
        V3Extension e = null;
        try {
            e = c.getExtension(oid);
        } catch (X509ExtensionInitException ex) {
        }
        return e;
    }

    public static byte[] readStream(InputStream in) throws IOException {
        return Util.readStream(in);
    }

    /**
     * Adler-32 over buf[start .. start+count): b goes in the high 16 bits, a in the low. count 0
     * gives 1; the single byte 'a' (97) gives a = 98, b = 98, so 0x00620062.
     */
    public static int adler32(byte[] buf, int start, int count) {
        int a = 1, b = 0;

        while (count > 0) {

                int len = (count <= chunkSize) ? count : chunkSize;

                for (int i = 0; i < len; i++)
                {                
                        a+= (buf[start+i] & 0xff);
                        b+= a;
                }

            // Reduced once per chunk rather than per byte; the chunk size keeps the unreduced sums
            // from overflowing.
            a %= modulus;
                b %= modulus;

                start+= len;
                count-= len;
        }   
        return (b << 16) | a;
    }

    /**
     * Seeded with the length and mixes only the first 48 bytes, so equal-length arrays that differ
     * only after byte 48 get the same value.
     */
    public static int hashCode(byte[] in) {
        int res = in.length;
        int cnt = (in.length<48) ? in.length : 48;
        for (int i=0 ; i<cnt ; i++)
        {
            // Rotates the running value left by 7 bits, then XORs in the unsigned byte.
            res = (res << 7 | res >>> 25) ^ (in[i] & 0xFF);
        }
        return res;
    }

    public static String toString(int i) {
        return Util.toString(i);
    }

    /**
     * UTF-8 is a charset every Java runtime must provide, so the exception branch is not expected
     * to run.
     */
    public static byte[] toUTF8(String s) {
        try {
                return s.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF8 encoding not found"+e.getMessage());
        }
    }

    /**
     * Convenience method to extract all email addresses that are part of the
     * certificate. This would be all rfc822name types from the subject
     * alternative name extension plus all emailaddress that are part of the
     * subject name.
     * 
     * @param certificate
     *            the certificate to extract the email addresses from.
     * @return a collection of String holding all the email addresses
     *         represented by lowercase.
     */
    public static Collection getEmailAddresses(
            java.security.cert.X509Certificate certificate) {
        // Results are lower-cased and collected in a set, so an address appearing in both the
        // subject DN and the alternative name is kept once.
        X509Certificate cert = makeIaikCertificate(certificate);
        Collection result = new HashSet();
        String[] email = ((Name) cert.getSubjectDN())
                .getRDNs(ObjectID.emailAddress);
        if (email != null) {
            for (int i = 0; i < email.length; i++) {
                result.add(email[i].toLowerCase());
            }
        }
        try {
            SubjectAltName san = (SubjectAltName) cert
                    .getExtension(SubjectAltName.oid);
            Enumeration e = san.getGeneralNames().getNames();
            while (e.hasMoreElements()) {
                GeneralName gn = (GeneralName) e.nextElement();
                if (gn.getType() == GeneralName.rfc822Name) {
                    result.add(((String) gn.getName()).toLowerCase());
                }
            }
        } catch (Exception ex) {
            // missing or unreadable subject alternative name: keep what was found so far
        }

        return result;
    }

    /**
     * @param crl the CRL
     * @return the issuer DNs of the CRL
     */
    public static Enumeration getIssuerDNs(X509CRL crl) {
        return makeIaikCRL(crl).getIssuerDNs();
    }

    /**
     * @param certificate the certificate
     * @return the subject DN of the certificate
     */
    public static Name getSubjectDN(java.security.cert.X509Certificate certificate) {
        return (Name) makeIaikCertificate(certificate).getSubjectDN();
    }

    /**
     * @param crl 
     * @return the CRL id (currently SHA-1 fingerprint)
     */
    public static byte[] getCRLId(X509CRL crl) {
        // A CRL that is not already an IAIK CRL is re-parsed from its encoding before the
        // fingerprint is taken.
        return makeIaikCRL(crl).getFingerprintSHA();
    }

    /**
     * @param certificate 
     * @return the certificate id (currently SHA-1 fingerprint)
     */
    public static byte[] getCertId(java.security.cert.X509Certificate certificate) {
        // A certificate that is not already an IAIK certificate is re-parsed from its encoding
        // before the fingerprint is taken.
        return makeIaikCertificate(certificate).getFingerprintSHA();
    }
    
    /**
     * Internal helper function to make sure the CRL is an iaik CRL
     * @param crl the CRL
     * @return the CRL as an iaik CRL
     */
    public static iaik.x509.X509CRL makeIaikCRL(X509CRL crl)
    {
        iaik.x509.X509CRL workingCRL = null;
        
        // IAIK instances are returned as they are; any other CRL is rebuilt from its DER encoding,
        // and parse errors surface as unchecked RuntimeException.
        if (crl instanceof iaik.x509.X509CRL)
        {
            workingCRL = (iaik.x509.X509CRL)crl;
        } else
        {
            try
            {
               workingCRL = new iaik.x509.X509CRL(crl.getEncoded()); 
            } catch (CRLException e)
            {
               throw new RuntimeException("Could not parse certificate"+e.getMessage());
            }
        }
        return workingCRL;        
    }

    /**
     * Internal helper function to make sure the Certificate is an iaik certificate
     * @param cert the certificate
     * @return the certificate as an iaik certificate
     */
    public static X509Certificate makeIaikCertificate(java.security.cert.X509Certificate cert)
    {
        X509Certificate workingCert = null;
        
        // IAIK instances are returned as they are; any other certificate is rebuilt from its
        // encoding, and parse errors surface as unchecked RuntimeException.
        if (cert instanceof X509Certificate)
        {
            workingCert = (X509Certificate)cert;
        } else
        {
            try
            {
               workingCert = new X509Certificate(cert.getEncoded()); 
            } catch (CertificateException e)
            {
               throw new RuntimeException("Could not parse certificate: "+e.getMessage());
            }
        }
        return workingCert;
    }

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private CertUtil() {
    }
}
