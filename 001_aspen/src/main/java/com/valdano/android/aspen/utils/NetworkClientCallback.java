package com.valdano.android.aspen.utils;

/**
 * Callback containing a response after a network request.
 */
public interface NetworkClientCallback {

    /**
     * Execute this callback after a successful network request.
     *
     * @param responseString the response as a String.
     */
    void onSuccess(String responseString);

    /**
     * Execute this callback after an unsuccessful network request.
     *
     * @param exception      An exception that caused the network request to fail.
     * @param responseString the response body or a short failure description, may be null.
     */
    void onFailure(Throwable exception, String responseString);
}
