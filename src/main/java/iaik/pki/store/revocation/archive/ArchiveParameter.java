package iaik.pki.store.revocation.archive;

/**
 * The parameters an {@link Archive} is created with.
 */
public interface ArchiveParameter {
}
