package com.sybemex.bsalerts.bsalerts;

/**
 * Switches between the layouts and behaviours that the module supports, and where the alerts
 * service is.
 */
public class UniversalSettings
{
    public static boolean defaultLocationsLayout = true;
    public static boolean centerToolbarTitleText = true;
    public static boolean addRegisterToggleToPreferences = false;
    public static boolean alertSubscriptionScreen = false;
    public static boolean backButtonAlertsContainer = false;
    public static boolean darkBlueTabSelector = false;
    public static boolean customPreferenceArrows = false;
    public static boolean switchesOnPreferencesCell = false;

    /**
     * Base URL of the alerts service, without a trailing slash.
     */
    public static String alertsServiceUrl = "http://localhost:8080";
}
