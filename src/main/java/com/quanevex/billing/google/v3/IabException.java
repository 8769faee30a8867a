package com.quanevex.billing.google.v3;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 */
public class IabException extends Exception {
    public final IabResult result;

    /**
     * The message comes from an IabResult built from the same arguments; result keeps both
     * response and message.
     */
    public IabException(int response, String message) {
        super(new IabResult(response, message).message, null);
        this.result = new IabResult(response, message);
    }

    public IabException(int response, String message, Exception cause) {
        super(new IabResult(response, message).message, cause);
        this.result = new IabResult(response, message);
    }
}
