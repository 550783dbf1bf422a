package iaik.pki.config;

import iaik.pki.PKIException;

/**
 * Thrown when a configuration or profile cannot be read.
 */
public class ParserException extends PKIException {

    /**
     * @see PKIException#PKIException(String, Throwable, String)
     */
    public ParserException(String message, Throwable throwable, String id) {
        super(message, throwable, id);
    }
}
