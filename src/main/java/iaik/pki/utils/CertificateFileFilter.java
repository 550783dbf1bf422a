package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 *  A simple filter that accepts only files ending in .der, .cer or .crt
 */

public class CertificateFileFilter implements FileFilter 
{

	/**
	 * Suffix match is case-sensitive. ".der" is also accepted by OCSPFileFilter, so DER files pass
	 * both filters.
	 */
	public boolean accept(File f) {
	 	boolean ret = true;
	 	String name = f.getName();
        if (name.endsWith(".der") || name.endsWith(".cer")  || name.endsWith(".crt") ) {
            return ret; 
        }
		ret = false;
		return ret;
	}

}
