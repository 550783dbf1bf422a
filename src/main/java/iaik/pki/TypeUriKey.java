/*
 * Holds a type string and a URI string as one hash key, where equality and hash both depend on the
 * two strings together.
 */
package iaik.pki;

/**
 * A container class for a type & uri pair of strings, usable as a map key.
 */
class TypeUriKey {
    
    String type = null;
    String uri = null;
    
    public boolean equals(Object o) {
        if(!(o instanceof TypeUriKey)) {
            return false;
       }
       TypeUriKey to = (TypeUriKey)o;
       if(!(to.type.equals(type)) || !(to.uri.equals(uri))) {
           return false;
       } else {
          return true;
       }
    }
    
    public int hashCode() {
        // Hashes the joined strings, so ("ab","c") and ("a","bc") share a hash, though equals
        // still tells them apart.
        return type.concat(uri).hashCode();
    }
    
    
    TypeUriKey(String type, String uri) {
        this.type = null;
        // Rejecting null here keeps equals and hashCode from ever dereferencing a null field.
        if(type == null) {
            throw new NullPointerException("Type must not be null.");
        }
        if(uri == null) {
            throw new NullPointerException("URI must not be null.");
        }
        this.uri = uri;
        this.type = type;
    }
}
