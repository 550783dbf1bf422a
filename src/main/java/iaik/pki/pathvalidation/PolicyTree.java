package iaik.pki.pathvalidation;

import iaik.pki.utils.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A node of the valid policy tree of RFC 5280, section 6.1.2, and with it the (sub)tree below it.
 * The root, made by {@link #PolicyTree()}, has depth 0, the valid policy anyPolicy and the
 * expected policy set {anyPolicy}; the nodes of depth i belong to the i-th certificate below the
 * trust anchor. The tree is changed in place; once {@link #makeImmutable()} was called on the
 * root it cannot be changed any more.
 */
public class PolicyTree {

  /**
   * The OID of anyPolicy.
   */
  static final String ANY_POLICY = "2.5.29.32.0";

  /**
   * The parent node, null at the root.
   */
  protected PolicyTree parent_;

  /**
   * The depth of this node, 0 at the root.
   */
  protected int depth_;

  /**
   * The valid policy of this node.
   */
  protected String validPolicy_;

  /**
   * The policy qualifiers of this node.
   */
  protected Set qualifiers_;

  /**
   * Whether the certificate policies extension the node comes from is critical.
   */
  protected boolean critical_;

  /**
   * The expected policies of this node.
   */
  protected Set expectedPolicies_;

  /**
   * The children of this node.
   */
  protected List children_ = new ArrayList();

  /**
   * Whether the tree may no longer be changed.
   */
  protected boolean immutable_;

  /**
   * Creates the root of a new tree: depth 0, valid policy and expected policy anyPolicy, no
   * qualifiers, not critical.
   */
  public PolicyTree() {
    this(null, ANY_POLICY, new HashSet(), false);
  }

  /**
   * Creates a node below the given parent.
   */
  protected PolicyTree(PolicyTree parent, String validPolicy, Set qualifiers, boolean critical) {
    parent_ = parent;
    depth_ = (parent == null) ? 0 : parent.depth_ + 1;
    validPolicy_ = validPolicy;
    qualifiers_ = (qualifiers == null) ? new HashSet() : new HashSet(qualifiers);
    critical_ = critical;
    expectedPolicies_ = new HashSet();
    expectedPolicies_.add(validPolicy);
  }

  /**
   * Adds a child to this node. Its expected policy set is {validPolicy}.
   *
   * @param validPolicy the valid policy of the child
   * @param qualifiers the policy qualifiers of the child, may be null
   * @param critical whether the certificate policies extension is critical
   * @return the new child
   */
  public PolicyTree addChild(String validPolicy, Set qualifiers, boolean critical) {
    checkMutable();
    PolicyTree child = new PolicyTree(this, validPolicy, qualifiers, critical);
    children_.add(child);
    return child;
  }

  /**
   * Removes a child, with the subtree below it, from this node.
   *
   * @param child the child to remove
   */
  public void removeChild(PolicyTree child) {
    checkMutable();
    children_.remove(child);
  }

  /**
   * @return the children of this node
   */
  public Iterator getChildren() {
    return Collections.unmodifiableList(children_).iterator();
  }

  /**
   * @return the parent of this node, null at the root
   */
  public PolicyTree getParent() {
    return parent_;
  }

  /**
   * @return the valid policy of this node
   */
  public String getValidPolicy() {
    return validPolicy_;
  }

  /**
   * @return the policy qualifiers of this node
   */
  public Collection getPolicyQualifiers() {
    return Collections.unmodifiableSet(qualifiers_);
  }

  /**
   * @return true if the certificate policies extension the node comes from is critical
   */
  public boolean isCritical() {
    return critical_;
  }

  /**
   * @return the expected policies of this node
   */
  public Set getExpectedPolicies() {
    return Collections.unmodifiableSet(expectedPolicies_);
  }

  /**
   * @param expectedPolicies the expected policies of this node (policy OIDs as Strings)
   */
  public void setExpectedPolicies(Set expectedPolicies) {
    checkMutable();
    expectedPolicies_ = new HashSet(expectedPolicies);
  }

  /**
   * Returns the nodes of the given depth in the (sub)tree below this node.
   *
   * @param depth the depth, counted from the root of the whole tree
   * @return a new list of the nodes of that depth
   */
  public List getNodes(int depth) {
    List nodes = new ArrayList();
    collectNodes(depth, nodes);
    return nodes;
  }

  private void collectNodes(int depth, List nodes) {
    if (depth_ == depth) {
      nodes.add(this);
    } else if (depth_ < depth) {
      for (Iterator iter = children_.iterator(); iter.hasNext();) {
        ((PolicyTree) iter.next()).collectNodes(depth, nodes);
      }
    }
  }

  /**
   * Returns the nodes in the (sub)tree below this node whose parent has the valid policy
   * anyPolicy (the valid_policy_node_set of RFC 5280, section 6.1.5 (g)).
   *
   * @return a new list of these nodes
   */
  public List getAnyPolicyChildren() {
    List nodes = new ArrayList();
    collectAnyPolicyChildren(nodes);
    return nodes;
  }

  private void collectAnyPolicyChildren(List nodes) {
    for (Iterator iter = children_.iterator(); iter.hasNext();) {
      PolicyTree child = (PolicyTree) iter.next();
      if (ANY_POLICY.equals(validPolicy_)) {
        nodes.add(child);
      }
      child.collectAnyPolicyChildren(nodes);
    }
  }

  /**
   * Prunes the tree in place: every node of the given depth or less without children is removed,
   * deepest first, so that a node whose children were all removed goes as well.
   *
   * @param depth the depth of the deepest nodes to remove when they have no children
   * @return this node, or null if it was removed itself, that is, if the tree is empty now
   */
  public PolicyTree pruneTree(int depth) {
    checkMutable();
    for (int d = depth; d > depth_; d--) {
      List nodes = getNodes(d);
      for (Iterator iter = nodes.iterator(); iter.hasNext();) {
        PolicyTree node = (PolicyTree) iter.next();
        if (node.children_.isEmpty()) {
          node.parent_.children_.remove(node);
        }
      }
    }
    return (depth >= depth_ && children_.isEmpty()) ? null : this;
  }

  /**
   * Makes this node and all nodes below it immutable.
   */
  public void makeImmutable() {
    immutable_ = true;
    for (Iterator iter = children_.iterator(); iter.hasNext();) {
      ((PolicyTree) iter.next()).makeImmutable();
    }
  }

  /**
   * @throws UnsupportedOperationException if the tree is immutable
   */
  protected void checkMutable() {
    if (immutable_) {
      throw new UnsupportedOperationException("The policy tree is immutable.");
    }
  }

  /**
   * @return the tree below this node, one node a line, indented by depth
   */
  public String toStringForDebug() {
    StringBuffer sb = new StringBuffer();
    appendTo(sb, true);
    return sb.toString();
  }

  /**
   * @return the valid policies of the tree below this node, one node a line, indented by depth
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    appendTo(sb, false);
    return sb.toString();
  }

  private void appendTo(StringBuffer sb, boolean details) {
    for (int i = 0; i < depth_; i++) {
      sb.append("  ");
    }
    sb.append(validPolicy_);
    if (details) {
      sb.append(" critical=").append(critical_).append(" qualifiers=").append(qualifiers_)
        .append(" expected=").append(expectedPolicies_);
    }
    sb.append(Constants.LINE_SEPARATOR);
    for (Iterator iter = children_.iterator(); iter.hasNext();) {
      ((PolicyTree) iter.next()).appendTo(sb, details);
    }
  }
}
