package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.StringUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Part of a NameConstraint extension. This class holds a permitted or an excluded set
 * of GeneralNames, with a separate collection for each supported name type.
 * How elements of a new subtree are added and how the constraints are checked
 * depends on the implementing class.
 * @see iaik.pki.pathvalidation.ExcludedSubtrees
 */
abstract class NameConstraintSet {
  
  protected static Log log_ = LogFactory.getLog("pki");
  
  /** 
   * Initial value of each of the name type collections, marking a collection
   * that has not been restricted yet.
   */
  public static final String iPAddressInit_ = " ";
  public static final String uriInit_ = " ";
  public static final String directoryNameInit_ = " ";
  public static final String x400Init_ = " ";
  public static final String dNSInit_ = " ";
  public static final String rfc822Init_ = " ";
  
  /** 
   * The collected constraints, one collection per name type.
   */
  public Collection iPAddressSet_;
  public Collection uriSet_;
  public Collection directoryNameSet_;
  public Collection x400AddressSet_;
  public Collection dNSNameSet_;
  public Collection rfc822NameSet_ = new Stack();
  
  /**
   * Converts the attributes of the set into a string representation.
   */
  public String toString() {
    StringBuffer log = new StringBuffer();

    nameSetToString("rfc822Name", log, rfc822NameSet_, rfc822Init_);
    nameSetToString("dNSName", log, dNSNameSet_, dNSInit_);
    nameSetToString("x400Address", log, x400AddressSet_, x400Init_);
    nameSetToString("directoryName", log, directoryNameSet_, directoryNameInit_);
    nameSetToString("URI", log, uriSet_, uriInit_);
    nameSetToString("iPAddress", log, iPAddressSet_, iPAddressInit_);
    
    log.setLength(log.length() - 1);
    
    return log.toString();
  }
  
  protected abstract void nameSetToString(String description, StringBuffer log, Collection set, String unrestrictedValue);

  /*
   * Checks if the set contains only the initial value " ".
   * @return <code>true</code> if " " is the only member of the set,
   *         <code>false</code> otherwise.
   */
  public static boolean emptyCheck(Collection set) {
    if (set.contains(" ") && set.size() == 1) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /*
   * Checks if one of the DN constraints is a prefix of the given name. A set that is not
   * restricted yet matches every name if it is the permitted set, none if it is the excluded set.
   * @return <code>true</code> if a constraint matches, <code>false</code> otherwise.
   */
  protected boolean checkDNConstraint(Name name, Collection dnConstraintsSet) {
    if (emptyCheck(dnConstraintsSet)) {
      return this instanceof PermittedSubtrees;
    }
    boolean result = false;
    Vector conSet = (Vector) dnConstraintsSet;
    Collection constraintsSet = new Stack();
    Stack subtree = null;
    Vector subtreeVector = null;
    
    // change set of vectors into set of stacks (needed by this method)
    for (int i = conSet.size() - 1; i >= 0; i--) {
      subtreeVector = (Vector) conSet.elementAt(i);
      subtree = new Stack();
      for (int j = 0; j < subtreeVector.size(); j++) {
        subtree.push(subtreeVector.elementAt(j));
      }
      constraintsSet.add(subtree);
    }

    // an empty subject name matches in this subclass
    if ((name.isEmpty()) && (this instanceof PermittedSubtrees)) {
      result = true;
    }
    // if the constraints set is empty, nothing matches
    else if (constraintsSet.iterator().hasNext() || constraintsSet.size() != 0){
      Iterator constraintsSubtree = constraintsSet.iterator();
      Enumeration nameEnum;
      Stack conSetNodes;
      boolean allMembers;

      // equality is tested in a top down fashion for each constraint
      while (constraintsSubtree.hasNext()) {
        nameEnum = name.elements();
        conSetNodes = (Stack) constraintsSubtree.next();
        allMembers = true;

        // each RDN of the constraint must be contained in the name
        while (!conSetNodes.empty()) {
          if (nameEnum.hasMoreElements()) {
            RDN pathPart = (RDN) nameEnum.nextElement();
            if (!pathPart.equals(conSetNodes.pop())) {
              allMembers = false;
              break;
            }// leave loop if RDN doesn't match
          }// leave loop if the name is shorter than the constraint
          else {
            allMembers = false;
            break;
          }
        }// test one of the constraint subtrees 

        if (allMembers) {
          result = true;
          break;
        }
      }//loop over constraints list
    }
    return result;
  }
  
  /*
   * @param iPAddress IP address to check
   * @param IPConstraint IP subtree constraint
   * @return true, if the IP fits into the constraint
   */
  protected boolean checkIPAddressConstraint(String iPAddress, String IPConstraint) 
  {
    IpSubnetAddress ipConstraint = new IPv4Address(IPConstraint);
    
    if (!ipConstraint.isIpv4()) {
      ipConstraint = new IPv6Address(IPConstraint);
      if (!ipConstraint.isIpv6()) {
        // not a valid IP constraint address
        return false;
      }
    }
    IpSubnetAddress ipToCheck = new IPv4Address(iPAddress);
 
    // if the IP is not IPv4, it could be IPv6  
    if (!ipToCheck.isIpv4()) {
      ipToCheck = new IPv6Address(iPAddress);
      if (!ipToCheck.isIpv6()) {
        // neither IPv4 nor IPv6 address
        return false;
      }
    }

    return ipToCheck.matchesConstraint(ipConstraint);
  }
  
  /*
   * Checks whether the URI matches the URI constraint. A "*" in the constraint
   * matches any characters.
   */
  protected boolean checkURIConstraint(String uri, String uriConstraint) {
    String finalUriStr = null;
      
      // escape dots and turn "*" into a regex wildcard
      uriConstraint = StringUtil.replaceAll( uriConstraint, ".", "\\." );
      uriConstraint = StringUtil.replaceAll( uriConstraint, "*", ".*" );

      // a constraint starting with "." matches subdomains, otherwise the host
      // has to follow a scheme, user part or the beginning of the uri
      finalUriStr = 
          uriConstraint.startsWith("\\.") 
          ? "(([a-z][0-9][.])*|^)" + uriConstraint + "([:/]|$)" 
              : "([/:@]|^)" + uriConstraint + "([:/]|$)";
            
      Matcher findMatcher = Pattern.compile(finalUriStr).matcher(uri);

      // return whether the regex pattern could be found in the uri
      return findMatcher.find();
    }
  
  /*
   * @param emailOrDNSName the name that should be checked
   * @param compareValue the name that is to compare with
   * @param compareResult the value that should be returned if compareValue is " "
   * @return true if emailOrDNSName fulfils the compareValue constraint, false otherwise
   */
  protected boolean checkDNSConstraint(String emailOrDNSName, String compareValue, boolean compareResult){
    boolean result = true; 
    
    if (compareValue.equals(" ")){ // reach bottom of set stack.
      result = compareResult;
    }
    else if (compareValue == " " || compareValue == ".") {
      // accept name in both cases
      result = true;
    }
    else if (compareValue.startsWith(".")) {
      // check for relative constraint
      if (!emailOrDNSName.endsWith(compareValue)){
        result = false;
      }
    }
    // check for full DNS constraint or a subdomain of it
    else if (!emailOrDNSName.equals(compareValue)) {
      if (!emailOrDNSName.endsWith("." + compareValue)) {
        result = false;
      }    
    }
    // else a full match has been found   
    return result;
  }

  /*
   * Checks the host part of an rfc822 name against a domain constraint.
   */
  protected boolean checkRFC822Host(String rfc822Host, String compareValue){
    if (compareValue.startsWith(".")){
      return rfc822Host.endsWith(compareValue);
    }
    else {
      return rfc822Host.equals(compareValue);
    }
  }

  /*
   * Checks an rfc822 name against a constraint containing
   * - a complete mailbox address
   * - a subdomain constraint
   * - a domain constraint 
   */
  protected boolean checkRFC822Constraint(String email, String rfc822Host, 
      String compareValue, boolean compareResult){

    boolean result = true; 

    // a valid e-mail address must contain an at sign
    if (email.indexOf("@") == -1) {
      throw new IllegalArgumentException("Could not apply name constraint to " + 
          "\"" + email + "\". Not a valid email address.");
    }

    // a constraint is " " if this subtree has not been used. 
    // In this case the compareResult value is returned.
    if (compareValue.equals(" ")){ // reach bottom of set stack.
      result = compareResult;
    }

    // if the compareValue contains a "@" then this is a mailbox constraint.
    // else it is a subdomain or domain constraint
    else if (compareValue.indexOf("@") != -1) {
      if (!email.equals(compareValue)){
        result = false;
      }
    }
    // check for "host" constraint 
    else if (!checkRFC822Host(rfc822Host, compareValue)) {
      result = false;
    }
    // else a full match has been found   
    return result;
  }
 
  /*
   * @param subtrees the GeneralSubtrees from the Name Constraints extension
   * @param critical the NameConstraints is marked critical. Defines how unsupported
   *    Minimum/Maximum values are handled.
   * @param tid the TransactionID that should be used for the validation
   * @return true if the algorithm can be continued (even if non-critical parts were unsupported), false otherwise.
   */
  
  public  boolean updateTrees(GeneralSubtree[] subtrees, boolean critical, TransactionId tid){

    String name = "permitted";
    if (this instanceof ExcludedSubtrees){
    	name = "excluded";
    }
    log_.debug(tid, subtrees.length + " " + name + " constraints included ...", null);
    GeneralName subtree;
    // only the first constraint is passed with doCheck set (used for excluded names)
    boolean doCheck = true;
    // the permitted names before this extension, by name type (see narrow)
    Map before = new HashMap();
    String note;
    for (int constraint = 0; constraint < subtrees.length; constraint++) {
      subtree = subtrees[constraint].getBase();
      note = " Rejecting certificate.";
      if (!critical) {
        note = " Ignoring.";
      }
      if (subtrees[constraint].getMinimum() != 0){
      	log_.info(tid, "Minimum base distance != 0 not supported."+note, null);
      	if (critical)
      		return false;
      }
      if (subtrees[constraint].getMaximum() != -1){
      	log_.info(tid, "Maximum base distance not supported."+note, null);
      	if (critical)
      		return false;
      }
      
      log_.debug(tid, "Constraint number " + (constraint+1) + ": " + subtree.getName(), null);
      switch (subtree.getType()){
        case GeneralName.rfc822Name:
          rfc822NameSet_ = narrow(before, rfc822NameSet_, subtree, doCheck);
          break;
        case GeneralName.dNSName:
          dNSNameSet_ = narrow(before, dNSNameSet_, subtree, doCheck);
          break;
        case GeneralName.uniformResourceIdentifier:
          uriSet_ = narrow(before, uriSet_, subtree, doCheck);
          break;
        case GeneralName.directoryName:
          directoryNameSet_ = narrow(before, directoryNameSet_, subtree, doCheck);
          break;
        case GeneralName.iPAddress:
          iPAddressSet_ = narrow(before, iPAddressSet_, subtree, doCheck);
          break;
        default:
          // ignore other general names 
          log_.debug(tid, "Invalid GeneralName type in the " + name + " subtree:\n" + 
              subtree + ", " + this.toString(),null); 
      }
      doCheck = false;
    }

    log_.debug(tid, name + "Subtrees after processing "+name+" constraints:\n" + 
        this.toString(), null);
    return true;
  }
 
  /*
   * Merges the name into the set of its type. Excluded names are merged by the subclass, with
   * doCheck as given. A permitted name narrows the names of its type permitted before this
   * extension, and the results of one type are joined, so that the permitted names never widen.
   */
  private Collection narrow(Map before, Collection set, GeneralName name, boolean doCheck) {
    if (!(this instanceof PermittedSubtrees)) {
      return merge(set, name, doCheck);
    }
    Integer type = new Integer(name.getType());
    Collection previous = (Collection) before.get(type);
    Collection copy = new Stack();
    if (previous == null) {
      copy.addAll(set);
      before.put(type, copy);
      return merge(set, name, true);
    }
    copy.addAll(previous);
    Collection joined = new Stack();
    joined.addAll(set);
    joined.addAll(merge(copy, name, true));
    return joined;
  }

  private Collection merge(Collection set, GeneralName name, boolean doCheck) {
    switch (name.getType()) {
      case GeneralName.rfc822Name:
        return getRFC822Result(set, name, doCheck);
      case GeneralName.dNSName:
        return getDNSResult(set, name, doCheck);
      case GeneralName.uniformResourceIdentifier:
        return getURIResult(set, name, doCheck);
      case GeneralName.directoryName:
        return getDNResult(set, name, doCheck);
      default:
        return getIPResult(set, name, doCheck);
    }
  }

  protected abstract Collection getIPResult(Collection subtree,
      GeneralName generalName, boolean doCheck);
  
  protected abstract Collection getDNSResult(Collection subtree,
      GeneralName generalName, boolean doCheck);
  
  protected abstract Collection getURIResult(Collection subtree,
      GeneralName generalName, boolean doCheck);
  
  protected abstract Collection getDNResult(Collection subtree,
      GeneralName generalName, boolean doCheck);
  
  protected abstract Collection getRFC822Result(Collection subtree,
      GeneralName generalName, boolean doCheck);
  
  
  public NameConstraintSet() {
    // every collection starts with the initial value " "
    this.rfc822NameSet_.add(" ");
    this.dNSNameSet_= new Stack();
    this.dNSNameSet_.add(" ");
    this.x400AddressSet_= new Stack();
    this.x400AddressSet_.add(" ");
    this.directoryNameSet_= new Stack();
    this.directoryNameSet_.add(" ");
    this.uriSet_= new Stack();
    this.uriSet_.add(" ");
    this.iPAddressSet_= new Stack(); 
    this.iPAddressSet_.add(" ");
    
  }
}
