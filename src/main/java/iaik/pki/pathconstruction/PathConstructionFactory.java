package iaik.pki.pathconstruction;

/**
 * The PathConstructionFactory is used to set or get a user specific <code>CertPathConstructor</code> to use. A
 * default certification path constructor is used by default.
 *
 */

public class PathConstructionFactory {

  /**
   * The used CertPathConstructor.
   */
  protected static CertPathConstructor pathConstructor_ = new DefaultCertPathConstructor();

  /**
   * Set the <code>CertPathConstructor</code> to use.
   *
   * @param pathConstructor The <code>CertPathConstructor</code> to use.
   */
  public static void setCertPathConstructor(CertPathConstructor pathConstructor) {
    // Rejecting null keeps the rule that getCertPathConstructor never returns null.
    if (pathConstructor == null) {
      throw new NullPointerException("path constructor must not be null");
    }

    // The field is static, so the replacement applies to every later caller in the same class
    // loader.
    pathConstructor_ = pathConstructor;
  }

  /**
   * Get the currently used <code>CertPathConstructor</code>.
   *
   * @return the currently used <code>CertPathConstructor</code>.
   */
  public static CertPathConstructor getCertPathConstructor() {
    return pathConstructor_;
  }

  /**
   * since we have a static interface here we make the default constructor
   * invisible.
   */
  protected PathConstructionFactory() {
  }

}
