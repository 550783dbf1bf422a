package iaik.pki.utils;

/**
 * Constants shared by the library.
 */
public class Constants
{
  /**
   * The line separator of the platform.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
}
