package iaik.pki.revocation;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistPointsSyntax;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;

/**
 * Static helpers that match a certificate's CRL distribution points against reason codes; only
 * subclasses can instantiate it.
 */
public class CRLUtils
{
  
  /**
   * Shared empty enumeration returned when a certificate has no distribution points extension, so
   * callers never receive null.
   */
  protected static final Enumeration EMPTY_ENUMERATION = new EmptyEnumeration();
  
  protected CRLUtils()
  {
    // no instantiation
  }
  
  /**
   * Checks whether the given reason flags cover the given reason code.
   * 
   * @param reasonFlags
   *     The reason flags as bit set; -1 and 0 stand for all reasons.
   * @param reasonCode
   *     The reason code to check.
   * @return
   *     <code>true</code> if the reason code is covered.
   */
  public static boolean coversReasonCode(int reasonFlags, int reasonCode)
  {    
    boolean match = false;
    if (reasonFlags == 0) {
      reasonFlags = -1;
    }
    // Reason code n is tested as bit (1 << n), e.g. code 3 checks 0x08. Code 0 matches only flags
    // of -1 or 0 (all reasons); codes outside 0..6 never match.
    switch (reasonCode) {
    case 0:
      match = (reasonFlags == -1) || (reasonFlags == 0); 
      break;
    case 1:
      match = (reasonFlags & 0x02) != 0;
      break;
    case 2:
      match = (reasonFlags & 0x04) != 0;
      break;
    case 3:    
      match = (reasonFlags & 0x08) != 0;
      break;
    case 4:    
      match = (reasonFlags & 0x10) != 0;
      break;
    case 5:    
      match = (reasonFlags & 0x20) != 0;
      break;
    case 6:   
      match = (reasonFlags & 0x40) != 0;
      break;
    default:
      break;      
    }
    return match; 
  }
  
  /**
   * Convenience method which returns the first CRL distribution point of the provided
   * certificate that covers the given reason code.
   * 
   * @param cert
   *     The certificate to search for CRL distribution points.
   * @param reasonCode
   *     Specifies the reason code the distribution point must cover.
   * @return
   *     A DistributionPoint or <code>null</code> of none could be found.
   * @throws X509ExtensionInitException
   *     On parser errors.
   */
  public static iaik.asn1.structures.DistributionPoint getCRLDistributionPoint(
      X509Certificate cert, int reasonCode) throws X509ExtensionInitException
  {
    iaik.asn1.structures.DistributionPoint ret = null; 
    CRLDistPointsSyntax distpoints = (CRLDistributionPoints)
        cert.getExtension(CRLDistributionPoints.oid);
    if (distpoints != null) {
      for (Enumeration e = distpoints.getDistributionPoints(); e.hasMoreElements(); ) {
        iaik.asn1.structures.DistributionPoint next = (iaik.asn1.structures.DistributionPoint) e.nextElement();
        { 
          int reasons = next.getReasonFlags(); 
          // A point with flags -1 or 0 covers every reason and is taken whatever code was asked
          // for. Points are checked in extension order, and the first match wins.
          if (reasons == -1 || reasons == 0) {
            ret = next;
            break;
          } else if ((reasons & 0x02) != 0
              && reasonCode == 1) {
            ret = next;
            break;
          } else if ((reasons & 0x04) != 0
              && reasonCode == 2) {
            ret = next;
            break;
          } else if ((reasons & 0x08) != 0
              && reasonCode == 3) {
            ret = next;
            break;
          } else if ((reasons & 0x10) != 0
              && reasonCode == 4) {
            ret = next;
            break;
          } else if ((reasons & 0x20) != 0
              && reasonCode == 5) {
            ret = next;
            break;
          } else if ((reasons & 0x40) != 0 
              && reasonCode == 6) {
            ret = next;
            break;
          }
        }
      }  
    }
    // Null when the extension is absent, is empty, or no point covers the code.
    return ret;
  }
  
  /**
   * Returns all CRL distribution points of the provided certificate.
   * 
   * @param cert
   *     The certificate to search for CRL distribution points.
   * @return
   *     The distribution points, or an empty enumeration if there are none.
   * @throws X509ExtensionInitException
   *     On parser errors.
   */
  public static Enumeration getCRLDistributionPoints(X509Certificate cert)
      throws X509ExtensionInitException
  {
    Enumeration ret;
    CRLDistPointsSyntax distpoints = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
    if (distpoints != null) {
      ret = distpoints.getDistributionPoints();
    } else {
      ret = EMPTY_ENUMERATION;
    }
    return ret;      
  }

}
