/*
 * Accepts a file only when its name ends in ".ocsp" or ".der", case-sensitively, so ".der" files
 * also pass the certificate filter.
 */
package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * OCSP Response File Filter
 */
public class OCSPFileFilter implements FileFilter {

  public boolean accept(File f) {
        boolean ret = true;
        String name = f.getName();
        if (name.endsWith(".ocsp") || name.endsWith(".der")) {
            return ret; 
        }
        
        ret = false;
        return ret;
    }

}
