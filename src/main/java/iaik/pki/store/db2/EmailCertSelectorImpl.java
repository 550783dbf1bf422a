package iaik.pki.store.db2;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Iterator;

/**
 * An implementation of the {@link EmailSelector}, which also allows to test the email addresses
 * contained in a certificate.
 * 
 */
public class EmailCertSelectorImpl extends DefaultSubjectDNCertSelector implements EmailSelector {

    protected String email_;

    /*
     * Overwritten to look for email addresses instead of subject dn
     */
    public boolean matches(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
        // Only the certificate's email addresses are compared here, which CertUtil gives
        // lower-cased; the subject DN plays no part in this test.
        return email_ != null && CertUtil.getEmailAddresses(cert).contains(email_.toLowerCase());
    }

    public String getEmailAdress(TransactionId transactionId) {
        return email_;
    }

    protected EmailCertSelectorImpl(String emailAdress) {
        email_ = emailAdress;
        // Cleared so that only the address identifies this selector.
        subjectDN_ = null;
    }

    protected EmailCertSelectorImpl(Name subjectDN) {
        super(subjectDN);
    }

    protected EmailCertSelectorImpl(X509Certificate cert, boolean initEmail) {
        super(cert);
        // With initEmail, only the first address of the certificate is used and the subject DN is
        // cleared; if the certificate has none, email_ stays null.
        if (initEmail) {
            subjectDN_ = null;
            Iterator iter = CertUtil.getEmailAddresses(cert).iterator();
            if (iter.hasNext()) {
                email_ = (String) iter.next();
            }
        }
    }

}
