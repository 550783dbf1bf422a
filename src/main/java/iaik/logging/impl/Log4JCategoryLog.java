package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * A Log that writes to a log4j Category. Every message is prefixed with the node id and the
 * log id of the transaction.
 */
public class Log4JCategoryLog implements Log
{
  /**
   * The category the messages go to.
   */
  protected Category category_;

  /**
   * The node id put before every message; may be null.
   */
  protected String nodeId_;

  /**
   * Creates a Log on the given category.
   *
   * @param category the log4j category
   */
  public Log4JCategoryLog(Category category)
  {
    category_ = category;
  }

  public boolean isFatalEnabled()
  {
    return category_.isEnabledFor(Priority.FATAL);
  }

  public boolean isErrorEnabled()
  {
    return category_.isEnabledFor(Priority.ERROR);
  }

  public boolean isWarnEnabled()
  {
    return category_.isEnabledFor(Priority.WARN);
  }

  public boolean isInfoEnabled()
  {
    return category_.isInfoEnabled();
  }

  public boolean isDebugEnabled()
  {
    return category_.isDebugEnabled();
  }

  public void setNodeId(String id)
  {
    nodeId_ = id;
  }

  public String getNodeId()
  {
    return nodeId_;
  }

  public void fatal(TransactionId tid, Object message, Throwable t)
  {
    category_.fatal(format(tid, message), t);
  }

  public void error(TransactionId tid, Object message, Throwable t)
  {
    category_.error(format(tid, message), t);
  }

  public void warn(TransactionId tid, Object message, Throwable t)
  {
    category_.warn(format(tid, message), t);
  }

  public void info(TransactionId tid, Object message, Throwable t)
  {
    category_.info(format(tid, message), t);
  }

  public void debug(TransactionId tid, Object message, Throwable t)
  {
    category_.debug(format(tid, message), t);
  }

  /**
   * Builds the text "[node id] [log id] message"; absent ids are left out.
   */
  protected String format(TransactionId tid, Object message)
  {
    StringBuffer sb = new StringBuffer();
    if (nodeId_ != null)
    {
      sb.append('[').append(nodeId_).append("] ");
    }
    if (tid != null && tid.getLogID() != null)
    {
      sb.append('[').append(tid.getLogID()).append("] ");
    }
    sb.append(message);
    return sb.toString();
  }
}
