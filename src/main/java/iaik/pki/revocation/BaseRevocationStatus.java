package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * This class implements {@link RevocationStatus}.
 */
abstract class BaseRevocationStatus implements RevocationStatus {

  /**
   * The revocationInfo Objects.
   */
  protected Collection revocationInfoList_;

  /**
   * The date when status has been evaluated.
   */
  protected Date date_;

  /**
   * Determine a string representation of the instance.
   */
  public String toString() {
   	StringBuffer buf = new StringBuffer();

    buf.append(getStatusCode());
    buf.append(" at ");
    buf.append(date_);

    return buf.toString();
  }



  /**
   * Adds a collection of RevocationInfos to RevocationInfos contained.
   */
  public void addRevocationInfos(Collection infos) {
    // A null or empty collection leaves the list untouched, so getRevocationInfoList may still
    // return null.
    if (infos == null || infos.isEmpty()) return;

    // The list is created lazily, with one spare slot for a later addition.
    if (revocationInfoList_ == null)
      revocationInfoList_ = new ArrayList(infos.size()+1);

    revocationInfoList_.addAll(infos);
  }



  /**
   * Add a single RevocationInfo object to the list of revocationInfos.
   */
  public void addRevocationInfo(RevocationInfo info){
    // A null info is ignored.
    if (info == null) return;

    if (revocationInfoList_ == null)
      revocationInfoList_ = new ArrayList(1);

    revocationInfoList_.add(info);
  }



  /**
   * Return the revocationInfos, the certificate status in this class is based on.
   */
  public Collection getRevocationInfoList(){
    // Returns the internal list itself, or null when nothing has been added.
    return revocationInfoList_;
  }



  /**
   * Get the status code.<BR>
   * Derived classes must override this function.
   */
  public abstract String getStatusCode() ;



  /**
   * Get the date this status has been evaluated.
   */
  public Date getDate() {
   	return date_;
  }



  /**
   * Create an instance of a status object.
   */
  protected BaseRevocationStatus(Date date) {
    // Every status must carry an evaluation date; this check applies to all subclasses.
    if (date == null) throw new NullPointerException("Date mustn't be null");

    date_ = date;
  }

} // class BaseRevocationStatus
