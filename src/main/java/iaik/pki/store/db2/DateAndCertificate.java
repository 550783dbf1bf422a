package iaik.pki.store.db2;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * Utility class to store a Date and a @X509Certificate object
 * 
 *  
 */
public class DateAndCertificate {

    protected Date date_;

    protected X509Certificate cert_;

    public X509Certificate getCertificate() {
        return cert_;
    }

    public Date getDate() {
        return date_;
    }

    /**
     * Both references are kept exactly as passed, without copying or null checks, so either getter
     * may return null.
     */
    public DateAndCertificate(X509Certificate certificate, Date date) {
        cert_ = certificate;
        date_ = date;
    }

}
