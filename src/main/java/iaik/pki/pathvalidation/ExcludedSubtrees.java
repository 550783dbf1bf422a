package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * A simple container class for excluded subtrees.
 * This class checks whether a certificate name of the certificate to check is excluded
 * by this container.
 *
 */
public class ExcludedSubtrees extends NameConstraintSet {

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Appends a description of the given name set to the buffer.
   *
   * @param name the label of the name set
   * @param names the name set to describe
   */
  protected void nameSetToString(String name, StringBuffer buf, Collection names, String unrestrictedValue) {
    buf.append(name + ": ");
    // The order of checks matters: an empty set means every name is excluded, and that test comes
    // before the test for unrestrictedValue.
    if (names == null) {
      buf.append("null");
    } else if (names.isEmpty()) {
      buf.append("All names are excluded.");
    } else if (names.contains(unrestrictedValue)) {
      buf.append("No name is excluded.");
    } else {
      buf.append(names);
    }
    buf.append(System.getProperty("line.separator"));
  }

  /**
   * Returns whichever of the two rfc822 constraints covers the other one.
   * @param base
   * the base string to compare
   * @param other
   * the different string to compare
   * @return instance to be returned -- one of <code>base</code>, <code>other</code>, or <code>null</code> if neither covers the other
   */
  private String intersectRFC822(String base, String other) {
    String result = null;

    // A single space acts as a wildcard, so the other side is returned unchanged.
    if (other.equals(" ")) {
      result = base;
    } else if (base.equals(" ")) {
      result = other;
    } else if (base.equals(other)) {
      result = base;
    } else if (base.indexOf('@') != -1) { //maybe we have to reduce it
      if (other.indexOf('@') != -1) { //a mailbox
        // nothing to do
      } else if (checkRFC822Host(base.substring(base.indexOf('@') + 1), other)) {
        result = other;
      }
    } else if (other.indexOf('@') != -1) { //maybe we have to reduce it
      if (checkRFC822Host(other.substring(other.indexOf('@') + 1), base)) {
        result = base;
      }
    } else if (other.length() > base.length()) {
      if (base.startsWith(".") && other.endsWith(base)) {
        result = base;
      }
    } else {
      if (other.startsWith(".") && base.endsWith(other)) {
        result = other;
      }
    }

    return result;
  }

  /**
   * Merges an rfc822 name into the name set.
   * @param nameSet
   * The <code>nameSet</code>from which the result is derived
   * @param nameToCheck
   * the certificate name to look if excluded.
   * @param reduce
   *
   * @return the reduced nameSet or the original array of Strings
   */
  protected Collection getRFC822Result(Collection nameSet, GeneralName nameToCheck, boolean reduce) {
    Set result = new HashSet();
    // An empty name set yields an empty set, and the new name is not added.
    if (!nameSet.isEmpty()) {
      String toAdd = ((String)nameToCheck.getName()).toLowerCase();
      boolean foundPlace = false;

      result.clear();
      result.addAll(nameSet);
      for (Iterator it = nameSet.iterator(); it.hasNext(); ) {
        String other = (String)it.next();
        String intersec = null;

        // Without reduce, the name is only appended. The existing entries were already copied in,
        // so the loop stops after one pass.
        if (!reduce) {
          result.add(toAdd);
          result.add(other);
          break;
        }

        // Each overlapping constraint is replaced by the one that covers it. For example,
        // {"host.example.com"} merged with ".example.com" becomes {".example.com"}.
        intersec = intersectRFC822(toAdd, other);
        if (intersec != null) {
          foundPlace = true;
          if (!intersec.equals(other)) {
            result.remove(other);
            result.add(intersec);
          }
        }
      }
      // A name that overlaps no existing constraint is added as a new entry.
      if (!foundPlace) {
        result.add(toAdd);
      }

    }

    return result;
  }

  /**
   * This method tries to match a stack 'copyOfDN' against 'baseDN'.
   * Returns an empty stack on a mismatch, a copy of the stack if it runs out
   * first, otherwise the stack refilled with the RDNs of 'baseDN'.
   */
  private Stack matchDNStack(Stack copyOfDN, Name baseDN) {
    // The stored constraints are stacks with the first RDN on top, so each pop compares RDNs in DN
    // order.
    Stack result = (Stack)copyOfDN.clone();
    boolean tried = false;

    for (Enumeration e = baseDN.elements(); e.hasMoreElements(); ) {
      // If the constraint runs out first, it is a prefix of baseDN and so covers it; the untouched
      // copy is returned.
      if (copyOfDN.empty()) {
        return result;
      }
      if (!copyOfDN.pop().equals(e.nextElement())) {
        // Any differing RDN means neither DN lies under the other; an empty stack signals this.
        return new Stack();
      } else {
        tried = true;
      }
    }

    if (tried) {
      // the resulting DN will be the subtree
      copyOfDN.clear();
      // The inner loop drains the enumeration, so the outer loop body runs once. The reverse push
      // leaves the first RDN on top.
      for (Enumeration e = baseDN.elements(); e.hasMoreElements(); ) {
        List rdns = new ArrayList();
        while(e.hasMoreElements()) {
          rdns.add(e.nextElement());
        }
        ListIterator listIt = rdns.listIterator(rdns.size());
        while(listIt.hasPrevious()) {
          copyOfDN.push(listIt.previous());
        }
      }

      return copyOfDN;
    }
    return copyOfDN;
  }

  /**
   * This method merges a new dn into the dn constraint set.
   * @param constraintSet
   * the internal constraint stack to work with.
   * @param nameToCheck
   * the name to merge into the constraints.
   * @return the new set of constraints to be put into the <code>nameSet</code> from which the result is derived
   */
  private Collection mergeDNConstraint(Collection constraintSet, GeneralName nameToCheck) {
    Name baseName = (Name)nameToCheck.getName();
    boolean addNewSubTree = true;

    // do we have an exact copy?
    for (Iterator it = constraintSet.iterator(); it.hasNext(); ) {
      Stack act = (Stack)it.next();
      if (act.equals(baseName)) {
        Collection result = new Stack();
        result.add(baseName);
        return result;
      }
    }

    // otherwise test for the sub tree
    for (Iterator it = constraintSet.iterator(); it.hasNext(); ) {
      // A clone is matched because matchDNStack pops its argument, which would otherwise empty the
      // stored constraint.
      Stack stack = (Stack)((Stack)it.next()).clone();
      int size = stack.size();
      Stack returnVal = matchDNStack(stack, baseName);

      // the untouched copy comes back when the constraint is a prefix of the new DN (or equal)
      if (!returnVal.isEmpty() && returnVal.size() == size) {
        addNewSubTree = false;
      }
    }
    
    // A new subtree is added only when no existing constraint is a prefix of it or equals it.
    if (addNewSubTree) {
      Stack dnStack = new Stack();
      for (Enumeration en = baseName.elements(); en.hasMoreElements(); ) {
        List rdns = new ArrayList();
        while(en.hasMoreElements()) {
          rdns.add(en.nextElement());
        }
        ListIterator listIt = rdns.listIterator(rdns.size());
        while(listIt.hasPrevious()) {
          dnStack.push(listIt.previous());
        }
      }
      // The given collection is changed in place and also returned.
      constraintSet.add(dnStack);
    }
    
    return constraintSet;
  }


  /**
   * Merges a DN into the name set.
   *
   * @param nameSet
   * The <code>nameSet</code>from which the result is derived
   * @param nameToCheck
   * the certificate name to look if excluded.
   * @param reduce
   *
   * @return the reduced nameSet or the original array of Strings
   */
  protected Collection getDNResult(Collection nameSet, GeneralName nameToCheck, boolean reduce) {
    Name baseDN = (Name)nameToCheck.getName();
    Collection result = nameSet;

    // nothing to do
    if (baseDN.isEmpty()) {
      return result;
    }

    // When emptyCheck holds, the set is replaced by the single new DN, stored as a stack with its
    // first RDN on top.
    if (emptyCheck(result)) {
      result.clear();
      for (Enumeration en = baseDN.elements(); en.hasMoreElements(); ) {
        List rdns = new ArrayList();
        Stack stack = new Stack();        while(en.hasMoreElements()) {
          rdns.add(en.nextElement());
        }
        ListIterator listIt = rdns.listIterator(rdns.size());
        while(listIt.hasPrevious()) {
          stack.push(listIt.previous());
        }
        result.add(stack);
      }
      return result;
    } else if (!reduce) {
      for (Enumeration en = baseDN.elements(); en.hasMoreElements(); ) {
        List rdns = new ArrayList();
        Stack stack = new Stack();        while(en.hasMoreElements()) {
          rdns.add(en.nextElement());
        }
        ListIterator listIt = rdns.listIterator(rdns.size());
        while(listIt.hasPrevious()) {
          stack.push(listIt.previous());
        }
        result.add(stack);
      }
      return result;
    }

    result = mergeDNConstraint(result, nameToCheck);

    return result;
  }

  /**
   * This method returns the wider of the two IP ranges.
   * It returns <code>toCheck</code> if it is the wider of the two address constraints, otherwise <code>inDomain</code>.
   * @param inDomain
   * the base string to compare.
   * @param toCheck
   * the different string to compare.
   * @return
   * instance to be returned -- one of <code>inDomain</code> or <code>toCheck</code>
   */
  private String widerIPRange(String inDomain, String toCheck) {
    // Each address is read as IPv4 first, and as IPv6 only if that fails.
    IpSubnetAddress inDomainAddress = new IPv4Address(inDomain);
    if (!inDomainAddress.isIpv4()) {
      inDomainAddress = new IPv6Address(inDomain);
    }
    IpSubnetAddress toCheckAddress = new IPv4Address(toCheck);
    if (!toCheckAddress.isIpv4()) {
      toCheckAddress = new IPv6Address(toCheck);
    }

    // This returns toCheck when it holds the inDomain range and is not held by it, otherwise
    // inDomain, so the result is never null.
    if (inDomainAddress.matchesConstraint(toCheckAddress) && !toCheckAddress.matchesConstraint(inDomainAddress)) {
      return toCheck;
    }
    return inDomain;
  }


  /**
   * This method merges a new dns name into the dns constraint set.
   * @param nameSet
   * the internal constraint stack to work with.
   * @param other
   * the name to merge into the constraints.
   * @return the new set of constraints to be put into the <code>nameSet</code> from which the result is derived
   */
  private Collection mergeDNSConstraint(Collection nameSet, String other) {
    // do we have an exact copy?
    for (Iterator it = nameSet.iterator(); it.hasNext(); ) {
      String act = (String)it.next();
      // An exact copy leaves the names as they are, in a new stack.
      if (act.equals(other)) {
        Stack resultStack = new Stack();
        resultStack.addAll(nameSet);
        return resultStack;
      }
    }

    // only the first constraint is compared; if it lies inside the new name, it is replaced
    Iterator it = nameSet.iterator();
    if (it.hasNext()) {
      if (!checkRFC822Host((String)it.next(), other)) {
        nameSet.add(other);
        return nameSet;
      }
      // Removing through the iterator avoids a concurrent modification error before add.
      it.remove();
      nameSet.add(other);
      return nameSet;
    }
    return nameSet;
  }



  /**
   * Merges an ipv6 or ipv4 address into the name set.
   * @param nameSet
   * The <code>nameSet</code>from which the result is derived
   * @param nameToCheck
   * the certificate name to look if excluded.
   * @param reduce
   * @return the reduced nameSet or the original array of Strings
   */
  protected Collection getIPResult(Collection nameSet, GeneralName nameToCheck, boolean reduce) {
    String other = (String)nameToCheck.getName();
    Collection result = nameSet;

    // check if we can deal with this name
    if (emptyCheck(result)) {
      result.clear();
      result.add(other);
      return result;
    } else if (StringUtil.isAnEmptyString(other)) {
      return result;
    } else if (other.equals("")) {
      result.clear();
      return result;
    } else if (!reduce) {
      result.add(other);
      return result;
    }

    result = mergeIPConstraint(result, other);

    return result;
  }

  /**
   * This method merges a new ip address into the ip constraint set.
   *
   *
   * @param constraintSet
   * the internal constraint stack to work with.
   * @param nameToMerge
   * the name to merge into the constraints.
   * @return the new set of constraints to be put into the <code>nameSet</code> from which the result is derived
   */
  private Collection mergeIPConstraint(Collection constraintSet, String nameToMerge) {
    Iterator constraintIt = constraintSet.iterator();
    // get the exact copy and return
    while (constraintIt.hasNext()) {
      String mergeString = (String)constraintIt.next();
      // An exact match is removed and added again, leaving the set otherwise unchanged.
      if (mergeString.equals(nameToMerge)) {
        constraintIt.remove();
        constraintSet.add(nameToMerge);
        return constraintSet;
      }
    }

    constraintIt = constraintSet.iterator();
    // This builds a new collection with one widerIPRange result per existing constraint, and the
    // new range unless it is there already; the original collection is not modified.
    Collection tmp = new Stack();
    while(constraintIt.hasNext()) {
      String mergeString = (String)constraintIt.next();
      String intersecString = widerIPRange(mergeString, nameToMerge);
      if (intersecString == null) {
        tmp.add(mergeString);
      }
      tmp.add(intersecString);
    }
    if (!tmp.contains(nameToMerge)) {
      tmp.add(nameToMerge);
    }

    return tmp;
  }

  /**
   * Merges a dns name into the name set.
   *
   * @param checkSet
   * The <code>checkSet</code>from which the result is derived
   * @param nameToCheck
   * the certificate name to look if excluded.
   * @param reduce
   *
   * @return the reduced nameSet or the original array of Strings
   */
  protected Collection getDNSResult(Collection checkSet, GeneralName nameToCheck, boolean reduce) {
    // DNS names are lowercased, so the names this method stores and compares are all lowercase.
    String other = ((String)nameToCheck.getName()).toLowerCase();
    Collection result = checkSet;

    // check if we can deal with this name
    if (emptyCheck(result)) {
      result.clear();
      result.add(other);
      return result;
    } else if (StringUtil.isAnEmptyString(other)) {
      return result;
    } else if (other.equals("")) {
      result.clear();
      return result;
    } else if (!reduce) {
      result.add(other);
      return result;
    }

    result = mergeDNSConstraint(result, other);

    return result;
  }

  private String intersectURI(String uriBase, String uriOther) {
    String[] uris = new String[]{uriBase, uriOther};
    for (int i=0; i<uris.length; i++) {
      String uri = uris[i];
      boolean foundDot = false;
      for (int j=0; j<uri.length(); j++) {
        if (uri.charAt(j) == '.') {
          foundDot = true;
        }
        if (foundDot && uri.charAt(j) == '/') {
          uris[i] = uri.substring(0, j);
          break;
        }
      }
    }

    String base = uris[0];
    String other = uris[1];

    // Only base has a trailing '/' removed. base must be non-empty here, or charAt throws.
    if (base.charAt(base.length()-1) == '/') {
      base = base.substring(0, base.length()-1);
    }

    if (base.length() > other.length()) {
      if (other.startsWith(".") && base.endsWith(other)) {
        return other;
      }
    } else if (base.length() < other.length()) {
      if (base.startsWith(".") && other.endsWith(base)) {
        return base;
      }
    }

    if (checkURIConstraint(other, base)) {
      return base;
    }

    // An empty string means neither URI covers the other.
    return "";
  }

  private Collection mergeURIConstraint(Collection checkSet, String nameToCheck) {
    Iterator constraintSetIt = checkSet.iterator();
    Collection result = null;
    while (constraintSetIt.hasNext()) {
      String mergeString = (String)constraintSetIt.next();
      // An exact copy leaves the names as they are, in a new stack.
      if (mergeString.equals(nameToCheck)) {
        Stack resultStack = new Stack();
        resultStack.addAll(checkSet);
        return resultStack;
      }
    }

    // merging
    constraintSetIt = checkSet.iterator();
    result = new Stack();
    while (constraintSetIt.hasNext()) {
      String mergeString = (String)constraintSetIt.next();
      String intersecString = intersectURI(mergeString, nameToCheck);
      // checkSet is emptied while merging. A constraint with no overlap is kept together with the
      // new name, so the new name is added once per such constraint.
      constraintSetIt.remove();
      if (intersecString.equals("")) {
        result.add(mergeString);
        result.add(nameToCheck);
      } else {
        result.add(intersecString);
      }
    }
    return result;
  }

  /**
   * Merges a uri into the name set.
   *
   * @param checkSet
   * The <code>checkSet</code>from which the result is derived
   * @param nameToCheck
   * the certificate name to look if excluded.
   * @param reduce
   *
   * @return the reduced nameSet or the original array of Strings
   */
  protected Collection getURIResult(Collection checkSet, GeneralName nameToCheck, boolean reduce) {
    // URIs are lowercased before any comparison with the constraint set.
    String other = ((String)nameToCheck.getName()).toLowerCase();
    Collection result = checkSet;

    // check if we can deal with this name
    if (emptyCheck(result)) {
      result.clear();
      result.add(other);
      return result;
    } else if (StringUtil.isAnEmptyString(other)) {
      return result;
    } else if (other.equals("")) {
      result.clear();
      return result;
    } else if (!reduce) {
      result.add(other);
      return result;
    }

    result = mergeURIConstraint(result, other);
    return result;
  }
}
