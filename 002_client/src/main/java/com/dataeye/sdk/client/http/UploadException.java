/*
 * Checked exception for upload failures that carries only a message.
 */
package com.dataeye.sdk.client.http;

public class UploadException extends Exception {
    private static final long serialVersionUID = -2589382891041260263L;

    public UploadException(String msg) {
        super(msg);
    }

}
