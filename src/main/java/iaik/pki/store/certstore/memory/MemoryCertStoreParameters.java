/*
 * Fixed settings for an in-memory certificate store: the type is "memory", the store is never
 * read-only, and the identifier is supplied by the caller.
 */
package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreParameters;

public class MemoryCertStoreParameters implements CertStoreParameters
{
    String uniqueId = null;

    public MemoryCertStoreParameters(String id)
    {
        uniqueId = id;
    }

    public String getType()
    {
        return "memory";
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public String getId()
    {
        return uniqueId;
    }

}
