package com.dataeye.sdk.service;

/**
 * Gives the log of the SDK's own API calls that SessionManager sends as extras "invokelog".
 */
public interface EventListener {
    /**
     * The text of a JSON object. StatsTracker's holds "key" and one count per API name.
     */
    String getInvokeLog();
}
