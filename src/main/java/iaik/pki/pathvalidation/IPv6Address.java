package iaik.pki.pathvalidation;

import iaik.pki.utils.StringUtil;

/** 
 * Extension of the IPv4Address class. Overrides the methods
 * to check for a valid ipv6 address and to parse its long representation.
 */
class IPv6Address extends IPv4Address {

  /**
   * Returns the ipv6 address as two longs.
   * 
   * @param ipv6Address
   * @return null, if the given address contains no ":" or contains a "/"
   */
  protected long[] getStringAsLongRepresentation(String ipv6Address) {
    
    long[] ipAsLong = null;
    String[] addressAsHex;
    
    int delimiterPos = ipv6Address.indexOf(":");
    int delimiterCidr = ipv6Address.indexOf("/");
    
    if (delimiterPos != -1 && delimiterCidr == -1) {
      ipAsLong = new long[2];
      if (ipv6Address.indexOf(".") != -1) {
        // an embedded IPv4 tail gives the last two groups
        int tail = ipv6Address.lastIndexOf(":") + 1;
        long ipv4 = super.getStringAsLongRepresentation(ipv6Address.substring(tail))[1];
        ipv6Address = ipv6Address.substring(0, tail) + Long.toHexString(ipv4 >> 16) + ":"
          + Long.toHexString(ipv4 & 0xffff);
      }
      addressAsHex  = StringUtil.splitStringByAttribute(ipv6Address, ":");
      for (int count=0; count < addressAsHex.length; count++){
        // first half of the groups goes to the first long, the rest to the second
        int i = count < addressAsHex.length/2 ? 0 : 1;
        ipAsLong[i] <<= 16;
        ipAsLong[i] |= Long.parseLong(addressAsHex[count], 16) & 0xffff;
      }
    }
   
    return ipAsLong;
  }
  
  boolean isValidIpv6(String ipAddress) {
    boolean result = false;
    
    if (ipAddress == null ||
        ipAddress.length() < 15 ||
        ipAddress.length() > 97) 
      return false;
    
    int ipv4Count = StringUtil.attributeCount(ipAddress, ".");
    int ipv6Count = StringUtil.attributeCount(ipAddress, ":");

    // true if there is a CIDR-Netmask
    boolean cidr = isCidrString(ipAddress);

    if (ipv6Count == 7) { 
      // ipv6 address
      result = true;
    }
    else if (ipv6Count == 6 && ipv4Count == 3) {
      // ipv6 address with embedded IPv4 part
      result = true;
    }
    else if (ipv6Count == 14 && !cidr) {
      result = true;
    } 
    else if (ipv6Count == 13 && ipv4Count == 3) {
      result = false;
    }

    return result;
  }
  
  boolean isValidIpv4(String ipAddress) {
    return false;
  }
  
  /** 
   * Class constructor of IPv6Address
   * 
   * @param address
   */
  IPv6Address(String address) {
    originalString = address;
    
    String[] ipArray = splitStringBySeperator(address);
    
    if (ipArray != null) {
      ip = ipArray[0];
      subnetmask = ipArray[1];
    } else {
      ip = address;
    }
    
    ipv6 = isValidIpv6(address);

    if (hasCidr() && subnetmask != null){
      cidrNumber = Integer.parseInt(subnetmask);
    }
  };
 
  IPv6Address() {}

}
