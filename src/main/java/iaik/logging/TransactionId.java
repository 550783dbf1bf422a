package iaik.logging;

/**
 * Identifies the transaction a log message belongs to.
 */
public interface TransactionId
{
  /**
   * Returns the log id of this transaction.
   *
   * @return the log id, may be null
   */
  String getLogID();
}
