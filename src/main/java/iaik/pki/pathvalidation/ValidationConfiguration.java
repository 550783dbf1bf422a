package iaik.pki.pathvalidation;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The global settings of chain validation.
 */
public interface ValidationConfiguration {

  /**
   * @param trustAnchor the trust anchor of the chain
   * @return the chaining mode for chains ending in this anchor, "chain" or "pkix"
   */
  public String getChainingMode(X509Certificate trustAnchor);

  /**
   * @param trustAnchor a trust anchor whose key has no domain parameters
   * @return the domain parameters of its key, or null
   */
  public AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate trustAnchor);

  /**
   * @param trustAnchor a trust anchor whose key has no domain parameters
   * @return a certificate whose key carries the key of the anchor with its parameters, or null
   */
  public X509Certificate getPublicKeyParamsAsCert(X509Certificate trustAnchor);
}
