package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.revocation.SupplementalRevocationSources;

import java.util.Date;
import java.util.List;

/**
 * Validates certificate chains.
 */
public interface Validator {

  /**
   * Validates the given chain.
   *
   * @param chain the chain of {@link iaik.pki.store.certinfo.CertInfo}s, the leaf first and the
   *   trust anchor last
   * @param validationDate the date of the validation
   * @param pkiModule the module that validates the signers of revocation information
   * @param revocationProfile the revocation settings
   * @param sources the supplemental revocation sources, may be null
   * @param transactionId the transaction id for logging
   * @return the result
   * @throws PKIException if the chain cannot be validated
   */
  public ValidationResult validateChain(List chain, Date validationDate, PKIModule pkiModule,
    RevocationProfile revocationProfile, SupplementalRevocationSources sources,
    TransactionId transactionId) throws PKIException;
}
