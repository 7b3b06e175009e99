/*
 * Receives the outcome of an HTTP request: the response text on success, or a reason on failure.
 */
package com.dataeye.sdk.service;

public interface HttpCallback {
    void onSuccess(String response);

    void onFailure(String reason);
}
