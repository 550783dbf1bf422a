package iaik.pki.store.db2;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertSelector;

/**
 * Selects certificates by an e-mail address.
 */
public interface EmailSelector extends CertSelector {

  /**
   * @param transactionId the transaction id for logging
   * @return the e-mail address of the certificates to select
   */
  public String getEmailAdress(TransactionId transactionId);
}
