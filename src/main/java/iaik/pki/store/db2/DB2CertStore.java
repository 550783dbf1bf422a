/*
 * Connects a DB2Store, obtained from DB2StoreFactory for the parameters' JDBC URL, to the cert
 * store interface. Storing and removing pass straight to the DB2Store, and any failure is wrapped
 * in a CertStoreException; storing is refused when the parameters are read-only. getCertificates
 * queries by e-mail address when the selector is an EmailSelector that gives one, otherwise by the
 * selector's subject DN, and then filters the returned rows through the selector's matches.
 * Storing and lookup are synchronized on the instance.
 */
package iaik.pki.store.db2;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.x509.X509Certificate;

import java.util.ArrayList;

public class DB2CertStore extends AbstractCertStore
{
	protected DB2Store db2Store_;
	protected DBCertStoreParameters params_;
	/**
	 * Copied from the parameters once, in the constructor. storeCertificate checks this copy,
	 * while isReadOnly asks params_ each time.
	 */
	protected boolean isReadOnly_;

	public DB2Store getDB2Store()
	{
		return db2Store_;
	}

	protected boolean removeCertificate(X509Certificate cert, TransactionId transId) throws CertStoreException
	{
		try
		{
			return db2Store_.removeCertificate(cert, transId);
		}
		catch (Exception ex)
		{
			log_.error(transId, "Error removing certificate from db2 strore", ex);
			throw new CertStoreException("Error removing certificate from db2 strore", ex, getClass().getName()+":6");
		}
	}

	public synchronized void storeCertificate(X509Certificate cert, TransactionId transId) throws CertStoreException
	{
		if (cert == null)
		{
			throw new NullPointerException("Argument \"cert\" must not be null.");
		}

		// The write is refused before the database is reached, and the exception is not wrapped.
		if (isReadOnly_)
			throw new CertStoreException("Can't store to read only DB", null, getClass().getName()+":4");

		try
		{
			db2Store_.storeCertificate(cert, transId);
		}
		catch (Exception ex)
		{
			log_.error(transId, "Error storing certificate to db2 strore", ex);
			throw new CertStoreException("Error storing certificate to db2 strore", ex, getClass().getName()+":5");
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

	public synchronized X509Certificate[] getCertificates(CertSelector certSelector, TransactionId transId) throws CertStoreException
	{
		ArrayList matchingCertList = new ArrayList();
		X509Certificate[] certificates = null;

		try
		{
			// The e-mail query is tried first. If the selector is not an EmailSelector, or it
			// gives a null address, certificates stays null and the DN query below runs instead.
			if (certSelector instanceof EmailSelector)
			{
				String emailAdress = ((EmailSelector)certSelector).getEmailAdress(transId);

				if (emailAdress != null)
					certificates = db2Store_.getCertificatesByEmail(emailAdress, transId);
			}

			if (certificates == null)
			{
				log_.debug(transId, "Searching by SubjectDN", null);
				Name name = null;

				try {
					// The DN query runs only when the selector gives a non-null Name; otherwise
					// certificates stays null and the check after the try block throws.
					name = ((SubjectDNCertSelector)certSelector).getSubjectDN();

					if (name != null)
					{
						log_.debug(transId, "SearchDN: "+name.getRFC2253String(), null);
						certificates = db2Store_.getCertificatesByDN(name.getRFC2253String(), transId);
						log_.debug(transId, "Number of found certs: "+certificates.length, null);
					}
				} catch (ClassCastException e) {
					throw new CertStoreException("Object returned by cert selector is not a Name.", null, getClass().getName()+":2");
				}
			}
		}
		catch (Exception ex)
		{
			// Every exception raised inside the try block reaches this handler and is rethrown as
			// a CertStoreException with suffix ":3". This includes the CertStoreException thrown
			// for a selector of the wrong type.
			log_.error(transId, "Error accessing db2 strore", ex);
			throw new CertStoreException("Error accessing DB", ex, getClass().getName()+":3");
		}

		// The database query narrows only by email or DN, so a selector without either can't search
		// it. Every candidate still has to pass the selector's full criteria here.
		if (certificates == null)
			throw new CertStoreException("Cert selector gives neither an email address nor a subject DN.", null, getClass().getName()+":7");

		for (int i=0; i<certificates.length; i++)
		{
			if (certSelector.matches(certificates[i], transId))
				matchingCertList.add(certificates[i]);
		}

		// The result can be empty when no candidate passes matches, but it is never null.
		return (X509Certificate[])matchingCertList.toArray(new X509Certificate[matchingCertList.size()]);
	}

	public DB2CertStore(DBCertStoreParameters params, TransactionId transId) throws CertStoreException
	{
		if (params == null)
		{
			throw new NullPointerException("Parameters mustn't be null");
		}
		params_ = params;
		isReadOnly_ = params_.isReadOnly();

		try
		{
			// The store is obtained from the factory by JDBC URL, and a factory failure is
			// reported as a CertStoreException with suffix ":1".
			this.db2Store_ = DB2StoreFactory.getInstance(params_.getJDBCUrl(), transId);
		}
		catch (DB2StoreException e)
		{
			throw new CertStoreException ("Failed to set up db2 store", e, getClass().getName()+":1");
		}
	}

}
