package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/* Master class for path validation
 */
class CertificateChainValidator implements ValidationStatus, Validator {

  /**
   * <code>excludedSubtrees_</code> stores excluded subtrees
   */
  protected ExcludedSubtrees excludedSubtrees_;

  /**
   * <code>permittedSubtrees_</code> stores permitted subtrees
   */
  protected PermittedSubtrees permittedSubtrees_;

  /**
   * <code>statusChecker_</code> if status checking is enabled, it is used to store a statusChecking service
   */
  protected CertificateStatusChecker statusChecker_;

  /**
   * chain_ holds the certificates to validate. The trust anchor is the last element of the structure
   * chain is required NOT NULL
   */
  protected List chain_;

  protected String chainingMode_;

  protected int maxPathLength_;
  protected int requireExplicitPolicy_;
  protected int inhibitPolicyMapping_;

  protected int inhibitAnyPolicy_;
  protected int certificateIndex_;
  protected PolicyTree policyTree_;

  /**
   * profile_ holds the validation profile used during validation
   * profile_ is required not null
   */
  protected ValidationProfile profile_;

  /**
   * configuration_ holds the current validation configuration used during validation
   * configuration_ is required NOT NULL
   */
  protected ValidationConfiguration configuration_;

  /**
   * The log object.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   *  <code>CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY</code> if this system property is set
   *  to 'true', we fail the validation even if the only certificate (the trust anchor) in the chain
   *   is not valid.
   */
  public final static String CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY = "iaik.pki.pathvalidation.CheckOneCertChainValidity";

  /**
    * Set the excluded subtrees
    * @param excludedSubtrees are the excluded subtrees
    */
  public void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees) {
    excludedSubtrees_ = excludedSubtrees;
  }

  /**
    * Get the excluded subtrees
    * @return ExcludedSubtrees are the excluded subtrees
    */
  public ExcludedSubtrees getExcludedSubtrees() {
    return excludedSubtrees_;
  }


  /**
    * Set the permitted subtrees
    * @param permittedSubtrees are the permitted subtrees
    */
  public void setPermittedSubtrees(PermittedSubtrees permittedSubtrees) {
    permittedSubtrees_ = permittedSubtrees;
  }

  /**
    * Get the permitted subtrees
    * @return PermittedSubtrees are the permitted subtrees
    */
  public PermittedSubtrees getPermittedSubtrees() {
    return permittedSubtrees_;
  }

  /**
    * Set the inhibitAnyPolicy
    * @param inhibitAnyPolicy is the inhibitAnyPolicy
    */
  public void setInhibitAnyPolicy( int inhibitAnyPolicy ) {
    inhibitAnyPolicy_ = inhibitAnyPolicy;
  }

  /**
    * Get the inhibitAnyPolicy
    * @return int is the inhibitAnyPolicy
    */
  public int getInhibitAnyPolicy() {
    return inhibitAnyPolicy_;
  }

  /**
    * Set the inhibitPolicyMapping
    * @param inhibitPolicyMapping is the inhibitPolicyMapping
    */
  public void setInhibitPolicyMapping(int inhibitPolicyMapping) {
    inhibitPolicyMapping_ = inhibitPolicyMapping;
  }

  /**
    * Get the inhibitPolicyMapping
    * @return int is the inhibitPolicyMapping
    */
  public int getInhibitPolicyMapping() {
    return inhibitPolicyMapping_;
  }

  /**
    * Get the certificate under validation index
    * @return int is the certificate index
    */
  public int getCertificateIndex() {
    return certificateIndex_;
  }

  /**
    * Set the requireExplicitPolicy
    * @param requireExplicitPolicy is the requireExplicitPolicy
    */
  public void setRequireExplicitPolicy(int requireExplicitPolicy){
    requireExplicitPolicy_ = requireExplicitPolicy;
  }


  /**
    * Get the requireExplicitPolicy
    * @return int is the requireExplicitPolicy
    */
  public int getRequireExplicitPolicy(){
    return requireExplicitPolicy_;
  }

  /**
    * Clear the policy tree
    */
  public void clearPolicyTree() {
    policyTree_ = null;
  }

  /**
    * Get the policy tree
    * @return PolicyTree is the policy tree
    */
  public PolicyTree getPolicyTree() {
    return policyTree_;
  }

  /**
    * Set the maxPathLength
    * @param maxPathLength is the maxPathLength
    */
  public void setMaxPathLength(int maxPathLength) {
   maxPathLength_ = maxPathLength;
  }

  /**
    * Get the max_path_length constraint
    * @return int is the max_path_length constraint
    */
  public int getMaxPathLength(){
    return maxPathLength_;
  }

  /**
    * isLastCertificate() check whether the certificate is the final one
    * (leaf certificate) last certificate in path
    * @return boolean true iff the certificate is the final one
    */
  public boolean isLastCertificate()
  {
    if ( certificateIndex_ == (chain_.size() - 1) ){
      return true;
    }
    return false;
  }

  /**
   * Handle the extension
   * @param id is the extension id
   * @param cert is the certificate containing the extension
   * @param testedExtensions contains already checked extensions
   * @return boolean is true if the extension has been correctly checked, false otherwise
   * @exception ValidationException is thrown if the extension causes fatal error
    */
  protected boolean handleExtension(ObjectID id, X509Certificate cert, Set testedExtensions, TransactionId transactionId)
    throws ValidationException {
    String oid = id.getID();
    boolean retValue = ExtensionHandler.handleExtension(oid, this, cert, transactionId);
    // The OID is removed whatever the handler returns, so the generic loop never handles it a
    // second time.
    testedExtensions.remove(oid);
    return retValue;
  }

  /**
   * Retuns the "issue date" of the supplied certificate, to be used to
   * verify the validity of the certificate.
   *
   * @param certificate the certificate.
   * @param txId the transaction id to use for logging.
   * @return the certificate issue date, to be used to verify the validity of the
   * certificate.
   */
  protected Date getIssuingDate(X509Certificate certificate, TransactionId txId) {
    log_.debug(txId, "Getting issuing date for cert " + certificate.getSubjectDN(), null);
    // The "issue date" is taken to be notBefore. It is used as the validity date of the issuing
    // certificate in "chain" mode.
    return certificate.getNotBefore();
  }

  /**
   * Checks the validity of the supplied certificate, given the supplied validation date.
   *
   * @param cert the certificate to check validiy for.
   * @param validationDate the date to use for validity checking.
   * @return <code>0</code>, if the certificate is valid; <code>1</code>, if the
   * certificate is not yet valid; <code>-1</code>, if the certificate is expired.
   * @throws ValidationException in case of unexpected errors.
   */
  protected int checkValidity(X509Certificate cert, Date validationDate, TransactionId transactionId)
  throws ValidationException {
    try {
      log_.debug(transactionId, "Checking certificate validity at " + validationDate, null);
      // The return convention is 0 for valid, 1 for not yet valid and -1 for expired. Callers
      // compare against these numbers directly.
      cert.checkValidity(validationDate);
      return 0;
    } catch(CertificateNotYetValidException e) {
      log_.debug(transactionId, "Certificate not yet valid ", null );
      return 1;
    } catch(CertificateExpiredException e) {
      log_.debug(transactionId, "Certificate expired", null );
      return -1;
    }
  }


  /**
   * Checks whether the signature applied to the given certificate
   * is valid according to the given issuer.
   *
   * @param certificate the certificate to verify.
   * @param issuer the CertIssuer that should contain the corresponding issuer certificate
   * @param workingkey the publicKey to verify the signature against.
   * @param transactionId the transactionId for logging
   * @return <code>true</code> if the signature is valid <code>false</code> if the issuer cert is revoked or the signature wa snot valid
   */
  protected static boolean checkSignature(CertInfo certificate,
                                          CertIssuer issuer,
                                          PublicKey workingkey,
                                          TransactionId transactionId )
  {
    /*
      If we already checked this issuer, the remembered result is used.
     */
    switch (issuer.getStatus()) {
      // The outcome of a signature check is cached on the CertIssuer: -1 means it failed before
      // and 2 means it passed before. Any other status means it has not been checked yet. A cached
      // result is returned without verifying again, even when a different working key is passed
      // in.
      case -1: // verification failed before
        return false;

      case 2: // verified before
        return true;

      default:
    }

    X509Certificate cert = null;
    X509Certificate iCert = null;
    try {
      cert = certificate.getCertificate(transactionId);
      iCert = issuer.getCertificate(transactionId);

      /*
        Verify if the signature applied to this certificate is valid
        according to the given issuer.
        Throws an exception, if the signature is not recognized by the given issuer.
      */
      log_.debug( transactionId, "Checking key id", null);

      /*
       * Check AuthorityKeyIdentifier against SubjectKeyIdentifier
       * of the corresponding CA certificate.
       */
      try {
        AuthorityKeyIdentifier aki =
          (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
        if (aki != null) {
          byte[] akibytes = aki.getKeyIdentifier();
          if (akibytes != null) {
            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) iCert.getExtension(SubjectKeyIdentifier.oid);
          // If the certificate's AuthorityKeyIdentifier carries a key identifier, the issuer must
          // have a SubjectKeyIdentifier with identical bytes. A mismatch is cached as -1 and
          // cert.verify is never called. If there is no AKI, or no key identifier in it, the check
          // goes straight to signature verification.
          if (ski == null || !Arrays.equals(akibytes,ski.get())) {
              issuer.setStatus(-1);
              log_.debug( transactionId, "Cert chaining invalid, key identifiers don't match", null );
              return false; // if signature keyid is present, it must match.
            }
          }
        }

        try{
          PublicKey issuerPK = iCert.getPublicKey();
          // When the caller supplies a working key (derived by KeyHandler along the chain), it is
          // used instead of the key read from the issuer certificate.
          if (workingkey != null) {
            issuerPK = workingkey;
          }
          cert.verify(issuerPK);
          log_.debug( transactionId, "Signature successfully verified", null );
          issuer.setStatus(2); // remember verification
          return true;
        } catch(Exception e) {
          log_.debug( transactionId, "Signature verification failed", e );
          issuer.setStatus(-1); // remember verification
          return false;
        }
      } catch(X509ExtensionInitException e) {
        log_.info( transactionId, "CertIssuer: exception parsing extensions", e );
        return false;
      }
    }
    catch( CertInfoStoreException e ){
      log_.error(transactionId, "Can't get certificate", e);
      //  return false because we could not verify signature
      return false;
    }
  }

  /**
    * Validate a certificate chain
    * @param chain is the chain beeing validated
    * @param validationDate is the date on which to validate the certificate chain
    * @param pkiModule is the PKI module to use
    * @param revocationProfile is the RevocationProfile used for checking revocation information
    * @param supplementalRevocationSources indicate the sources of revocation data that should be used to fulfill
    *                                      revocation information requests. The values specified here are ignored
    *                                      if revocation checking is not enabled.
    * @param transactionId the transaction id to be used for logging.
    */
  public ValidationResult validateChain( List chain,
                                         Date validationDate,
                                         PKIModule pkiModule,
                                         RevocationProfile revocationProfile,
                                         SupplementalRevocationSources supplementalRevocationSources,
                                         TransactionId transactionId)
    throws PKIException {
    ValidationResultImpl validationResult;
    // configure() must have been called first. Without it this fails with the ":2" code before the
    // chain is inspected.
    if( configuration_ == null ) {
      log_.error(transactionId, "Validator not yet configured", null);
      throw new ValidationException("Validator not yet configured", null,
          new StringBuffer().append( getClass().getName() ).append( ":2" ).toString());
    }

    // init() throws for a null or empty chain and resets the per-chain state. It also stores the
    // chain so that handlers can call isLastCertificate().
    init(chain, transactionId);

    /* check validation date */
    if( validationDate == null )  {
      throw new ValidationException(
          "Profile returned null as validation date", null,
          new StringBuffer().append( getClass().getName() ).append( ":3" ).toString());
    }
    log_.debug(transactionId, "Validation date: " + validationDate, null);

    int result;
    Date issuingDate;

    /** holds publicKey used to verify the signature on the parent certificate */
    PublicKey workingKey;

    // A chain of one is only the trust anchor. It is neither signature-checked nor
    // revocation-checked, and only its validity at validationDate is tested.
    if( chain.size() == 1 ) {
      /*
        Make some special checks for the degenerated case of only
        one certificate in the chain.
       */
      CertInfo entry = (CertInfo)chain.get(0);
      X509Certificate cert = entry.getCertificate(transactionId);

      log_.info(transactionId, "Only one element (\"" + cert.getSubjectDN() + "\") in the chain.", null);
      if (profile_.getRevocationChecking()) {
        log_.info(transactionId, "Don't perform revocation checking for trust anchor", null);
      }

      /*
       * Check the cert validity (if enabled..) of the trust anchor.
       */
      result = checkValidity(cert, validationDate, transactionId);
      // The property is read on every call. Only a value of "true", in any case, makes an invalid
      // anchor fail. Otherwise the anchor's validity failure is only logged and the result is
      // VALID.
      String checkOneCertProperty = System.getProperty(CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY);
      if (checkOneCertProperty != null && checkOneCertProperty.equalsIgnoreCase("true")) {
        if ( result != 0) {
          log_.info(transactionId, "certificate not valid at " + validationDate, null);

          ValidationResultImpl failedIntermediateResult = new ValidationResultImpl("INVALID", (entry).getCertificate(transactionId).getPublicKey(), null, null,
              toCertChain(chain, transactionId));
          if (result == -1) {
            failedIntermediateResult.setFailedReason("CERTIFICATE EXPIRED");
          }
          else {
            failedIntermediateResult.setFailedReason("CERTIFICATE NOT YET VALID");
          }
          return failedIntermediateResult;
        }
      }
      else {
        if( result != 0) {
          if ( result == -1) {
            log_.warn(transactionId, "Certificate not valid (expired) at " + validationDate + ". Accepting anyway, because it is a trust anchor.", null);
          }
          else {
            log_.warn(transactionId, "Certificate not yet valid at " + validationDate + ". Accepting anyway, because it is a trust anchor.", null);
          }
        }
      }

      return new ValidationResultImpl("VALID", entry.getCertificate(transactionId).getPublicKey(), null, null,
          toCertChain(chain, transactionId));
    } /* check special case with only a single certificate */

    /*
      chain has at least two entries:
      chain_.size() >= 2
     */

    /*
      index of last cert in chain
     */
    int anchorIndex = chain.size() - 1;
    log_.debug(transactionId, "chain.size(): " + chain.size(), null);

    // The chain runs from the leaf at index 0 up to the trust anchor at the last index. The
    // iterator starts past the end, so previous() walks from the anchor toward the leaf.
    ListIterator chainIter = chain.listIterator(anchorIndex + 1);
    CertInfo info = (CertInfo)chainIter.previous();
    /*
      it is guaranteed that the list has at least 1 element.
      info holds certInfo of root cert in chain.
     */

    if (log_.isDebugEnabled()) {
      log_.debug(transactionId, "trust anchor " + info.getCertificate(transactionId), null);
    }
    X509Certificate cert = info.getCertificate(transactionId);

    /*
      determine the chaining mode
     */
    String chainingMode = configuration_.getChainingMode(cert);

    if (!ChainingModes.ALL.contains(chainingMode)) {
      throw new ValidationException( "Invalid chaining mode: " + chainingMode, null,
          new StringBuffer().append( getClass().getName() ).append( ":4" ).toString());
    }
    log_.debug(transactionId, "Using chaining mode: " + chainingMode, null);

    // In "chain" mode, each certificate is checked at the notBefore of the certificate it issued,
    // and only the leaf is checked at validationDate. In every other mode, all certificates are
    // checked at validationDate. For a chain of leaf, CA and anchor: the anchor is checked at the
    // CA's notBefore, the CA at the leaf's notBefore, and the leaf at validationDate.
    if (chainingMode.equals(ChainingModes.CHAIN_MODE)) {
      /* we still have another certificate */
      if( chainIter.hasPrevious() ) {
        /* the trust anchor must be valid when the next certificate was issued */
        issuingDate = getIssuingDate( ((CertInfo)chainIter.previous()).getCertificate(transactionId), transactionId );
        // The certificate below the anchor was peeked with previous(). The following next() puts
        // the iterator back, so the loop still starts at that certificate.
        result = checkValidity(cert, issuingDate, transactionId);
        if( result != 0) {
          log_.info(transactionId, "TrustAnchor not valid at " + issuingDate, null);
          ValidationResultImpl failedIntermediateResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
              toCertChain(chain, transactionId));
          failedIntermediateResult.setIndex(anchorIndex);
          if (result == -1) {
            failedIntermediateResult.setFailedReason("CERTIFICATE EXPIRED");
          }
          else {
            failedIntermediateResult.setFailedReason("CERTIFICATE NOT YET VALID");
          }
          return failedIntermediateResult;
        }
        /*
           move iterator back to the position before chainIter.previous()!
         */
        chainIter.next();
      }
    }

    // The initial working key is derived from the trust anchor through the configuration. It
    // verifies the first certificate below the anchor.
    workingKey = KeyHandler.getInitKey(cert, configuration_, transactionId);

    Set extensions;
    boolean currentCertIsSelfIssued;

    // collection of revocation infos
    List revInfos;
    Collection certRevInfos;

    revInfos = new ArrayList();
    /* position of the current certificate in the chain */
    int index = chain.size() - 1;
    // Each pass handles the certificate one step closer to the leaf, and the trust anchor is never
    // itself processed here. index is that certificate's position in the chain. With three
    // certificates, the first pass has index 1 and the second has index 0. certificateIndex_
    // counts up from 0 in step with this, so isLastCertificate() becomes true when the leaf is
    // reached.
    do {
      if( !chainIter.hasPrevious(  ) ) {
        throw new ValidationException("Validation error, maybe got chain with 0 elements", null,
            new StringBuffer().append( getClass().getName() ).append( ":6" ).toString());
      }

      CertInfo currentInfo = (CertInfo)chainIter.previous();
      certificateIndex_++;
      index--;
      cert = currentInfo.getCertificate(transactionId);
      if( log_.isDebugEnabled() ) {
        log_.debug(transactionId, "current certificate: " + cert, null);
      }
      // Self-issued certificates do not decrement the policy counters or the path length.
      currentCertIsSelfIssued = currentInfo.isSelfIssued();

      log_.debug(transactionId, "selfIssued: " + currentCertIsSelfIssued, null);

      /*
        Get the issuing date in case of chain. Otherwise validation date.
       */
      if (chainingMode.equals(ChainingModes.CHAIN_MODE)) {
        // This is a peek at the certificate this one issued, to get its notBefore. The next()
        // below restores the position, so the loop still visits every certificate.
        if( chainIter.hasPrevious() ) {
          issuingDate = getIssuingDate( ((CertInfo)chainIter.previous()).getCertificate(transactionId), transactionId );
          /*
              move iterator back to position before chainIter.previous()!
           */
          chainIter.next();
        } else {
          issuingDate = validationDate;
        }
      } else {
        issuingDate = validationDate;
      }

      result = checkValidity(cert, issuingDate, transactionId);

      if( result != 0) {
        validationResult = new ValidationResultImpl("INVALID", currentInfo.getCertificate(transactionId).getPublicKey(), null,
            chainingMode, toCertChain(chain, transactionId));
        if (result == 1) {
          log_.warn(transactionId, "Certificate not yet valid", null);
          validationResult.setFailedReason("CERTIFICATE NOT YET VALID");
        }
        if (result == -1) {
          log_.warn(transactionId, "Certificate expired", null);
          validationResult.setFailedReason("CERTIFICATE EXPIRED");
        }

        // index is the position in the chain list, where 0 is the leaf.
        validationResult.setIndex(index); /* Index stands for the cert index that failed */
        validationResult.addRevocationInfos(revInfos);
        return validationResult;
      } // end of if result != 0

      if( log_.isDebugEnabled() ) {
        log_.debug(transactionId, "verifying the signature with the issuer: "
                      + info.getCertificate(transactionId), null);
      }

      if (!checkSignature(currentInfo, (CertIssuer) info, workingKey, transactionId)) {
        log_.info(transactionId, "signature error: chain invalid", null);

        validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
            toCertChain(chain, transactionId));
        validationResult.setIndex(index);               /* Index stands for the cert index that failed */
        validationResult.setFailedReason("CHAINING");
        validationResult.addRevocationInfos(revInfos);
        return validationResult;
      }

      /* Get the publicKey to verify the signature on the parent certificate */
      PublicKey parentPublicKey = workingKey;

      workingKey =
          currentInfo.getCertificate(transactionId).getPublicKey();

      if (log_.isDebugEnabled()) {
        log_.debug(transactionId, "new working key: " + workingKey.toString(), null);
      }

      /* Calculate the public key for signature verification purpose */
      workingKey = KeyHandler.getKey(workingKey, parentPublicKey, transactionId);

      if (profile_.getRevocationChecking()) {
        /*
         * Check certificate status
         */
        try {
          // Revocation is checked after the signature and with issuingDate. In "chain" mode it
          // therefore uses the same date as the validity check. The trust anchor itself is never
          // revocation-checked.
          RevocationTrustProfileImpl tempProfile = new RevocationTrustProfileImpl(
              info,
              parentPublicKey,
              pkiModule);

          RevocationStatus certStatus = statusChecker_.getCertificateStatus(
              cert,
              info.getCertificate(transactionId),
              parentPublicKey,
              issuingDate,
              chainingMode,
              supplementalRevocationSources,
              tempProfile,
              revocationProfile,
              transactionId);

          // get CRLs and stuff
          certRevInfos = certStatus.getRevocationInfoList();
          // Revocation infos are collected across all certificates without repeats, judged by
          // equals, in the order first seen. The collected list is attached to every result,
          // failed or valid.
          if (certRevInfos != null) {
            // avoid duplications of revocation information.
            for (Iterator iter = certRevInfos.iterator(); iter.hasNext();) {
              RevocationInfo ri = (RevocationInfo) iter.next();
              if (!revInfos.contains(ri)) {
                revInfos.add(ri);
              }
            } // for
          } // if

          if (log_.isDebugEnabled() ) {
            log_.debug(transactionId, "Certificate status: " + certStatus, null);
          }

          if (!certStatus.getStatusCode().equals("Valid")) {
            // cert revoked or unknown.
            log_.info(transactionId, "Certificate revocation check failed " + certStatus.getStatusCode(), null);

            validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                toCertChain(chain, transactionId));

            validationResult.setIndex(index);           /* Index stands for the cert index that failed */
            // On a non-"Valid" status, this checks whether the certificates below the failing one
            // still chain by signature. If they do, the failure is reported as REVOCATION. If they
            // do not, it is reported as CHAINING.
            if (wasIndeedAChain(chain, index, workingKey, transactionId)) {
              validationResult.setFailedReason("REVOCATION");
              validationResult.setRevocationStatus(certStatus);
            }
            else {
              validationResult.setFailedReason("CHAINING");
            }
            validationResult.addRevocationInfos(revInfos);
            return validationResult;
          }

        }
        catch (Exception ex) {
          log_.info(transactionId, "Certificate status checking failed", ex);
          throw new ValidationException("Certificate status checking failed", ex,
              new StringBuffer().append( getClass().getName() ).append( ":5" ).toString());
        }
      }

      /* the current certificate is the issuer of the next one */
      info = currentInfo;

      log_.debug(transactionId, "checking extensions", null);

      /*
        init the list with the extensions on which we should check the criticallity
       */
      extensions = new HashSet();

      /*
        Set of Strings with the available critical extension OIDs for this cert.
       */
      Set critExt = cert.getCriticalExtensionOIDs();

      if( critExt != null ) {
        extensions.addAll(critExt);
        log_.debug(transactionId, critExt.size() + " critical extensions found", null);
      } else {
        log_.debug(transactionId, "no critical extensions found", null);
      }
      /*
       * Set of Strings with the available non-critical extension OIDs for this cert.
       */
      Set nonCritExt = cert.getNonCriticalExtensionOIDs();
      if( nonCritExt != null ) {
        extensions.addAll(nonCritExt);
        log_.debug(transactionId, nonCritExt.size() + " non critical extensions found", null);
      } else {
        log_.debug(transactionId, "no non critical extensions found", null);
      }
      log_.debug(transactionId, "handling extensions", null);

      if (profile_.getNameConstraintsProcessing()) {
       /*
          Name constraints are not checked for a self issued certificate
          that is not the final cert.
        */
       if( (!currentCertIsSelfIssued || !chainIter.hasPrevious())
           && ! handleExtension(SubjectAltName.oid, cert, extensions, transactionId) ) {
         validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                      toCertChain(chain, transactionId));
         validationResult.setIndex(index);   /* Index stands for the cert index that failed */
         validationResult.setFailedReason("EXTENSIONS");
         validationResult.addRevocationInfos(revInfos);
         return validationResult;
       }
      }
      else {
          // When a kind of processing is disabled, its OIDs are removed here so the generic loops
          // below (and the wrap-up for the leaf) do not handle them.
          extensions.remove( NameConstraints.oid.getID() );
      }
      // The SubjectAltName of a self-issued intermediate is not checked by the generic loop either.
      extensions.remove( SubjectAltName.oid.getID() );

      if (profile_.getPolicyProcessing()) {
        // CertificatePolicies is handled for every certificate, the leaf included, before the
        // break for the leaf.
        if (handleExtension(CertificatePolicies.oid, cert, extensions, transactionId) == false) {
          validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
              toCertChain(chain, transactionId));

          validationResult.setIndex(index);           /* Index stands for the cert index that failed */
          validationResult.setFailedReason("EXTENSIONS");
          validationResult.addRevocationInfos(revInfos);
          return validationResult;
        }
      } else {
        extensions.remove(CertificatePolicies.oid.getID());
      }

      /* the final certificate is processed in the wrap up */
      if (!chainIter.hasPrevious()) {
        // For the leaf, the loop stops here. Policy mappings, counter updates, name constraints,
        // the path length check, basic constraints and key usage in this block apply only to
        // intermediate certificates. Whatever the leaf still has in extensions is handled in the
        // wrap-up.
        break;
      }

      if (profile_.getPolicyProcessing()) {
        if( ! handleExtension(PolicyMappings.oid, cert, extensions, transactionId) ) {
           validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                        toCertChain(chain, transactionId));

           validationResult.setIndex(index);   // Index stands for the cert index that failed
           validationResult.setFailedReason("EXTENSIONS");
           validationResult.addRevocationInfos(revInfos);
           return validationResult;
        }

        if( !currentCertIsSelfIssued ) {
          // The counters are decremented only for certificates that are not self-issued, and never
          // below 0. This happens before this certificate's PolicyConstraints and InhibitAnyPolicy
          // are handled, following the order in RFC 5280 path processing.
          requireExplicitPolicy_ = dec(requireExplicitPolicy_);
          inhibitPolicyMapping_ = dec(inhibitPolicyMapping_);
          inhibitAnyPolicy_ = dec(inhibitAnyPolicy_);
          if (log_.isDebugEnabled() ) {
            StringBuffer sb =new StringBuffer("Updating policy varaibles:");
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("requireExplicitPolicy  = ");
            sb.append(requireExplicitPolicy_);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitPolicyMapping   = ");
            sb.append(inhibitPolicyMapping_);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitAnyPolicy       = ");
            sb.append(inhibitAnyPolicy_);
            log_.debug(transactionId, sb.toString(), null);
          }
        }

        if( ! handleExtension(PolicyConstraints.oid, cert, extensions, transactionId) ) {
           validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                        toCertChain(chain, transactionId));

           validationResult.setIndex(index);   /* Index stands for the cert to be checked now... */
           validationResult.setFailedReason("EXTENSIONS");
           validationResult.addRevocationInfos(revInfos);
           return validationResult;
        }
        if( ! handleExtension(InhibitAnyPolicy.oid, cert, extensions, transactionId) ) {
           validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                        toCertChain(chain, transactionId));
           validationResult.setIndex(index);   /* Index stands for the cert index that failed */
           validationResult.setFailedReason("EXTENSIONS");
           validationResult.addRevocationInfos(revInfos);
           return validationResult;
        }

      } else { /* no policy processing */
        /* remove all policy related extension oids ... */
        extensions.remove(PolicyMappings.oid.getID());
        extensions.remove(PolicyConstraints.oid.getID());
        extensions.remove(InhibitAnyPolicy.oid.getID());
      }

      if (profile_.getNameConstraintsProcessing()) {
        if( ! handleExtension(NameConstraints.oid, cert, extensions, transactionId) ) {
           validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                        toCertChain(chain, transactionId));

           validationResult.setIndex(index);           /* Index stands for the cert index that failed */
           validationResult.setFailedReason("EXTENSIONS");
           validationResult.addRevocationInfos(revInfos);
           return validationResult;
        }
      }
      else {
          extensions.remove( NameConstraints.oid.getID() );
      }

      /*
        max_path_length is initialised in init()

       Note: maxPathLength_ have to be checked before calling BasicConstraints check
     */
    log_.debug(transactionId, "maxPathLength = " + maxPathLength_, null);
    if( !currentCertIsSelfIssued ) {
        // This is a post-decrement: the check fails when the value is already 0 before
        // decrementing. With three certificates, init sets it to 2, and the CA certificate passes
        // and leaves it at 1. Self-issued certificates neither consume nor test the limit.
        if (maxPathLength_-- <= 0) {
          log_.debug(transactionId, "Path length constraint violation: ", null);
          validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
              toCertChain(chain, transactionId));

          validationResult.setIndex(index);           /* Index stands for the cert index that failed */
          validationResult.setFailedReason("EXTENSIONS");
          validationResult.addRevocationInfos(revInfos);
          return validationResult;
        }
        log_.debug(transactionId, "maxPathLength decremented (new value is " + maxPathLength_ + ")", null);
    }

      /*
        handle basic constraints
       */
      if( ! handleExtension(BasicConstraints.oid, cert, extensions, transactionId) ) {
           validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                        toCertChain(chain, transactionId));
           validationResult.setIndex(index);   /* Index stands for the cert index that failed */
           validationResult.setFailedReason("EXTENSIONS");
           validationResult.addRevocationInfos(revInfos);
           return validationResult;
        }

      /*
        check key usage
       */

      if( ! handleExtension(KeyUsage.oid, cert, extensions, transactionId) ) {
           validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                                        toCertChain(chain, transactionId));
           validationResult.setIndex(index);   /* Index stands for the cert index that failed */
           validationResult.setFailedReason("EXTENSIONS");
           validationResult.addRevocationInfos(revInfos);
           return validationResult;
        }

      // These are the remaining OIDs, critical or not, that no specific handler above removed. A
      // false from any of them makes the chain INVALID.
      Iterator iter = extensions.iterator();
      String oid = "";
      ObjectID id;
      boolean accepted;

      while (iter.hasNext()) {
        oid = (String)iter.next();
        id = ObjectID.getObjectID(oid);
        log_.debug(transactionId, "Processing " + id.getName() + " extension", null);

        accepted = ExtensionHandler.handleExtension(oid, this, cert, transactionId);
        if (!accepted) {
          validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
              toCertChain(chain, transactionId));

          validationResult.setIndex(index);           /* Index stands for the cert index that failed */
          validationResult.setFailedReason("EXTENSIONS");
          validationResult.addRevocationInfos(revInfos);
          return validationResult;
        }

      }
    } while( true );

    /*
       Wrap up
     */
    log_.debug(transactionId, " -------------------- WRAP UP --------------------", null);

    // Wrap-up runs on the leaf only. It uses the leaf's currentCertIsSelfIssued, extensions set, cert
    // and index from the last pass.
    if (profile_.getPolicyProcessing()) {
      if ( !currentCertIsSelfIssued ) {
        requireExplicitPolicy_ = dec(requireExplicitPolicy_);
        log_.debug(transactionId, "requireExplicitPolicy (final value) = " + requireExplicitPolicy_, null);
      }

      if( !handleExtension(PolicyConstraints.oid, cert, extensions, transactionId) ) {
        validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
            toCertChain(chain, transactionId));

        validationResult.setIndex(index);           /* Index stands for the cert index that failed */
        validationResult.setFailedReason("EXTENSIONS");
        validationResult.addRevocationInfos(revInfos);
        return validationResult;
      }

      Set initialPolicySet = profile_.getInitialPolicySet();
      // The tree is intersected with the initial policy set only if the tree still exists and the
      // set is non-empty. The constructor rules out a null set, and an empty set skips this step,
      // as does a set with anyPolicy (the intersection with any-policy is the whole tree).
      if( policyTree_ != null &&  ! initialPolicySet.isEmpty() && ! initialPolicySet.contains(PolicyTree.ANY_POLICY))
      {
        log_.debug(transactionId, "Calculating intesection of the valid policy tree and the user initial policy set", null);

        if (log_.isDebugEnabled()) {
        log_.debug(transactionId, "User initial policy set(): " + initialPolicySet, null);
        }
        List anyPolicyChildren = policyTree_.getAnyPolicyChildren();
        Set anyOIDs = new HashSet();
        Iterator itrPNode = anyPolicyChildren.iterator();
        PolicyTree node;
        while ( itrPNode.hasNext() ) {
          node = (PolicyTree)itrPNode.next();
          String policyOid = node.getValidPolicy();
          anyOIDs.add(policyOid);
          // "2.5.29.32.0" is anyPolicy. A child of anyPolicy is kept only if it is anyPolicy or
          // appears in the initial policy set. A removed node takes its subtree with it.
          if ( (!policyOid.equals(PolicyTree.ANY_POLICY)) &&  (!initialPolicySet.contains(policyOid)) ) {

            /*
              a child that is neither anyPolicy nor in the initial user policy set
              is removed together with its subtree
             */

            PolicyTree parent = node.getParent();
            // A node without a parent makes the whole tree empty, and the scan stops.
            if (parent == null) {
              policyTree_ = null;
              break;
            }
            else {
              parent.removeChild(node);
            }
          }
        }

        /*
          an anyPolicy node is replaced by the initial user policies
          not already present as children of anyPolicy
         */
        for (PolicyTree leafNode : (List<PolicyTree>) policyTree_.getNodes(anchorIndex)) {
          // Only the first anyPolicy node found at this depth is replaced. Its parent gets one
          // child for each initial policy not already under anyPolicy, carrying a copy of that
          // node's qualifiers and its criticality.
          String oid = leafNode.getValidPolicy();
          if (oid.equals(PolicyTree.ANY_POLICY)) {
            PolicyTree parent = leafNode.getParent();
            boolean crit = leafNode.isCritical();
            HashSet pq = new HashSet(leafNode.getPolicyQualifiers());
            for (Iterator iter = initialPolicySet.iterator(); iter.hasNext(); ) {
              String anOid = (String) iter.next();
              if (!anyOIDs.contains(anOid)) {
                parent.addChild(anOid, pq, crit);
              }
            }
            parent.removeChild(leafNode);
            break;
          }
        }

        /* prune the policy tree */
        policyTree_ = policyTree_.pruneTree(anchorIndex - 1);

        if( log_.isDebugEnabled() ) {
          log_.debug(transactionId, "Policy tree intersected with initial user policy set:" + Constants.LINE_SEPARATOR + policyTree_, null);
        }
      }
      // requireExplicitPolicy_ reaching 0 with no tree left means no acceptable policy exists. The
      // result is then INVALID with reason EXTENSIONS.
      if( requireExplicitPolicy_ == 0 && policyTree_ == null) {
        log_.info(transactionId, "No explicit policy", null);
        validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
            toCertChain(chain, transactionId));

        validationResult.setIndex(index);           /* Index stands for the cert index that failed */
        validationResult.setFailedReason("EXTENSIONS");
        validationResult.addRevocationInfos(revInfos);
        return validationResult;
      }
      if (this.policyTree_ != null) {
        policyTree_.makeImmutable();
      }
    } else { /* no policy processing */
      extensions.remove(PolicyConstraints.oid.getID());
      extensions.remove(PolicyMappings.oid.getID());
      extensions.remove(InhibitAnyPolicy.oid.getID());
    }

    /*
      Test other extensions, if any...
     */

    Iterator iter = extensions.iterator();
    String oid = "";
    ObjectID id;
    boolean accepted;

    while (iter.hasNext()) {
      oid = (String)iter.next();

      id = ObjectID.getObjectID(oid);
      log_.debug(transactionId, "Processing " + id.getName() + " extension", null);

      // In the wrap-up this also covers leaf extensions that intermediates had handled by name,
      // such as BasicConstraints, KeyUsage and, with policy processing on, PolicyMappings and
      // InhibitAnyPolicy.
      accepted = ExtensionHandler.handleExtension(oid, this, cert, transactionId);

      if (!accepted) {
        /* return INVALID Cert if any extension handling failed! */
        validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
            toCertChain(chain, transactionId));
        validationResult.setFailedReason("EXTENSIONS");
        validationResult.setIndex(index);           /* Index stands for the cert index that failed */
        validationResult.addRevocationInfos(revInfos);
        return validationResult;
      }
    }
    // workingKey here is the leaf's key as derived by KeyHandler.
    validationResult = new ValidationResultImpl("VALID", workingKey, this.policyTree_, chainingMode,
        toCertChain(chain, transactionId));
    validationResult.addRevocationInfos(revInfos);
    return validationResult;
  }

  /**
   * Convert a list of CertInfo to a list of X509Certificate.
   * @param chain List
   * @param transactionId TransactionId
   * @return List
   */
  protected List toCertChain(List chain, TransactionId transactionId) {
    // A null chain gives an empty list.
    if (chain == null) {
      return new ArrayList();
    }

    List retVal = new ArrayList();
    ListIterator itr = chain.listIterator();
    while(itr.hasNext()) {
      CertInfo certinfo = (CertInfo) itr.next();
      try {
        retVal.add(certinfo.getCertificate(transactionId));
      } catch (CertInfoStoreException ex) {
        // A certificate that cannot be fetched is left out, so the returned list can be shorter
        // than the chain. Indices in a result then no longer line up with it.
        log_.error(transactionId, "Cannot get certificate out of certinfo", ex);
      }
    }
    return retVal;
  }

  /* This method may be called to determine whether the certificate
   * chain was a "potential chain", that is, it could have been a chain
   * but crypto verification failed(ambiguous certificates). This is
   * used to distinguish between the two types of invalid chains:
   * if the chain was verifiable then the chain was indeed a chain
   * but we have a revoked certificate. if the chain was not verifiable
   * then this is not really a chain.
   * @return boolean
   * @throws CertInfoStoreException
   */
  protected boolean wasIndeedAChain(List chain, int index, PublicKey workingKey, TransactionId transactionId)
      throws CertInfoStoreException {
    // Starting at position index + 1 makes the first previous() return the certificate at index.
    // That certificate becomes the issuer, and each certificate below it, down to index 0, must
    // verify under the key derived from the one above. For index 0 the loop never runs and the
    // result is true.
    ListIterator chainIter = chain.listIterator(index + 1);
    CertIssuer info = (CertIssuer)chainIter.previous();
    while( chainIter.hasPrevious() ) {
      /* Verify if the signature of ith cert in chain was issued by the
       (i+1)th cert in chain */
      CertInfo cert = (CertInfo) chainIter.previous();
      /* Check signature */

      if (!checkSignature(cert, info, workingKey, transactionId)) {
        return false;
      }

      /* Construct public key for signature verification */
      workingKey = KeyHandler.getKey(cert.getCertificate(transactionId).getPublicKey(), workingKey, transactionId);
      if (chainIter.hasPrevious()) {
        // Every chain element is cast to both CertInfo and CertIssuer here and in validateChain.
        // The list must therefore hold objects that implement both.
        info = (CertIssuer) cert;
      }
    }
    return true;
  }

  /**
   * Decrement a number if it's > 0
   * @param v int
   * @return int
   */
  protected static int dec(int v) {
    // The value is decremented only while above 0, so counters stop at 0 and never go negative.
    return ( v > 0 ? --v : v );
  }

  /**
   * Initialize the validator for processing the given certificate chain.
   * @param chain List
   * @param transactionId the transaction id for logging.
   * @throws ValidationException in case of errors.
   */
  protected void init( List chain, TransactionId transactionId) throws ValidationException {
    if( chain == null )  {
      throw new NullPointerException("Can't validate null certpath");
    }
    if( chain.size() == 0 ) {
      log_.error(transactionId, "Certificate chain must at least contain one cert", null);

      throw new ValidationException("Can't validate empty chain", null,
          new StringBuffer().append( getClass().getName() ).append( ":1" ).toString());
    }

    this.chain_ = chain;

    // For a single-certificate chain none of this state is reset, and values from an earlier call
    // stay in the fields. Because all validation state lives in fields, one instance must not
    // validate two chains at the same time.
    if( chain_.size() > 1 )   {
      certificateIndex_ = 0;
      int index = chain_.size() - 1;

      /*
       *  policy tree
       *  the authority-constrained-policy-set is represented
       *  by the tree structure used to represent the certificate policies
       */
      if (profile_.getPolicyProcessing()) {
        policyTree_ = new PolicyTree();

        // Each counter starts at 0 if the profile inhibits it from the start. Otherwise it starts
        // at the number of certificates in the chain. With three certificates, index is 2 and the
        // counters start at 3.
        inhibitAnyPolicy_ = ( profile_.getInitialAnyPolicyInhibit() ? 0 : index + 1 );
        inhibitPolicyMapping_ = ( profile_.getInitialPolicyMappingInhibit()? 0 : index + 1 );
        requireExplicitPolicy_ = ( profile_.getInitialExplicitPolicy()? 0 : index + 1 );
        if (log_.isDebugEnabled()) {
          StringBuffer sb = new StringBuffer("inhibitAnyPolicy = ");
          sb.append(inhibitAnyPolicy_);
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("inhibitPolicyMapping = ");
          sb.append(inhibitPolicyMapping_);
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("requireExplicitPolicy = ");
          sb.append(requireExplicitPolicy_);
          log_.debug(transactionId, sb.toString(), null);
        }
      } else {
        policyTree_ = null;
      }

      // The subtree holders are only replaced when name constraints processing is on.
      if (profile_.getNameConstraintsProcessing()) {
        permittedSubtrees_ = new PermittedSubtrees();
        excludedSubtrees_ = new ExcludedSubtrees();
      }

      // The path length limit starts at the number of certificates below the trust anchor.
      maxPathLength_ = index;
    } // if chain.size > 1
  }

  /**
  * Inject the certificate status checker
  * @param certificateStatusChecker is the CertificateStatusChecker used for checking revocation information
  */
  public void setCertificateStatusChecker(CertificateStatusChecker certificateStatusChecker) {
    // Null is rejected. When the profile enables revocation checking, a checker must be set before
    // validateChain is called.
    if (certificateStatusChecker == null) {
      throw new NullPointerException("Staus checker must not be set to null");
    }

    statusChecker_ = certificateStatusChecker;
  }


  protected synchronized void configure(
      ValidationConfiguration validationConfiguration,
      TransactionId transactionId) throws ValidationException
  {
    if (validationConfiguration == null) {
      throw new NullPointerException("Valdiation configuration must not be null.");
    }

    // A validator can be configured only once, and a second call fails with the ":7" code. The
    // method is synchronized so that two concurrent calls cannot both set the configuration.
    if (configuration_ != null) {
      log_.error(transactionId, "Validator is already configured.", null);
      throw new ValidationException("Validator is already configured.", null,
                new StringBuffer().append( getClass().getName() ).append(":7").toString());
    }

    log_.debug(transactionId, "Validator successfully configured.", null);

    this.configuration_ = validationConfiguration;
  }



  /**
   * Constructor
   * @param validationProfile is the validation profile to use
   */
  public CertificateChainValidator(ValidationProfile validationProfile)
  {
    // check arguments for null
    if( validationProfile == null ) {
      throw new NullPointerException("null profile not allowed");
    }

    // The initial policy set may be empty but not null. The wrap-up calls isEmpty() on it without
    // a null check.
    if (validationProfile.getInitialPolicySet() == null) {
      throw new NullPointerException("Initial policy set mustn't be null");
    }

    profile_ = validationProfile;
  }


}
