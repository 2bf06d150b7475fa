package com.sybemex.bsalerts.bsalerts;

import java.util.List;

/**
 * Receives the places found by a location search.
 */
public interface ResultHandler
{
    void handleResult(List<NotificationsManager.SearchLocation> results);
}
