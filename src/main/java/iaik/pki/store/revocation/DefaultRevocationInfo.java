package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to hold previously downloaded revocation information.
 * It consists of a certificate and the RevocationSources concerning the certificate's
 * revocation status.
 * Multiple RevocationSources can be stored in this revocation information object.
 * 
 */
class DefaultRevocationInfo implements RevocationInfo {

	/**
	 * The revocation sources for the certificate encapsulated in this revocation source object
	 */
	protected List revocationSources_;
	
	/**
	 * The certificate
	 */
	protected X509Certificate certificate_;

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object object) {
		
		// Equal when the certificates are equal and both hold the same number of sources, with
		// every source of the other contained in this list; order is ignored.
		if (!(object instanceof RevocationInfo)) {
			return false;
		}
		
		RevocationInfo revocationInfo = (RevocationInfo)object;
		if (!certificate_.equals(revocationInfo.getCertificate())) {
			return false;
		}

		Collection revocationSources = revocationInfo.getRevocationSources();
		if (revocationSources.size() != revocationSources_.size()) {
			return false;
		}
		if (!revocationSources_.containsAll(revocationSources)) {
			return false;
		}

		return true;
	}

	/**
	 * Hash code of the certificate, so equal infos hash alike.
	 */
	public int hashCode() {
		return certificate_.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Collection getRevocationSources() {
		// Returns the internal list, so changes by the caller affect this object.
		return revocationSources_;
	}

	/**
	 * {@inheritDoc}
	 */
	public X509Certificate getCertificate() {
		return certificate_;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addRevocationSources(Collection sources) {

		// The list is created on first use. Sources already present by equals are skipped, so
		// duplicates within sources are added once. sources must not be null.
		if (revocationSources_ == null) {
			revocationSources_ = new ArrayList(sources.size());
		}

		RevocationSource source;
		for (Iterator iter = sources.iterator(); iter.hasNext();) {
			source = (RevocationSource)iter.next();
			if (!revocationSources_.contains(source)) {
				revocationSources_.add(source);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addRevocationSource(RevocationSource source) {
		
		if (revocationSources_ == null) {
			revocationSources_ = new ArrayList(1);
		}
		
		if (!revocationSources_.contains(source)) {
			revocationSources_.add(source);
		}
	}
	
	/**
	 * Creates a <code>RevocationInfo</code>-instance.
	 * Default values are<br>
	 * <li/> The given certificate
	 * <li/> A <code>List</code>-instance containing all elements of given
	 * <code>Collection</code> instance.
	 * 
	 * @param certificate The certificate
	 * @param sources The revocation sources
	 * 
	 */
	public DefaultRevocationInfo(X509Certificate certificate, Collection sources) {
		certificate_ = certificate;
		// sources must not be null. Its elements are copied into a new list, so later changes to
		// sources do not affect this object.
		addRevocationSources(sources);
	}
	
	/**
	 * Creates a <code>RevocationInfo</code>-instance holding a single revocation source.
	 * 
	 * @param certificate The certificate
	 * @param source The revocation source
	 */
	public DefaultRevocationInfo(X509Certificate certificate, RevocationSource source) {
		certificate_ = certificate;
		// Added without a duplicate check; a null source is stored as given.
		revocationSources_ = new ArrayList(1);
		revocationSources_.add(source);
	}

	/**
	 * Creates a <code>RevocationInfo</code>-instance without revocation sources.
	 * 
	 * @param certificate The certificate
	 */
	public DefaultRevocationInfo(X509Certificate certificate) {
		// The list starts empty.
		certificate_ = certificate;
		revocationSources_ = new ArrayList(1);
	}	
}
