package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/**
 * Source of revocation information per download uri and type ("crl" or "ocsp"). Retrievers are
 * registered per type, configure supplies the settings, and setArchive sets the archive that
 * downloads are kept in and read back from. getRevocationSource returns null when no acceptable
 * information is found, and throws only on errors.
 */
public interface RevocationSourceStore {

	/**
	 * Get RevocationSource for given certificate
	 * 
	 * @param downloadUrl revocation source uri
	 * @param type The revocation source type, \"crl\" or \"ocsp\"
	 * @param concernedDate The date the revocation information has to cover
	 * @param transId The transactionId, can be null
	 * @return RevocationSource that contains CRL or OCSP or null if cannot get one
	 * @throws RevocationStoreException If any error occurs while getting a revocation source
	 */
	public RevocationSource getRevocationSource(String downloadUrl,
			String type,
			Date concernedDate,
			long minNextUpdate,
			X509Certificate certificate,
			RevocationSource supplementalSource,
			boolean supplementalChecksOnly,
			Collection requestData,
			TransactionId transId)
	throws RevocationStoreException;
	
	/**
	 * Returns the revocation info retriever of registered for given type.
	 * @param type The revocation source type, \"crl\" or \"ocsp\"
	 * @return The revocation info retriever
	 * @throws RevocationStoreException If any error occurs while getting revocation info retriever
	 */
	public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException;
	
	/**
	 * Sets a revocation info retriever.
	 * @param retriever The retriever
	 * @param type The revocation source type, \"crl\" or \"ocsp\"
	 * @throws RevocationStoreException If given type is not \"crl\" or \"ocsp\".
	 */
	public void setRetriever(RevocationInfoRetriever retriever, String type) throws RevocationStoreException;
	
	/**
	 * Configures the revocation source store.
	 * @param config The configuration
	 * @throws RevocationStoreException If cannot configure
	 */
	public void configure(RevocationConfiguration config) throws RevocationStoreException;
	
	/**
	 * Sets the Archive of this revocation source store.
	 * @param archive The archive
	 */
	public void setArchive(Archive archive);
	
}
