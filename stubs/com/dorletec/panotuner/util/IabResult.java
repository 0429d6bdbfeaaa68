/*
 * Keeps the message as given, where the real class appends a description of the response code.
 */
package com.dorletec.panotuner.util;

/**
 * Stand-in for the billing helper's result: a response code, 0 for success, and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }
}
