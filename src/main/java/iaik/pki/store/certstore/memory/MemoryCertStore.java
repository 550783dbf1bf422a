/*
 * Keeps X509 certificates in memory, grouped by the RFC 2253 string form of their subject DN, so a
 * lookup only looks at certificates with the queried subject. storeCertificate adds a certificate
 * to its DN's set and creates that set on first use. removeCertificate takes a certificate out and
 * drops the DN key once its set is empty, so no key is left pointing to an empty set.
 * getCertificates reads the DN from a SubjectDNCertSelector, fetches that DN's set and keeps the
 * certificates that the selector's matches accepts. The constructor accepts only writable
 * parameters whose type is "memory".
 */
package iaik.pki.store.certstore.memory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MemoryCertStore extends AbstractCertStore implements CertStore
{

    protected CertStoreParameters params_;

    /**
     * Maps an RFC 2253 subject DN string to a Set of certificates with that subject. Store, remove
     * and lookup must all build the key through getRFC2253String, or an entry stored under one key
     * could not be found under another.
     */
    protected Map certs_ = new Hashtable();
    public boolean removeCertificate (X509Certificate cert, TransactionId transId) throws CertStoreException
    {
        String subjectDN = null;

        if (cert == null)
        {
            throw new NullPointerException("Can't remove null from certstore");
        }

        try
        {
            // The subject is cast to Name so that the key built here is the same one
            // storeCertificate used. A parse failure is rethrown as a MemoryCertStoreException.
            subjectDN = ((Name)cert.getSubjectDN()).getRFC2253String();
        }
        catch (RFC2253NameParserException ex)
        {
            throw new MemoryCertStoreException("Unexpected subject dn name.", ex, getClass().getName()+":6");
        }

        // Only cert leaves the set of its subject DN; the DN's entry goes once its set is empty.
        Set certsSoFar = (Set) certs_.get(subjectDN);
        // remove returns false when cert is not in the set, so the method returns false both for
        // an unknown DN and for a certificate that is missing from a known DN's set.
        if (certsSoFar != null && certsSoFar.remove(cert))
        {
            if (certsSoFar.isEmpty())
            {
                certs_.remove(subjectDN);
            }
            return true;

        }

        return false;
    }

    public void storeCertificate (X509Certificate cert, TransactionId transId) throws CertStoreException
    {

        if (cert == null)
        {
            log_.warn(transId, "Can't add certificate to memory cert store because it is null", null);

            throw new NullPointerException("Certificate mustn't be null");
        }

        Name subjectDN = (Name)cert.getSubjectDN();

        log_.debug(transId, "Adding certificate \""+subjectDN.getName()+"\" to memory cert store", null);


        try
        {
            String subjectDNInRFC2253Format = subjectDN.getRFC2253String();

            Set certsSoFar = null;

            // On the first certificate for a DN, the set is created and put into the map before
            // the add, so later certificates with the same subject go into that same set.
            if (certs_.containsKey(subjectDNInRFC2253Format))
            {
                certsSoFar = (Set) certs_.get(subjectDNInRFC2253Format);
            } 
            else
            {
                certsSoFar = new HashSet();
                certs_.put(subjectDNInRFC2253Format, certsSoFar);
            }

            // A certificate equal to one already in the set is not added a second time, because a
            // HashSet holds each equal element only once.
            certsSoFar.add(cert);
        }
        catch (RFC2253NameParserException ex)
        {
            log_.error(transId, "Can't convert subject dn to rfc2253 string.", ex);

            throw new MemoryCertStoreException("Can't convert subject dn to rfc2253 string.", ex, getClass().getName()+":5");
        }
    }

    public String getUniqueID()
    {
        return params_.getId();
    }

    public boolean isReadOnly()
    {
         return params_.isReadOnly();
    }

    public CertStoreParameters getParameters()
    {
        return params_;
    }


    public X509Certificate[] getCertificates(CertSelector certSelector, TransactionId transId) throws CertStoreException
    {
        if (certSelector == null)
        {
            log_.error(transId, "Certselector mustn't be null", null);
            throw new NullPointerException("Certificate mustn't be null");
        }

        try
        {
            Name subjectDN = null;
            try
            {
                // Only a SubjectDNCertSelector can drive this lookup; any other selector type
                // raises the ClassCastException handled below.
                subjectDN = ((SubjectDNCertSelector)certSelector).getSubjectDN();
            }
            catch (ClassCastException ex)
            {
                throw new MemoryCertStoreException("Cert selector does not return a Name object.", ex, getClass().getName()+":3");
            }

            if (subjectDN == null)
            {
                throw new MemoryCertStoreException("Cert selector gives no subject DN.", null, getClass().getName()+":7");
            }

            // The selector's DN is turned into its RFC 2253 form, so only certificates stored
            // under exactly that key string become candidates.
            Set certs = (Set)certs_.get(subjectDN.getRFC2253String());

            if (certs == null)
            {
                // An unknown DN gives an empty array, not null.
                return new X509Certificate[0];
            }

            Iterator iter = certs.iterator();
            Vector resultList = new Vector();

            X509Certificate currCert = null;

            while (iter.hasNext())
            {
                currCert = (X509Certificate)iter.next();

                // The DN only narrows the candidates, and matches applies the selector's other
                // criteria. For example, with two certificates stored under CN=A and a selector
                // that also sets serial number 5, only the certificate with serial 5 is returned.
                if (certSelector.matches(currCert, transId))
                {
                    resultList.add(currCert);
                }
            }

            return (X509Certificate[])resultList.toArray(new X509Certificate[resultList.size()]);
        }
        catch (RFC2253NameParserException ex)
        {
            log_.error(transId, "Can't convert subject dn to rfc2253 string..", ex);

            throw new MemoryCertStoreException("Can't convert subject dn to rfc2253 string.", ex, getClass().getName()+":4");
        }
    }

    /**
     * @throws MemoryCertStoreException  iff parameters are not suitable to create a memory based certstore
     */
    public MemoryCertStore(CertStoreParameters params, TransactionId transId) throws MemoryCertStoreException
    {
        if (params == null)
        {
            throw new NullPointerException("Parameter mustn't be null");
        }
        params_ = params;

        // A read-only memory store is rejected because its only content is what storeCertificate
        // puts into it.
        if (params_.isReadOnly())
        {
            throw new MemoryCertStoreException("ReadOnly Memory store doesn't make sense", null, getClass().getName()+":1");
        }

        // The type must be exactly the string "memory", which is the value
        // MemoryCertStoreParameters returns.
        if (!params_.getType().equals("memory"))
        {
            throw new MemoryCertStoreException("Parameters not suitable for this type of certstore", null, getClass().getName()+":2");
        }

    }


}
