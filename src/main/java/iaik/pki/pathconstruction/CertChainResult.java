/*
 * Collects the certification paths found during construction in an ArrayList, in the order added,
 * and exposes them through an iterator and a count.
 */
package iaik.pki.pathconstruction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the certification paths found during construction.
 */
class CertChainResult implements ConstructionResult {

  protected List chains_ = new ArrayList();

  void addChain(List chain) {
    chains_.add(chain);
  }

  public Iterator getChainIterator() {
   return chains_.iterator();
  }

  public int getChainsCount() {
    return chains_.size();
  }

}
