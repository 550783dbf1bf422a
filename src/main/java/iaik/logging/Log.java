/*
 * Logging contract with level checks, a per-logger node id, and five level methods that each take
 * a transaction id, a message and a throwable.
 */
package iaik.logging;

public interface Log
{
  boolean isFatalEnabled();

  boolean isErrorEnabled();

  boolean isWarnEnabled();

  boolean isInfoEnabled();

  boolean isDebugEnabled();
  
  void setNodeId(String id);
  
  String getNodeId();
  
  void fatal(TransactionId tid,Object message,Throwable t);

  void error(TransactionId tid,Object message, Throwable t);
  
  void warn(TransactionId tid,Object message,Throwable t);

  void info(TransactionId tid,Object message,Throwable t);

  void debug(TransactionId tid,Object message,Throwable t);
}
