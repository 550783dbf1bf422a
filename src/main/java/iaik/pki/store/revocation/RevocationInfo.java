package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * <code>RevocationInfo</code> consists of a certificate and a collection of <code>RevocationSource</code>s.
 * 
 * @see DefaultRevocationInfo
 * @see RevocationFactory
 * @see RevocationSourceStore
 * @see AbstractRevocationSourceStore
 * 
 */
public interface RevocationInfo {


  /**
   * Returns the <code>RevocationSource</code>s.
   * 
   * @return returns the <code>RevocationSource</code>s.
   */
  public Collection getRevocationSources();
  
  
  /**
   * Returns the X509Certificate attached to this object.
   * 
   * @return returns the {@link X509Certificate}.
   */
  public X509Certificate getCertificate(); 

  
}
