/*
 * Compares principals by the bytes a subclass's getNormalized(Name) produces, rejecting any
 * principal that is not a Name with IllegalArgumentException. A shared default is created lazily
 * as StandardX500Normalizer and can be replaced through setDefault.
 */
package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;

import java.security.Principal;
import java.util.Enumeration;

public abstract class X500Normalizer {

    private static X500Normalizer defaultInstance = null;

    /**
     * Normalizes p1 once and returns true at the first element of p2s with matching bytes; an
     * empty enumeration gives false.
     */
    public boolean equals(Principal p1, Enumeration p2s) {
        byte[] tmp = getNormalized(p1);
        while (p2s.hasMoreElements()) {
            Principal p2 = (Principal) p2s.nextElement();
            if (CryptoUtils.equalsBlock(tmp, getNormalized(p2)))
                return true;
        }
        return false;
    }

    public boolean equals(Principal p1, Principal p2) {
        return CryptoUtils.equalsBlock(getNormalized(p1), getNormalized(p2));
    }

    public byte[] getNormalized(Principal principal) {
        if (!(principal instanceof Name))
            throw new IllegalArgumentException("Principal must be a Name");
        return getNormalized((Name) principal);
    }

    public abstract byte[] getNormalized(Name name);

    public static X500Normalizer getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new StandardX500Normalizer();
        }
        return defaultInstance;
    }

    /**
     * Passing null makes the next getDefault call create a fresh StandardX500Normalizer.
     */
    public static void setDefault(X500Normalizer normalizer) {
        defaultInstance = normalizer;
    }

    protected X500Normalizer() {
    }

}
