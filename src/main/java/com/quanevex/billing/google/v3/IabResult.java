package com.quanevex.billing.google.v3;

/**
 * The result of an in-app billing operation: the response code and a message that also names the
 * code.
 */
public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
