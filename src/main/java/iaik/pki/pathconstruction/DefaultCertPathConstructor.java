package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.certretriever.CertIssuerFinder;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.truststore.TrustStore;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 * Implementation of a naive algorithm for building certification paths
 */
class DefaultCertPathConstructor implements CertPathConstructor {
  /**
   * The finder is static and shared, so setTimeout on any instance changes the timeout for all of
   * them.
   */
  protected static CertIssuerFinder certIssuerFinder_ = CertIssuerFinder.getInstance();

  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * Constructs certification path(s) for the end-entity certificate of the given parameter object.
   *
   * @param params the parameter object. iaik.pki.pathconstruction.ConstructionParameters
   * @see iaik.pki.pathconstruction.ConstructionResult
   */
  public ConstructionResult constructCertPath(ConstructionParameters params, TransactionId tid)
      throws PathConstructionException {
    if (params == null) {
      throw new NullPointerException("Params mustn't be null");
    }

    // Use simple construction
    return constructSimple(params, tid);
  }

  /**
   * A simple non-recursive depth first search which builds chains starting
   * from the EE-certificate and adding issuer certificates until a trust
   * anchor is reached.
   *
   * @param params
   * @return the constructed CertPath
   * @throws iaik.pki.pathconstruction.PathConstructionException
   */
  protected ConstructionResult constructSimple(ConstructionParameters params, TransactionId tid)
      throws PathConstructionException {
    CertInfo ee = params.getEECertificate();
    if (ee == null) {
      throw new PathConstructionException("End-Entity certificate must be set", null, getClass().getName() + ":1");
    }
    CertInfoStore certInfoStore = ee.getCertInfoStore();

    // The truststore contains the trust anchors
    TrustStore truststore = params.getTrustStore();
    if (truststore == null) {
      throw new NullPointerException("Truststore mustn't be null");
    }

    // a stack containing lists of certificates to work with
    Stack stack = new Stack();

    // the current certificate path under investigation
    CertChain current = new CertChain();

    // for now just add the EE-certificate
    current.add(ee);
    // Marking the end-entity certificate as visited means a chain that loops back to it is not
    // extended.
    current.addVisitedNode(ee);
    try {
      // The chain keeps a strong reference to the certificate for as long as the chain exists.
      current.addHardReference(ee.getCertificate(tid));
    }
    catch (CertInfoStoreException e) {
      log_.error(tid, "Enduser certificate no longer available", e);
      // An unavailable end-entity certificate aborts construction, while an unavailable issuer
      // further up only drops that branch.
      throw new PathConstructionException("EE certificate not available anymore", e, getClass().getName() + ":2");
    }
    stack.push(current);

    // this is the place for the result
    CertChainResult result = new CertChainResult();

    // loop through all stack entries
    while (!stack.empty()) {
      // get and remove last stack entry
      current = (CertChain) stack.pop();
      log_.debug(tid, "Constructing chain, current size " + current.size(), null);
      // now get last cert info in the current CertPath
      // and investigate this certificate
      CertInfo ci = (CertInfo) current.get(current.size() - 1);
      // now check the trust store to see if we finally reached a trust anchor
      boolean reachedTrustAnchor = false;
      try {
        // Only the last entry of a chain is tested, so a chain ends as soon as its top certificate
        // is trusted.
        if (truststore.isCertificateTrusted(ci.getCertificate(tid), tid)) { // OK, we found a trust anchor, so this chain is complete
          result.addChain(current);
          if (!params.constructAllChains()) {
            reachedTrustAnchor = true;
            // Without constructAllChains the first trusted chain is returned at once, so the
            // result holds exactly one chain.
            return result;
          }
          reachedTrustAnchor = true;
        }
      }
      catch (CertInfoStoreException e) {
        log_.error(tid, "Internal error, certificate no longer available", e);
        // The chain is neither added to the result nor extended, so it is dropped.
        reachedTrustAnchor = true; // to stop working with this CertPath
      }

      // if we could not find a trust anchor we
      // now try to construct more parts of the chain
      if (!reachedTrustAnchor) {
        // The set removes issuers that more than one source returns. Its iteration order is
        // unspecified, so the order in which branches are pushed is not fixed.
        Set issuersToInsert = new HashSet();
        // if all certificate path must be constructed, depth first search is used
        if (params.constructAllChains()) {
          // this is the last certificate in current (the one under investigation in this round)
          // we now try to find the issuer of this one.
          CertIssuer aiaIssuer = null;
          log_.debug(tid, "Searching certstores: " + params.searchCertStores(), null);
          // When all chains are wanted, the known issuers, the cert store search (if enabled) and
          // the AIA issuer are all collected.
          CertIssuer[] entries = ci.getIssuers(tid, params.searchCertStores());
          for (int i = 0; i < entries.length; i++) {
            issuersToInsert.add(entries[i]);
          }

          if (params.useAuthorityInfoAccess()) {
            log_.debug(tid, "Using authority info access", null);
            X509Certificate cert = getAIACertificate(tid, ci);
            CertInfo info = createAndAdd(cert, certInfoStore, tid);
            if (info != null) {
              // The AIA issuer gets status 0, so the -1 status filter below never skips it.
              aiaIssuer = certInfoStore.createCertIssuer(info, 0, tid);
              issuersToInsert.add(aiaIssuer);
            }
          }
        }
        else {
          CertIssuer[] issuers;
          // try the known issuers first, search the cert stores only if there are none
          issuers = ci.getIssuers(tid, false);
          if (params.searchCertStores() && issuers.length == 0) {
            issuers = ci.getIssuers(tid, true);
          }

          if ((issuers.length == 0) && params.useAuthorityInfoAccess()) {

            CertInfo info = createAndAdd(getAIACertificate(tid, ci), certInfoStore, tid);
            if (info != null) {
              issuersToInsert.add(certInfoStore.createCertIssuer(info, 0, tid));
            }
            if (info != null) {
              issuers = new CertIssuer[]{certInfoStore.createCertIssuer(info, 0, tid)};
            }
          }
          for (int i = 0; i < issuers.length; i++) {
            issuersToInsert.add(issuers[i]);
          }
        }

        // now insert aggregated collection, if any
        for (Iterator it = issuersToInsert.iterator(); it.hasNext();) {
          CertIssuer issuer = (CertIssuer) it.next();
          // don't do any construction, if the same node has already been visited
          if (current.nodeAlreadyVisited(issuer)) {
            continue;
          }
          // skip issuers with status -1
          if (issuer.getStatus() == -1) {
            continue;
          }
          // we now add the path, cloning, if we have to
          try {
            // The certificate is fetched before any cloning, so an unavailable issuer is skipped
            // without creating a branch.
            X509Certificate cert = issuer.getCertificate(tid);
            CertChain toWorkWith = null;
            // clone, if we have to
            if (it.hasNext()) {
              toWorkWith = (CertChain) current.clone();
            }
            else {
              toWorkWith = current;
            }
            toWorkWith.add(issuer);
            toWorkWith.addVisitedNode(issuer);
            toWorkWith.addHardReference(cert);
            stack.push(toWorkWith);
          }
          catch (CertInfoStoreException e) {
            log_.error(tid, "Issuer certificate no longer available", e);
            continue;
          }
        }
      }
    }

    // The stack is empty. With constructAllChains this holds every chain found; otherwise no trust
    // anchor was reached and the result is empty.
    return result;
  }

  /**
   * Sets the timeout of the cert issuer finder.
   *
   * @param millis
   */
  public void setTimeout(int millis) {
    certIssuerFinder_.setTimeout(millis);
  }

  /**
   * Convenience method for creating and adding a CertInfo object
   *
   * @param cert to be shrouded by a CertInfo
   * @return the CertInfo object
   * @throws PathConstructionException
   */
  protected CertInfo createAndAdd(X509Certificate cert, CertInfoStore store, TransactionId tid) throws PathConstructionException {
    // No AIA certificate gives null, which callers treat as no issuer.
    if (cert == null) {
      return null;
    }

    try {
      return store.createCertInfo(cert, tid);
    }
    catch (PKIException e) {
      throw new PathConstructionException("Cannot create and add cert info", e, getClass().getName() + ":20");
    }
  }


  /**
   * Retrieves the issuer certificate of the given certificate using the cert issuer finder.
   */
  protected static X509Certificate getAIACertificate(TransactionId tid, CertInfo ci) throws PathConstructionException {
    X509Certificate cert;
    try {
      cert = ci.getCertificate(tid);
    }
    catch (CertInfoStoreException e) {
      log_.error(tid, "Certificate no longer available", e);
      // An unavailable certificate gives null, which is treated like a missing AIA issuer.
      return null;
    }
    // A null result from the finder is passed on; createAndAdd turns it into null.
    return certIssuerFinder_.getCertificate(cert, tid);
  }


}
