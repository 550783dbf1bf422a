package iaik.pki.store.observer;

/**
 * Is notified by an {@link Observable}.
 */
public interface Observer {
}
