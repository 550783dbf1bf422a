package iaik.pki.store.observer;

/**
 * The data an {@link Observable} hands to its observers.
 */
public interface NotificationData {
}
