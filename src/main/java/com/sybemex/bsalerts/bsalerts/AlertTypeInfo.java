package com.sybemex.bsalerts.bsalerts;

/**
 * Title and description that StringManager keeps for one alert type id.
 */
public class AlertTypeInfo
{
    public String title;
    public String description;
}
