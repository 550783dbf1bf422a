package iaik.pki.certretriever.j15;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.certretriever.CertRetriever;
import iaik.pki.ldap.Handler;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * Downloads the issuer certificate of a certificate from the caIssuers locations (URIs) of its
 * Authority Info Access extension, with the connect and read timeouts of the URL connection.
 */
public class AIARetriever implements CertRetriever {

  /**
   * The timeout for connecting, and again for reading, in milliseconds.
   */
  protected int timeout_ = 120000;

  /**
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Sets the timeout of a download. Half of it is used as connect timeout and half as read
   * timeout; 0 means no timeout.
   *
   * @param timeout the timeout in milliseconds, not negative
   */
  public void setTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout for downloading certificates"
        + " must not be negative.");
    }
    timeout_ = timeout / 2;
  }

  /**
   * Downloads the issuer certificate from the caIssuers locations of the certificate, in their
   * order, until one delivers a certificate. Failures are logged.
   *
   * @param cert the certificate whose issuer certificate is wanted
   * @param tid the transaction id for logging
   * @return the first certificate downloaded, or null
   */
  public X509Certificate getCertificate(X509Certificate cert, TransactionId tid) {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null.");
    }
    AuthorityInfoAccess aia;
    try {
      aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
    } catch (X509ExtensionInitException e) {
      log_.error(tid, "Error getting AuthorityInfoAccess extension.", e);
      return null;
    }
    if (aia == null) {
      return null;
    }
    for (Enumeration e = aia.getAccessDescriptions(); e.hasMoreElements();) {
      AccessDescription ad = (AccessDescription) e.nextElement();
      GeneralName location = ad.getAccessLocation();
      if (!ad.getAccessMethod().equals(ObjectID.caIssuers)
        || location.getType() != GeneralName.uniformResourceIdentifier) {
        continue;
      }
      String uri = (String) location.getName();
      log_.debug(tid, "Trying to retrieve certificate from: " + uri + ".", null);
      InputStream in = null;
      try {
        URL url;
        try {
          url = new URL(uri);
        } catch (MalformedURLException ex) {
          if (!uri.toLowerCase().startsWith("ldap://")) {
            throw ex;
          }
          url = new URL(null, uri, new Handler());
        }
        URLConnection con = url.openConnection();
        con.setConnectTimeout(timeout_);
        con.setReadTimeout(timeout_);
        in = con.getInputStream();
        return new X509Certificate(in);
      } catch (Exception ex) {
        log_.warn(tid, "Cannot download certificate from \"" + uri + "\".", ex);
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (IOException ex) {
        }
      }
    }
    return null;
  }
}
