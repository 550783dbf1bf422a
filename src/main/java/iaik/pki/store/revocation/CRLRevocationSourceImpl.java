package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.util.Date;

/**
 * Class representing a Certificate Revocation List revocation source.
 * Inherits from {@link AbstractRevocationSource}.
 */

class CRLRevocationSourceImpl extends AbstractRevocationSource implements CRLRevocationSource
{

  protected Date        nextUpdate_;
  protected X509CRL crl_;


  /**
   * Checks whether two crl revocation sources are of the same kind and contain the same crl.
   */

  public boolean equals(Object obj)
  {
    // The common base class checks type, issuer, update time, URI and life cycle time.
    if (!super.equals(obj)) {
      return false;
    }

    // The base check accepts any RevocationSource, so the class is narrowed before the cast.
    if (!(obj instanceof CRLRevocationSourceImpl)) {
      return false;
    }

    CRLRevocationSourceImpl converted = (CRLRevocationSourceImpl)obj;
    if (!crl_.equals(converted.getCRL())) {
      return false;
    }
    return true;
  }


  /**
   * Sets the crl regarding the certificate, this <code>RevocationSource</code> refers to.
   *
   * @param crl
   * @throws NullPointerException When crl is null.
   */

  public void setCRL(X509CRL crl, TransactionId transactionId) throws RevocationStoreException
  {
    // Rejected before assignment, so a null argument leaves the current crl and dates unchanged.
    if (crl == null) {
      throw new NullPointerException("crl must not be null");
    }
    // init reads crl_, so it must be assigned first.
    crl_ = crl;
    init(transactionId);
  }


  /**
   * Loads this <code>RevocationSource</code> with revocation data read from
   * some <code>InputStream</code>.
   *
   * @param in Input stream on which the revocation data is read from.
   * @throws RevocationStoreException When retrieval fails.
   */

  public void readFrom(InputStream in, TransactionId transactionId)
    throws RevocationStoreException
  {
    try {
      crl_ = new X509CRL(in);
      init(transactionId);
    }
    catch (Exception e) {
      final String identifier = this.getClass().getName()+":"+3;
      RevocationStoreException rse = new RevocationStoreException("Can't load crl from stream",
                                                                             e,
                                                                             identifier);
      throw rse;
    }
  }


  /**
   * Initializes the data fields from the crl.
   */

  protected void init(TransactionId transactionId)
    throws RevocationStoreException
  {
    nextUpdate_  = crl_.getNextUpdate();
    thisUpdate_ = crl_.getThisUpdate();
    // A crl without nextUpdate gets -1, which marks the life cycle time as unknown.
    if (nextUpdate_ == null) {
      lifeCycleTime_ = -1;
    }
    else {
      // Example: thisUpdate at midnight and nextUpdate 24 hours later give 86,400,000 ms.
      lifeCycleTime_ = (nextUpdate_.getTime() - thisUpdate_.getTime()); // This lifetime in ms.
    }
    log_.debug(transactionId,
               "Read new crl, nextUpdate "+nextUpdate_, null);
  }


  /**
   * DER encodes this <code>RevocationSource</code>.
   * E.g. This object could be a <code>X509CRL</code> objects's
   * encoding bytes.
   *
   * @return An array of bytes representing an encoded version of this <code>RevocationSource</code>.
   * @throws RevocationStoreException If encoding fails I.e.: No data has yet been loaded.
   */

  public byte[] toByteArray() throws RevocationStoreException
  {
    // ":1" means nothing loaded yet; ":2" below means the loaded crl could not be encoded.
    if (crl_ == null) {
      final String identifier = this.getClass().getName()+":"+1;
      throw new RevocationStoreException("Crl not yet read",
                                                    null,
                                                    identifier);
    }
    try {
      return crl_.getEncoded();
    }
    catch (CRLException e) {
      final String identifier = this.getClass().getName()+":"+2;
      RevocationStoreException rse = new RevocationStoreException("Can't encode crl",
                                                                             e,
                                                                             identifier);
      throw rse;
    }
  }


  public Date getNextUpdate()
  {
    return nextUpdate_;
  }


  public X509CRL getCRL()
  {
    return crl_;
  }


  public CRLRevocationSourceImpl(String uri)
  {
    super("crl", uri);
  }


}
