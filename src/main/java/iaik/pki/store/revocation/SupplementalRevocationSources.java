package iaik.pki.store.revocation;

import java.util.Hashtable;

/**
 * This is a <code>Container</code>-class to collect various supplemental
 * revocation sources.
 * This class currently supports:
 * <ul>
 *  <li>specifying that only supplemental revocation sources are to be used
 *   to obtain revocation information or not
 *  <li>a <code>Hashtable</code> of supplemental ocsp revocation sources
 *  <li>a <code>Hashtable</code> of supplemental crl revocation sources
 * </ul>
 * 
 */
public class SupplementalRevocationSources {
  
  /**
   * Tells if only supplemental {@link RevocationSource RevocationSources} are to be used.
   */
  protected boolean useSupplementalRevocationSourcesOnly_;
  
  /**
   * Supplemental ocsp revocation sources
   */
  protected Hashtable ocspRevocationSources_;
  
  /**
   * Supplemental crl revocation sources
   */
  protected Hashtable crlRevocationSources_;
  
  /**
   * Tells if only supplemental {@link RevocationSource RevocationSources}
   * should be used.
   * 
   * @return <code>true</code> if only supplemental RevocationSources
   *  should be used, <code>false</code> otherwise
   */
  public boolean useSupplementalRevocationSourcesOnly() {
    
    // Set only by the constructor; there is no setter.
    return useSupplementalRevocationSourcesOnly_;
  }
  
  /**
   * Sets the supplemental ocsp revocation sources.
   * 
   * @param ocspRevocationSources The supplemental ocsp revocation sources
   */
  public void setOcspRevocationSources(Hashtable ocspRevocationSources) {
    
    // The Hashtable is stored as given, not copied, so later changes by the caller show through
    // the getter. Passing null clears it.
    ocspRevocationSources_ = ocspRevocationSources;
  }
  
  /**
   * Returns supplemental ocsp revocation sources, null if none set.
   * 
   * @return The revocation sources
   */
  public Hashtable getOcspRevocationSources() {
    
    return ocspRevocationSources_;
  }
  
  /**
   * Sets the supplemental crl revocation sources.
   * 
   * @param crls The supplemental crls
   */
  public void setCrlRevocationSources(Hashtable crls) {
    
    // Stored as given, like the ocsp table; null clears it.
    crlRevocationSources_ = crls;
  }
  
  /**
   * Returns supplemental crls, null if none set.
   * 
   * @return The crls
   */
  public Hashtable getCrlRevocationSources() {
    
    return crlRevocationSources_;
  }
  
  /**
   * Constructor, this sets the boolean value signifying if only supplemental
   * {@link RevocationSource RevocationSources} should be used.
   * The ocsp and crl Hashtables are not set, that is they are <code>null</code>.
   * 
   * @param useSupplementalRevocationSourcesOnly <code>true</code> if only supplemental
   *  RevocationSources should be used, <code>false</code> otherwise
   */
  public SupplementalRevocationSources(boolean useSupplementalRevocationSourcesOnly) {
    
    // The flag is fixed here for the object's lifetime. Both Hashtables stay null until their
    // setters run, so callers of the getters have to handle null.
    useSupplementalRevocationSourcesOnly_ = useSupplementalRevocationSourcesOnly;
  }
}
