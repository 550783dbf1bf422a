/*
 * Holds one log id string set by the constructor and returned by getLogID.
 */
package iaik.logging.impl;

import iaik.logging.TransactionId;

public class TransactionIdImpl implements TransactionId
{
  protected String logId_;

  public String getLogID()
  {
    return logId_;
  }

  public TransactionIdImpl(String logId)
  {
    logId_ = logId;
  }
}
