package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The result of a chain validation, as the validator fills it in.
 */
class ValidationResultImpl implements ValidationResult {

  /**
   * "VALID" or "INVALID".
   */
  protected String status_;

  /**
   * Why the chain is invalid, null if it is valid.
   */
  protected String failedReason_;

  /**
   * The index of the certificate that failed.
   */
  protected int index_;

  /**
   * The working public key.
   */
  protected PublicKey publicKey_;

  /**
   * The valid policy tree.
   */
  protected PolicyTree policyTree_;

  /**
   * The chaining mode used.
   */
  protected String chainingMode_;

  /**
   * The X509Certificates of the chain.
   */
  protected List certificateChain_;

  /**
   * The revocation infos the result is based on.
   */
  protected List revocationInfos_ = new ArrayList();

  /**
   * The revocation status of the certificate that failed revocation checking.
   */
  protected RevocationStatus revocationStatus_;

  /**
   * Creates a result.
   *
   * @param status "VALID" or "INVALID"
   * @param publicKey the working public key, may be null
   * @param policyTree the valid policy tree, may be null
   * @param chainingMode the chaining mode used, may be null
   * @param certificateChain the X509Certificates of the chain
   */
  ValidationResultImpl(String status, PublicKey publicKey, PolicyTree policyTree,
    String chainingMode, List certificateChain) {
    status_ = status;
    publicKey_ = publicKey;
    policyTree_ = policyTree;
    chainingMode_ = chainingMode;
    certificateChain_ = certificateChain;
  }

  public String getStatus() {
    return status_;
  }

  public String getFailedReason() {
    return failedReason_;
  }

  /**
   * @param failedReason why the chain is invalid
   */
  void setFailedReason(String failedReason) {
    failedReason_ = failedReason;
  }

  public int getIndex() {
    return index_;
  }

  /**
   * @param index the index of the certificate that failed, 0 for the leaf
   */
  void setIndex(int index) {
    index_ = index;
  }

  public PublicKey getPublicKey() {
    return publicKey_;
  }

  public PolicyTree getPolicyTree() {
    return policyTree_;
  }

  public String getChainingMode() {
    return chainingMode_;
  }

  public List getCertificateChain() {
    return certificateChain_;
  }

  public Collection getRevocationInfos() {
    return revocationInfos_;
  }

  /**
   * @param revocationInfos revocation infos the result is based on; null adds none
   */
  void addRevocationInfos(Collection revocationInfos) {
    if (revocationInfos != null) {
      revocationInfos_.addAll(revocationInfos);
    }
  }

  public RevocationStatus getRevocationStatus() {
    return revocationStatus_;
  }

  /**
   * @param revocationStatus the revocation status of the certificate that failed revocation
   *   checking
   */
  void setRevocationStatus(RevocationStatus revocationStatus) {
    revocationStatus_ = revocationStatus;
  }

  /**
   * @return status, reason and index
   */
  public String toString() {
    return status_ + (failedReason_ == null ? "" : " (" + failedReason_ + " at " + index_ + ")");
  }
}
