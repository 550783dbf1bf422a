package iaik.pki.utils;

import iaik.pki.PKIException;

/**
 * Thrown by the utilities of the library.
 */
public class UtilsException extends PKIException {

    /**
     * @see PKIException#PKIException(String, Throwable, String)
     */
    public UtilsException(String message, Throwable throwable, String id) {
        super(message, throwable, id);
    }
}
