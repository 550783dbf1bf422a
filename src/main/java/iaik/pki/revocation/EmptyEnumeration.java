/*
 * Provides an Enumeration with no elements, so any loop over it ends at once.
 */
package iaik.pki.revocation;

import java.util.Enumeration;

	/** An empty <CODE>Enumeration</CODE>.*/
final class EmptyEnumeration implements Enumeration {
	public Object nextElement() {
		return null;
	}
	/**
	 * Always false, so loops guarded by this check never call nextElement.
	 */
	public boolean hasMoreElements() {
		return false;
	}
} // class EmptyEnumeration
