/*
 * Gives read access to constructed certification paths through an iterator and their count.
 */
package iaik.pki.pathconstruction;

import java.util.Iterator;

public interface ConstructionResult {

  public Iterator getChainIterator();

  public int getChainsCount();

}
