package com.sybemex.bsalerts.bsalerts;

/**
 * Takes the alert chosen in the inbox in place of the details screen.
 */
public interface AlertsInboxFragmentListener
{
    void selectedAlert(Alert alert);
}
