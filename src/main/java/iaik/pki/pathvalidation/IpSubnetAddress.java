package iaik.pki.pathvalidation;

/**
 * This class represents an IP address and an associated subnet mask.
 */
abstract class IpSubnetAddress {

  /**
   * IP address.
   */
  protected String ip;

  /**
   * Subnetmask
   */
  protected String subnetmask;

  /**
   * Internal variable. Stores the original string, with which the ip and
   * subnetmask were initialized.
   */
  protected String originalString;

  /**
   * The cidr number.
   */
  protected int cidrNumber;

  /**
   * Internal variable. True, if this IpSubnetAddress has a valid IPv4 address,
   * false otherwise.
   */
  protected boolean ipv4;

  /**
   * Internal variable. True, if this IpSubnetAddress has a valid IPv6 address,
   * false otherwise.
   */
  protected boolean ipv6;

  /**
   * Helper method for debugging.
   */
  private void printComparison(IpSubnetAddress a, IpSubnetAddress b, 
      long certIp, long bSubAdr, long andOfBothAddresses) {
    System.out.println("============================================");
    System.out.println("cert ip:              " + getIp());
    System.out.println("constraint:           " + b.getIp());
    System.out.println("--------------------------------------------");
    System.out.println("cert ip:              " + certIp);
    System.out.println("subnet:               " + bSubAdr);
    System.out.println("certip&subnet:        " + (certIp & bSubAdr));   
    System.out.println("consubnetaddress:     " + andOfBothAddresses);   
  }  
  
  /**
   * Returns true, if this ip address matches the given constraint address.
   * The constraint address may be a single host or a subnet address.
   *
   * @param constraint
   *          The constraint address.
   * @return boolean
   *          True, if this host matches the constraint.
   */
  boolean matchesConstraint(IpSubnetAddress constraint) {
    boolean ret = true;

    // get alternative ip long values
    long[] cert = getIpLongs();
    // get constraint ip long values
    long[] con = constraint.getIpLongs();
    // get constraint subnet long values
    if (constraint.hasCidr() && constraint.getCidrNumber() < 0) {
      return false;
    }
    long[] consub = constraint.getSubnetmaskLongs();

    // check each substring
    for (int i=0; i<2; i++) {
      if ((cert[i] & consub[i]) == con[i]) {
        ret &= true;
      }
      else {
        ret &= false;
      }
      
    }
    
    return ret;
  }

  /**
   * Returns true, if the subnet mask is equal in both Ip subnet addresses.
   *
   * @param ipsub
   *          The ip subnet address we have to check the subnet mask on.
   * @return boolean
   *          True, ip both addresses have the same subnet mask.
   */
  boolean hasSameSubnetmask(IpSubnetAddress ipsub) {
    if (this.getSubnetmaskLongs()[0] == ipsub.getSubnetmaskLongs()[0] &&
        this.getSubnetmaskLongs()[1] == ipsub.getSubnetmaskLongs()[1]) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if both ips are equal.
   *
   * @param ip2
   *          The ip subnet address whose ip we have to compare.
   * @return boolean
   *          True, if both addresses have the same ip.
   */
  boolean hasSameIp(IpSubnetAddress ip2) {
    if (this.getIpLongs()[0] == ip2.getIpLongs()[0] &&
        this.getIpLongs()[1] == ip2.getIpLongs()[1]) {
      return true;
    }

    return false;
  }

  /**
   * Returns a string representation of this IpSubnetAddress.
   *
   * @return String
   *          A string representation of this IpSubnetAddress.
   */
  public String toString() {
    return new StringBuffer("iPAddress: ").append(ip).append(
      ", SubnetMask: ").append(subnetmask).append("\n").toString();
  }

  /**
   * Splits a subnet string representation into the ip and the subnet mask.
   *
   * @param subnetString
   *          An ip/subnet mask pair defined as String.
   * @return String[]
   *          An String array containing the ip at position 0 and the subnet
   *          mask at position 1 of this array.
   */
  protected String[] splitStringBySeperator(String subnetString) {
    String[] s = new String[2];
    if (subnetString.indexOf("/") == -1) {
      return null;
    }

    // split string
    s[0] = subnetString.substring(0, subnetString.indexOf("/"));
    s[1] = subnetString.substring(
      subnetString.indexOf("/") + 1, subnetString.length());

    return s;
  }

  /**
   * Splits the original string of this address into the ip and the subnet
   * mask.
   *
   * @return String[]
   *          An String array containing the ip at position 0 and the subnet
   *          mask at position 1 of this array.
   */
  protected String[] splitStringBySeperator() {
    return splitStringBySeperator(originalString);
  }

  /**
   * Returns the long representation of the given regular string
   * representation.
   *
   * @param stringRep
   *          The string representation.
   * @return long[]
   *          An long array containing the string representation.
   */
  protected abstract long[] getStringAsLongRepresentation(String stringRep);

  /**
   * Returns the subnetmask as long array.
   *
   * @return long[]
   *          An long array containing the subnet mask.
   */
  long[] getSubnetmaskLongs() {
    if (hasCidr()) {
      // the prefix length as a mask laid out like the address: IPv4 in the second long, IPv6
      // over both
      int bits = isIpv4() ? 32 : 128;
      long[] mask = new long[2];
      for (int k = 0; k < cidrNumber && k < bits; k++) {
        int bit = bits - 1 - k;
        mask[bit < 64 ? 1 : 0] |= 1L << (bit % 64);
      }
      return mask;
    }
    return getStringAsLongRepresentation(subnetmask);
  }

  /**
   * Returns the ip as long array.
   *
   * @return long[]
   *          An long array containing the ip.
   */
  long[] getIpLongs() {
    return getStringAsLongRepresentation(ip);
  }

  /**
   * Returns the length of the subnet mask String.
   *
   * @return int
   *          The length of the subnet mask string.
   */
  int getSubnetmaskLength() {
    return subnetmask != null ? subnetmask.length() : 0;
  }

  /**
   * Returns the length of the ip mask String.
   *
   * @return int
   *          The length of the ip mask string.
   */
  int getIpLength() {
    return ip != null ? ip.length() : 0;
  }

  /**
   * Returns the cidr of this IpSubnetAddress.
   *
   * @return int
   *          The cidr.
   */
  int getCidrNumber() {
    return cidrNumber;
  }

  /**
   * Returns the subnet mask of this IpSubnetAddress.
   *
   * @return String
   *          The subnet mask.
   */
  String getSubnetmask() {
    return subnetmask;
  }

  /**
   * Returns the ip of this IpSubnetAddress.
   *
   * @return String
   *          The ip.
   */
  String getIp() {
    return ip;
  }

  /**
   * Determines if there is a cidr included in the specified IP String.
   *
   * @param ipString
   *          The IP String we have to check if there is a cidr included
   *          in its subnet string.
   * @return boolean
   *          True, if the ipString is a String with included cidr, false
   *          otherwise.
   */
  boolean isCidrString(String ipString) {
    String s = ipString.substring(
      ipString.indexOf("/") + 1, ipString.length());
    if (ipString.indexOf("/") != -1 && s.length() < 4) {
      return true;
    }
    return false;
  }

  /**
   * Determines if there is a cidr included in this IpSubnetAddress.
   *
   * @return boolean
   *          True, if the ipString is a String with included cidr, false
   *          otherwise.
   */
  boolean hasCidr() {
    return isCidrString(originalString);
  }

  /**
   * Returns true, if this IpSubnetAddress has a valid IPv6 address.
   *
   * @return boolean
   *          True, if this IpSubnetAddress has a valid IPv6 address, false
   *          otherwise.
   */
  boolean isIpv6() {
    return ipv6;
  }

  /**
   * Returns true if the given String is a valid IPv6 address.
   *
   * @return boolean
   *          True if if the given String is a valid IPv6 address.
   */
  abstract boolean isValidIpv6(String address);

  /**
   * Returns true, if this IpSubnetAddress has a valid IPv4 address.
   *
   * @return boolean
   *          True, if this IpSubnetAddress has a valid IPv4 address, false
   *          otherwise.
   */
  boolean isIpv4() {
    return ipv4;
  }

  /**
   * Returns true if the given String is a valid IPv4 address.
   *
   * @return boolean
   *          True if if the given String is a valid IPv4 address.
   */
  abstract boolean isValidIpv4(String address);

  /**
   * Creates an empty IpSubnetAddress.
   */
  IpSubnetAddress() {
    subnetmask = null;
    originalString = null;
    cidrNumber = -1;
    ipv4 = false;
    ipv6 = false;
  }

}
