package iaik.pki.pathconstruction;

import iaik.logging.TransactionId;

/**
 * Builds certification paths starting from the EE-certificate and ending in a trust anchor.
 *
 */
public interface CertPathConstructor {

  /**
   * Builds certification path(s) for the end-entity certificate of the given parameter object.
   *
   * @param params the parameter object.
   * {@link iaik.pki.pathconstruction.ConstructionParameters}
   * @param tid the transaction id that can be used for logging.
   * @return The end-result containing the constructed certification paths.
   * @throws PathConstructionException if the construction fails.
   * @see ConstructionResult
   */
  public ConstructionResult constructCertPath(ConstructionParameters params, TransactionId tid)
      throws PathConstructionException;

  /**
   * Sets the timeout used when retrieving certificates, for example via the authority info access.
   *
   * @param millis the timeout.
   * @see iaik.pki.certretriever.CertIssuerFinder
   */
  public void setTimeout(int millis);
}
