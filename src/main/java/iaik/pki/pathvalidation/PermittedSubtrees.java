package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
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
 * <p>
 * Computes the name sets of the Name Constraints certificate extension for
 * the different general name types (rfc822 names, IP addresses, DNS names,
 * URIs and distinguished names).
 * </p>
 * 
 * @see iaik.x509.extensions.NameConstraints
 */
class PermittedSubtrees extends NameConstraintSet {

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * A null collection prints "null" and an empty one means nothing is permitted. A collection
   * holding the sentinel given as unrestrictedValue means everything is permitted.
   */
  protected void nameSetToString(String title, StringBuffer sb,
      Collection names, String unrestrictedValue) {
    // Check for null, the empty and the universal set.
    sb.append(title + ": ");
    if (names == null) {
      sb.append("null");
    } else if (names.isEmpty()) {
      sb.append("No name is permitted.");
    } else if (names.contains(unrestrictedValue)) {
      sb.append("All names are permitted.");
    } else {
      sb.append(names);
    }
    sb.append(System.getProperty("line.separator"));
  }

  /**
   * Returns the narrower of two RFC 822 constraints, or null if they do not overlap. A single
   * space stands for no restriction and yields the other name. Two different mail addresses, or
   * two unequal hosts without a leading dot, give null. For example, "a.example.com" and
   * ".example.com" give "a.example.com".
   */
  private String intersectRFC822Name(String firstName, String secondName) {
    String result = null;
    // Basic check
    String hostname = null;
    String reducedHost = null;
    String emailName = null;
    if (secondName.equals(" ")) {
      result = firstName;
    } else if (firstName.equals(" ")) {
      result = secondName;
    } else if (firstName.equals(secondName)) {
      result = firstName;
    } else if (firstName.indexOf('@') != -1) {
      // firstName is a mail address, secondName must be a host
      emailName = firstName;
      if (secondName.indexOf('@') == -1) {
        hostname = secondName;
        reducedHost = emailName.substring(emailName.indexOf('@') + 1);
        if (checkRFC822Host(reducedHost, hostname)) {
          result = firstName;
        }
      }
    } else if (secondName.indexOf('@') != -1) {
      // secondName is a mail address, firstName is a host
      // Check only if the domain name is already permitted
      emailName = secondName;
      hostname = firstName;
      reducedHost = emailName.substring(emailName.indexOf('@') + 1);
      result = null;
      if (checkRFC822Host(reducedHost, hostname)) {
        result = secondName;
      }
    } else if (secondName.startsWith(".") && firstName.endsWith(secondName)) {
      // Branch only visited if neither name has an @ symbol
      // here firstName is a subdomain of secondName
      result = firstName;
    } else if (firstName.startsWith(".") && secondName.endsWith(firstName)) {
      // Here secondName is a subdomain of firstName
      result = secondName;
    }
    return result;
  }

  /**
   * Each string is parsed as IPv4 first and falls back to IPv6. The result is whichever of the two
   * strings is narrower, or null when the ranges are disjoint.
   */
  private String intersectIPRange(String collectedIP, String anotherIP) {
    // Check the type and convert the subnet mask at the same time.
    IpSubnetAddress itemSubnet = new IPv4Address(collectedIP);
    if (!itemSubnet.isIpv4()) {
      itemSubnet = new IPv6Address(collectedIP);
    }
    IpSubnetAddress anotherSubnet = new IPv4Address(anotherIP);
    if (!anotherSubnet.isIpv4()) {
      anotherSubnet = new IPv6Address(anotherIP);
    }
    // Basic check
    if (itemSubnet.hasSameSubnetmask(anotherSubnet)) {
      // Same subnet mask in two CIDRs. Compare the IP addresses.
      if (itemSubnet.hasSameIp(anotherSubnet)) {
        // Results are included in each other.
        return collectedIP;
      } else {
        // They are not included in each other.
        return null;
      }
    } else if (itemSubnet.hasSameIp(anotherSubnet)) {
      // Different subnet mask, but IP addresses are the same.
      // Compare the subnet mask.
      long[] itemMask = itemSubnet.getSubnetmaskLongs();
      long[] anotherMask = anotherSubnet.getSubnetmaskLongs();
      for (int i = 0; i < itemMask.length; i++) {
        if (itemMask[i] > anotherMask[i]) {
          return collectedIP;
        } else if (itemMask[i] < anotherMask[i]) {
          return anotherIP;
        }
      }
    }

    // Check the item IP matches the constraint
    if (itemSubnet.matchesConstraint(anotherSubnet)) {
      return collectedIP;
    } else if (anotherSubnet.matchesConstraint(itemSubnet)) {
      return anotherIP;
    }
    // The address ranges do not overlap.
    return null;
  }

  /**
   * With deltaCalc false the result is the union of the previous set and the current name. With
   * deltaCalc true each previous name is intersected with it. An empty previous set stays empty.
   */
  protected Collection getRFC822Result(Collection previousSet,
      GeneralName name, boolean deltaCalc) {
    Set newSet = new HashSet();
    String currentName = ((String) name.getName()).toLowerCase();
    String intersectedName = null;
    if (previousSet.isEmpty()) {
      // No further calculation is needed.
      return newSet;
    }
    for (Iterator j = previousSet.iterator(); j.hasNext();) {
      if (deltaCalc) {
        intersectedName = intersectRFC822Name(currentName, (String) j.next());
      } else {
        // All names of the previous set and the current name are included
        // in the new set.
        newSet.add(j.next());
        newSet.add(currentName);
      }
      if (intersectedName != null) {
        newSet.add(intersectedName);
      } // else just neglect.
    }
    return newSet;
  }

  /**
   * The set may be changed in place or replaced by a new Stack, so callers must use the returned
   * collection.
   */
  protected Collection getIPResult(Collection previousSet, GeneralName name,
      boolean deltaCalc) {
    String currentIP = (String) name.getName();

    // Receive an empty set means all names are permitted.
    if (NameConstraintSet.emptyCheck(previousSet)) {
      previousSet.clear();
      previousSet.add(currentIP);
      return previousSet;
    } else if (StringUtil.isAnEmptyString(currentIP)) {
      // Ignore
    } else if (currentIP.equals("")) {
      // Receive one constraint "" which means no names are permitted.
      previousSet.clear();
      return previousSet;
    } else {
      if (!deltaCalc) {
        previousSet.add(currentIP);
      } else {
        // otherwise, check the list and merge or reduce subnet mask.
        previousSet = intersectIPs(previousSet, currentIP);
      }
    }
    return previousSet;
  }

  /**
   * An exact match reduces the result to that single range. Otherwise only the overlapping parts
   * are kept.
   */
  private Collection intersectIPs(Collection previousSet, String currentIP) {
    // See if CurrentIP is already included in PreviousSet.
    for (Iterator i = previousSet.iterator(); i.hasNext();) {
      if (((String) i.next()).equals(currentIP)) {
        Collection newSet = new Stack();
        newSet.add(currentIP);
        return newSet;
      }
    }

    // Intersect every address range of the previous set with the current one.
    Collection newSet = new Stack();
    for (Iterator j = previousSet.iterator(); j.hasNext();) {
      String anotherIP = (String) j.next();
      String intersectedIP = intersectIPRange(anotherIP, currentIP);
      if (intersectedIP != null) {
        newSet.add(intersectedIP);
      }
      // else the constraints are not related to each other.
    }
    return newSet;
  }

  /**
   * An exact match keeps just that name. Otherwise each previous name is checked both ways with
   * checkRFC822Host.
   */
  private Collection reduceDNSNames(Collection previousSet, String currentDNS) {
    // if previousSet contains the current name, only this name is kept.
    for (Iterator j = previousSet.iterator(); j.hasNext();) {
      String anotherDNS = (String) j.next();
      if (anotherDNS.equals(currentDNS)) {
        Stack newSet = new Stack();
        newSet.push(currentDNS);
        return newSet;
      }
    }
    
    // Every name of previousSet is intersected with currentDNS: the narrower
    // name is kept if one lies within the other, else the name is dropped.
    Collection newSet = new Stack();
    for (Iterator i = previousSet.iterator(); i.hasNext();) {
      String anotherDNS = (String) i.next();
      if (checkRFC822Host(currentDNS, anotherDNS)) {
        // Several previous names may each contain currentDNS. This check keeps it in the result
        // only once.
        if (!newSet.contains(currentDNS)) {
          newSet.add(currentDNS);
        }
      } else if (checkRFC822Host(anotherDNS, currentDNS)) {
        newSet.add(anotherDNS);
      }
    }
    return newSet;
  }

  protected Collection getDNSResult(Collection previousSet, GeneralName name,
      boolean deltaCalc) {
    String currentDNS = ((String) name.getName()).toLowerCase();
    // Receives an empty set means all names are permitted.
    if (NameConstraintSet.emptyCheck(previousSet)) {
      previousSet.clear();
      previousSet.add(currentDNS);
      return previousSet;
    } else if (StringUtil.isAnEmptyString(currentDNS)) {
      // Ignore
    } else if (currentDNS.equals("")) {
      // Receive one constraint "" which means no names are permitted.
      previousSet.clear();
      return previousSet;
    } else {
      if (!deltaCalc) {
        previousSet.add(currentDNS);
      } else {
        // otherwise check the list
        previousSet = reduceDNSNames(previousSet, currentDNS);
      }
    }
    return previousSet;
  }

  /**
   * Returns the narrower URI constraint, or "" when the two do not overlap. A trailing '/' is
   * stripped from anotherURI only.
   */
  private String intersectURI(String anotherURI, String currentURI) {
    String originalURI1 = anotherURI;
    String originalURI2 = currentURI;

    String[] uris = {
        anotherURI, currentURI
    };
    // separating off everything that comes after the first slash after the
    // first '.'
    // e.g. foo://foo.bar.fuz/this/does/not/count becomes foo://foo.bar.fuz
    boolean matchFile;

    for (int i = 0; i < uris.length; i++) {
      matchFile = false;
      String current = uris[i];
      for (int j = 0; j < current.length(); j++) {
        if (current.charAt(j) == '.') {
          matchFile = true;
        }
        if (matchFile) {
          if (current.charAt(j) == '/') {
            uris[i] = current.substring(0, j);
            break;
          }
        }
      }
    }

    // anotherURI & currentURI have possibly been modified now!

    anotherURI = uris[0];
    currentURI = uris[1];

    String host1, host2;
    // just in case there is already a '/' at the end of the anotherURI
    if (anotherURI.charAt(anotherURI.length() - 1) == '/') {
      anotherURI = anotherURI.substring(0, anotherURI.length() - 1);
    }
    host1 = anotherURI;
    host2 = currentURI;

    // Compare the lengths of the host parts
    if (host1.length() > host2.length()) {
      if (host1.startsWith(".")) {
        if (host1.endsWith(host2)) {
          return originalURI1; // old anotherURI
        }
      }
    } else if (host1.length() < host2.length()) {
      if (host2.startsWith(".")) {
        if (host2.endsWith(host1)) {
          return originalURI2; // old currentURI
        }
      }
    }

    if (checkURIConstraint(host2, host1)) {
      return host1;
    }
    // the URIs do not overlap
    return "";
  }

  private Collection intersectURIs(Collection previousSet, String currentURI) {
    // See if currentURI is already included in previousSet.
    for (Iterator i = previousSet.iterator(); i.hasNext();) {
      String anotherURI = (String) i.next();
      if (anotherURI.equals(currentURI)) {
        Collection newSet = new Stack();
        newSet.add(currentURI);
        return newSet;
      }
    }

    Collection newSet = new Stack();
    for (Iterator i = previousSet.iterator(); i.hasNext();) {
      String anotherURI = (String) i.next();
      String intersectedName = intersectURI(anotherURI, currentURI);

      // previousSet is emptied as it is iterated, so only the returned set holds the result.
      i.remove();
      if (!intersectedName.equals("")) {
        newSet.add(intersectedName);
      }
      // else the URIs do not overlap and the name is dropped.
    }
    return newSet;
  }

  protected Collection getURIResult(Collection previousSet, GeneralName name,
      boolean deltaCalc) {
    String currentURI = ((String) name.getName()).toLowerCase();

    // Receives an empty set means all names are permitted.
    if (NameConstraintSet.emptyCheck(previousSet)) {
      previousSet.clear();
      previousSet.add(currentURI);
      return previousSet;
    } else if (StringUtil.isAnEmptyString(currentURI)) {
      // Ignore
    } else if (currentURI.equals("")) {
      // Receive one constraint "" which means no names are permitted.
      previousSet.clear();
      return previousSet;
    } else {
      if (!deltaCalc) {
        previousSet.add(currentURI);
      } else {
        // otherwise, check the list and intersect the URIs.
        previousSet = intersectURIs(previousSet, currentURI);
      }
    }
    return previousSet;
  }

  /**
   * Stacks hold a DN's RDNs with the first RDN on top, so each pop lines up with currentName's
   * elements in order. The given stack is popped while comparing, and an empty result means no
   * match. For example, stack [C, O] against the name (C, O, OU) returns (C, O, OU).
   */
  private Stack intersectDNStack(Stack anotherStack, Name currentName) {
    // Comparing these two stacks.
    Stack previousStack = (Stack) anotherStack.clone();
    boolean includeAnother = false;
    boolean includeSelf = false;
    int i = 0;
    int previousSize = anotherStack.size();
    for (Enumeration e = currentName.elements(); e.hasMoreElements();) {
      i++;
      if (anotherStack.empty()) {
        // All RDNs of another matched, self is longer.
        includeSelf = true;
        break;
      }

      RDN anotherRDN = (RDN) anotherStack.pop();
      RDN selfRDN = (RDN) e.nextElement();
      if (selfRDN.equals(anotherRDN)) {
        includeAnother = true;
      } else {
        // The names differ, return an empty stack.
        anotherStack.clear();
        return anotherStack;
      }
    }

    // i counts the RDNs compared. If the stack's DN has as many RDNs as currentName or more, the
    // saved clone is returned unchanged.
    if (includeAnother && i <= previousSize) {
      // Another is as long as self or longer, so restore it.
      anotherStack = previousStack;
    } else if (includeAnother && i > previousSize) {
      // Self is longer than another.
      includeSelf = true;
    }

    if (includeSelf) {
      anotherStack.clear();
      // fill the stack with the RDNs of self in reverse order
      Enumeration reverseElements = currentName.elements();
      List elementList = new ArrayList();
      while (reverseElements.hasMoreElements()) {
        elementList.add(reverseElements.nextElement());
      }
      // Pushing in reverse leaves the first RDN on top, matching the order pop() compares in.
      ListIterator li = elementList.listIterator(elementList.size());
      while (li.hasPrevious()) {
        anotherStack.push(li.previous());
      }
      return anotherStack;
    } else {
      return anotherStack;
    }
  }

  /**
   * Each entry is intersected with the name, on a copy; the entries whose intersection is not
   * empty are kept, narrowed to it.
   */
  private Collection reduceDNNames(Collection previousSet, GeneralName name) {
    Name currentName = (Name) name.getName();
    Collection newSet = new Stack();
    for (Iterator i = previousSet.iterator(); i.hasNext();) {
      Stack reducedStack = intersectDNStack((Stack) ((Stack) i.next()).clone(), currentName);
      if (!reducedStack.empty()) {
        newSet.add(reducedStack);
      }
    }
    return newSet;
  }

  /**
   * An empty DN leaves the set unchanged. Each DN is stored as a Stack in the reverse-pushed order
   * used by intersectDNStack.
   */
  protected Collection getDNResult(Collection previousSet, GeneralName name,
      boolean deltaCalc) {
    Name currentName = (Name) name.getName();
    if (currentName.isEmpty()) {
      return previousSet;
    }

    // Receives an empty set means all names are permitted.
    if (NameConstraintSet.emptyCheck(previousSet)) {
      previousSet.clear();
      Enumeration reverseElements = currentName.elements();
      List elementList = new ArrayList();
      Stack newStack = new Stack();
      while (reverseElements.hasMoreElements()) {
        elementList.add(reverseElements.nextElement());
      }
      ListIterator li = elementList.listIterator(elementList.size());
      while (li.hasPrevious()) {
        newStack.push(li.previous());
      }
      previousSet.add(newStack);
      return previousSet;
    }

    // Without deltaCalc the DN is added alongside the existing names, giving a union.
    if (!deltaCalc) {
      Enumeration swapElements = currentName.elements();
      Stack tmpStack = new Stack();
      Stack newStack = new Stack();

      while (swapElements.hasMoreElements()) {
        tmpStack.add(swapElements.nextElement());
      }
      ListIterator li = tmpStack.listIterator(tmpStack.size());
      while (li.hasPrevious()) {
        newStack.push(li.previous());
      }
      previousSet.add(newStack);
      return previousSet;
    } else {
      previousSet = reduceDNNames(previousSet, name);

      return previousSet;
    }
  }
}
