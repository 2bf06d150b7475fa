package com.sybemex.bsalerts.bsalerts;

/**
 * Actions from a row of AlertDefaultLocationsAdapter.
 */
public interface AlertDefaultLocationsAdapterListener
{
    void toggleLocationEnabled(StnLocation location, boolean enable);

    void deleteLocation(StnLocation location);
}
