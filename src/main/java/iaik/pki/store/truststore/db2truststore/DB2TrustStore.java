/*
 * Adapts a DB2Store to the TrustStore interface for one profile. Trust is kept per pair of
 * certificate id and integer profile id, so each operation first maps the certificate to its
 * database id and then reads or changes its trust mark for profileId_. The constructor must get
 * the store for the profile's URI and parse the profile id before any method can be used. Database
 * errors are logged: add, remove and the trust check turn them into false, while listing rethrows
 * them as TrustStoreException.
 */
package iaik.pki.store.truststore.db2truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.db2.DB2Store;
import iaik.pki.store.db2.DB2StoreException;
import iaik.pki.store.db2.DB2StoreFactory;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Set;

public class DB2TrustStore implements TrustStore {
	/**
	 * Numeric form of the profile's id string (for example "7" gives 7); it limits every trust
	 * lookup and change to this profile.
	 */
	protected int profileId_;

	/**
	 * Store obtained for the profile URI in the constructor; all reads and writes go through it.
	 */
	protected DB2Store db2Store_;

	protected static Log log_ = LogFactory.getLog("pki");

	public DB2Store getDB2Store() {
		return db2Store_;
	}

	public boolean removeCertificate(X509Certificate cert, TransactionId tid)
			throws TrustStoreException {
		try {
			// Marks the certificate untrusted for this profile instead of deleting it; a failed id
			// lookup or update is logged and returned as false.
			db2Store_.setCertificateUntrusted(
					db2Store_.getCertificateId(cert), profileId_, tid);
			return true;
		} catch (DB2StoreException e) {
			log_.error(tid, "Cannot remove trusted certificate", e);
			return false;
		}
	}

	public boolean addCertificate(X509Certificate cert, TransactionId tid)
			throws TrustStoreException {
		try {
			// The certificate is stored first so getCertificateId can find its id before the trust
			// mark is set for this profile.
			db2Store_.storeCertificate(cert, tid);
			db2Store_.setTrustedCertificate(
					db2Store_.getCertificateId(cert), profileId_, tid);
			return true;
		} catch (DB2StoreException e) {
			log_.error(tid, "Cannot add trusted certificate", e);
			return false;
		}
	}

	public Set getTrustedCertificates(TransactionId tid)
			throws TrustStoreException {
		Set trustedSet = new HashSet();
		try {
			// Copying into a HashSet drops duplicates by X509Certificate equality; an empty array
			// gives an empty set.
			X509Certificate[] certs = db2Store_
					.getTrustedCertificates(profileId_, tid);
			for (int i = 0; i < certs.length; i++) {
				trustedSet.add(certs[i]);
			}
		} catch (DB2StoreException e) {
			log_.error(tid, "Cannot get set of trusted certificates", e);
			throw new TrustStoreException(
					"Cannot get set of trusted certificates", e, getClass()
							.getName() + ":74");
		}
		return trustedSet;
	}

	public boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
		try {
			// A lookup failure is logged as fatal and treated as untrusted, so callers can't tell
			// an error from a plain no.
			return db2Store_.isCertificateTrusted(
					db2Store_.getCertificateId(cert), profileId_, tid);
		} catch (DB2StoreException e) {
			log_.fatal(tid, "Cannot check trust status of certificate", e);
			return false;
		}
	}

	public DB2TrustStore(TrustStoreProfile profile, TransactionId tid)
			throws TrustStoreException {
		try {
			db2Store_ = DB2StoreFactory.getInstance(profile.getURI(), tid);
		} catch (DB2StoreException e) {
			throw new TrustStoreException("Error getting DB2 store", e,
					getClass().getName() + ":1");
		}
		try {
			// A non-numeric id such as "abc" fails here, after the store has already been
			// obtained.
			profileId_ = Integer.parseInt(profile.getId());
		} catch (NumberFormatException e) {
			log_.error(tid, "profile id must be a parsable integer", e);
			throw new TrustStoreException(
					"DB2Truststore expects a parasable integer as id string", e,
					getClass().getName() + ":2");
		}

	}

}
