/*
 * Accepts a file only when its name ends in ".crl" or ".pem", matched case-sensitively.
 */
package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * CRL File Filter
 */
public class CRLFileFilter implements FileFilter {

  public boolean accept(File f) {
    boolean result = false;
    String name = f.getName();
    if (name.endsWith(".crl") || name.endsWith(".pem")) {
        result = true; 
    }
    return result;
  }
  
}
