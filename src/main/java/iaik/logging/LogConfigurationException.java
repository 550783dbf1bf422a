/*
 * Unchecked exception for logging setup failures that keeps its own cause field, returned by
 * getCause.
 */
package iaik.logging;

public class LogConfigurationException extends RuntimeException
{
  protected Throwable cause = null;

  public Throwable getCause()
  {
    return cause;
  }

  public LogConfigurationException(String message, Throwable cause)
  {
    super(message);
    this.cause = cause;
  }

  public LogConfigurationException(Throwable e)
  {
    // Uses the cause's toString as the message, or a null message when the cause is null.
    this(e == null ? null : e.toString(), e);
  }

  public LogConfigurationException(String message)
  {
    super(message);
  }

  public LogConfigurationException()
  {
    super();
  }
}
