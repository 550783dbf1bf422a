package iaik.pki;

/**
 * The unchecked counterpart of {@link PKIException}: its message is decorated with the ID in
 * the same way.
 */
public class PKIRuntimeException extends RuntimeException {

    /**
     * Holds the ID of this exception.
     */
    protected String id_;

    /**
     * Creates the exception.
     *
     * @param message
     *      The message associated with the exception.
     * @param throwable
     *      The wrapped throwable - may be null.
     * @param id
     *      The unique ID - if null then the message is used unchanged.
     */
    public PKIRuntimeException(String message, Throwable throwable, String id) {
        super(PKIException.getMessage(message, id), throwable);
        id_ = id;
    }

    /**
     * Returns the unique exception ID.
     *
     * @return
     *      The unique ID of this exception.
     */
    public String getUniqueId() {
        return id_;
    }
}
