/*
 * Selects X509 certificates by any mix of subject DN, issuer DN, serial number and e-mail address.
 * The subject setters keep the DN both as a Name in the inherited subjectDN_ field, which cert
 * stores read to narrow their search, and as an RFC 2253 string used to check later settings.
 * matches ANDs together only the criteria that have been set and compares DNs in normalized form,
 * so a selector with nothing set accepts every certificate.
 */
package iaik.pki.store.certstore.selector;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.StandardX500Normalizer;
import iaik.pki.utils.X500Normalizer;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;

/**
 * Selects X509-Certificates by subject dn, issuer dn, serial number and e-mail address.
 */
public class X509CertSelector extends DefaultSubjectDNCertSelector
{
    /**
     * One normalizer is shared by all selectors; it comes from X500Normalizer.getDefault and is
     * cast to StandardX500Normalizer.
     */
    static StandardX500Normalizer normalizer = (StandardX500Normalizer)X500Normalizer.getDefault();

    Name issuer = null;
    SubjectKeyIdentifier subjectKeyId;
    String issuerString = null;
    String subjectDN = null;  // String, in RFC2253 format, of the subject dn name
    BigInteger serialNumber = null;
    String mailAddress = null;

    /**
     * Set the email address.
     *
     * @param email the new email adress, or null
     */
    public void setMailAdress(String email){
        mailAddress = email;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuer(Name iss){
        issuer = iss;
    }

    public void setSubjectDN(String subjectDN, boolean rfc2253) throws CertStoreException{
		// The first subject DN that is set wins: once this.subjectDN holds a value, later calls to
		// this string setter are ignored without an error.
		if(this.subjectDN == null){
			try {
				RFC2253NameParser rfc2253NameParser = new RFC2253NameParser(subjectDN);
				Name subjectName = rfc2253NameParser.parse();
				// If rfc2253 is true, the caller's string is kept as given; otherwise it is
				// replaced by the parsed name's RFC 2253 form. The string is parsed in both cases,
				// so subjectDN_ always receives a Name.
				this.subjectDN = rfc2253 ? subjectDN : subjectName.getRFC2253String();
				subjectDN_ = subjectName;
			} catch (RFC2253NameParserException e) {
				throw new CertStoreException("Error converting issuer("+ issuerString +") to RFC2253 compliant representation."
					,null, getClass().getName()+":2");
			}
		}
    }


    public void setSubjectDN(Name name) throws CertStoreException {

        try {
			String nameString = name.getRFC2253String();

			if(subjectDN == null){
				subjectDN = nameString;
				subjectDN_ = name;
			}
			else{
				// Unlike the string setter, passing a different name a second time throws an
				// exception. Passing a name with the same RFC 2253 string is accepted and changes
				// nothing.
				if(!nameString.equals(subjectDN)){
					throw new CertStoreException("Subject string (" + subjectDN + ") has already been set and does not match subject parameter (" + name.getName() + ").",
						 null, getClass().getName() + ":1");
				}
			}
		} catch (RFC2253NameParserException e) {
			throw new CertStoreException("Error parsing subjectDN.", null, getClass().getName()+":2");			
		}

    }

    /**
     * Check if all given parameters match the certificate
     *
     * @return true if all parameters match this certificate
     */
    public boolean matches(X509Certificate cert, TransactionId id) throws CertStoreException
    {
        boolean res = true;

        if (subjectDN_ != null)
        {
            // DNs are compared as normalized byte blocks, so names that differ only in ways the
            // normalizer evens out still match.
            res &= (CryptoUtils.equalsBlock(normalizer.getNormalized(subjectDN_), normalizer.getNormalized(cert.getSubjectDN())));
        }

        if (issuer != null)
        {
            res &= (CryptoUtils.equalsBlock(normalizer.getNormalized(issuer), normalizer.getNormalized(cert.getIssuerDN())));
        }

        if (serialNumber != null)
        {
            res &= serialNumber.equals(cert.getSerialNumber());
        }

        if (mailAddress != null)
        {
            res &= CertUtil.getEmailAddresses(cert).contains(mailAddress.toLowerCase());
        }
        return res;
    }

    public X509CertSelector()
    {
    }


}
