package com.dataeye.sdk.service;

import java.util.Map;

/**
 * Filled in by the app through SessionManager.extraProviders; its params ride on the online event.
 */
public interface ExtraProvider {
    /**
     * The map's entries are text keys with text values.
     */
    Map<String, String> getParams();
}
