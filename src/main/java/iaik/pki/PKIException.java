package iaik.pki;

import iaik.pki.utils.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is used for exceptions occurring during operations of the PKI
 * module (like initialization and configuration).
 */
public class PKIException extends Exception {

    /**
     * Holds the ID of this exception.
     */
    protected String id_;
    
    /**
     * Holds a reference to the wrapped throwable (if it was wrapped).
     */
    protected Throwable wrappedThrowable_ = null;

    /**
     * The prefix placed before the ID in the message of an exception that
     * was created with an ID.
     */
    public final static String ID = "ID: ";

    /**
     * The string printed between the stack trace of this exception and the
     * stack trace of the wrapped throwable.
     */
    public final static String WRAP_STRING
        = Constants.LINE_SEPARATOR
        + "---- Wrapping the following ----" + Constants.LINE_SEPARATOR;
        
    /**
     * Returns the unique exception ID.
     *
     * @return
     *      The unique ID of this exception.
     */
    public String getUniqueId() {
        return id_;
    }
    
    
    /** 
     * {@inheritDoc}
     */
    public void printStackTrace(PrintWriter stream) {
        // Locking the stream keeps this trace, the separator and the wrapped trace together when
        // other writers lock the same stream.
        synchronized (stream) {
            super.printStackTrace(stream);
            if (wrappedThrowable_ != null) {
            	// WRAP_STRING starts and ends with a line separator, and println adds one more, so
            	// blank lines surround the marker.
            	stream.println(WRAP_STRING);
                wrappedThrowable_.printStackTrace(stream);
            }
        }
    }
    
    
    
    /** 
     * {@inheritDoc}
     */
    public void printStackTrace(PrintStream stream) {
        // A null stream falls back to System.err. The writer flushes on each println, so output
        // appears without an explicit flush.
        if (stream == null) stream = System.err;
        printStackTrace(new PrintWriter(stream, true));
    }
    
    
    /** 
     * {@inheritDoc}
     */
    public void printStackTrace() {
        // The cast picks the PrintStream overload, because a bare null would match both overloads.
        // This path also prints the wrapped throwable.
        printStackTrace((PrintStream) null);
    }

    
    
    /**
     * Returns a message, decorated by an ID.
     *
     * @param message
     *      The message as String.
     *
     * @param id
     *      The unique ID.
     *
     * @return
     *      The message decorated with the ID.
     */
    protected static String getMessage(String message, String id) {

        // Example: message "x" with id "a:1" gives "ID: a:1 : x". A null id returns the message
        // unchanged, even when the message is null.
        if (id != null) {
            StringBuffer sb = new StringBuffer(ID);
            sb.append(id);
            sb.append(" : ");
            sb.append(message);
            return sb.toString();
        } else {
            return message;
        }
    }


    
    /**
     * Creates the appropriate class from the supplied arguments.
     *
     * @param message
     *      The message associated with the exception.
     *
     * @param throwable
     *      The thrown throwable associated with this exception - may be null.
     *
     * @param id
     *      The unique ID associated with this exception - if null then the
     *      message is used unchanged.
     */
    public PKIException(String message, Throwable throwable, String id) {
        // The decorated message must be built before super() runs, so it comes from a static
        // helper. A null id leaves getUniqueId() returning null.
        super(getMessage(message, id));
        wrappedThrowable_ = throwable;
        id_ = id;
    }
    
    /**
     * Hides the default constructor.
     */
    private PKIException() {}
}
