package iaik.pki.pathvalidation;

import iaik.pki.utils.StringUtil;

/**
 * Helper class for IP address strings with an optional subnet part.
 */
class IPv4Address extends IpSubnetAddress {

  
  /** 
   * Returns the IPv4 address as two longs; the address is stored in the
   * second long.
   * 
   * @return null, if the given address contains no "." or contains a "/"
   */
  protected long[] getStringAsLongRepresentation(String ipAddress) {
    
    long[] ipAsLong = null;
    String[] addressAsByte = null;
    
     int delimiterPos = ipAddress.indexOf(".");
     int delimiterCidr = ipAddress.indexOf("/");

     if (delimiterPos != -1 && delimiterCidr == -1) {
       ipAsLong = new long[2];
       addressAsByte  = StringUtil.splitStringByAttribute(ipAddress, ".");
       for (int count=0; count < addressAsByte.length; count++){
         ipAsLong[1] <<= 8;
         ipAsLong[1] |= Long.parseLong(addressAsByte[count]) & 0xff;
       }
     }
 
     return ipAsLong;
  }
  
  boolean isValidIpv4(String ipAddress) {
    boolean result = false;

    if (ipAddress == null ||
        ipAddress.length() < 7 ||
        ipAddress.length() > 15) 
      return false;
    
    int ipv4Count = StringUtil.attributeCount(ipAddress, ".");
    int ipv6Count = StringUtil.attributeCount(ipAddress, ":");

    // true if there is a CIDR-Netmask
    boolean cidr = isCidrString(ipAddress);
    
    if (ipv4Count == 3) {
      // ipv4 address
      result = true;
    }
    else if (ipv4Count == 6 && cidr) {
      result = true;
    }
    else if (ipv4Count == 3 && cidr) {
      result = true;
    }
    else if (ipv6Count > 0) {
      result = false;
    }  else {
      result = false;
    }

    return result;
  }
  
  boolean isValidIpv6(String ipAddress) {
    return false;
  }

  /**
   * Creates an IPv4Address from a String IP and an optional subnet part,
   * separated from the IP by a separator.
   * 
   * @param address An IP address and an optional subnet part
   */
  IPv4Address(String address) {
    originalString = address;
  
    String[] ipArray = splitStringBySeperator(address);
    
    if (ipArray != null) {
      ip = ipArray[0];
      subnetmask = ipArray[1];
    } else {
      // set ip to full string
      ip = address;
    }

    ipv4 = isValidIpv4(ip);
    
    if (hasCidr() && subnetmask != null){
      cidrNumber = Integer.parseInt(subnetmask);
    }
  };

  IPv4Address() {}
  
}
