/*
 * Loads the app's user-facing strings from resources once and keeps them in public fields for
 * other classes to read, together with a map from alert type id to title and description.
 * getInstance creates one shared instance on first use with the context it is given; later calls
 * return that instance and ignore their context. Because the strings are read only in the
 * constructor, they reflect the resources in effect at that moment. Alert type entries start empty
 * and are filled through setTitleAndDescriptionForAlertTypeId.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;

import java.util.HashMap;

public class StringManager
{
    /**
     * Shared instance; null until the first getInstance call.
     */
    static StringManager instance = null;
    /**
     * The application context, so the singleton does not hold on to the activity or other context
     * that created it.
     */
    private Context context;

    public String searchBoxHintText;
    public String alertDefaultLocationsAlertsText;
    public String alertDefaultLocationsLocationText;
    public String containerTabPreferencesText;
    public String containerTabLocationsText;
    public String containerTabInboxText;
    public String addLocationPopupMessage;
    public String mobileLocationName;
    public String disableAlertsToggleText;
    public String enableAlertsToggleText;
    public String loggedOutMessagesPreferences;
    public String youHaveNoAlertsTodayMessage;
    public String youHaveNoAlertsRecentMessage;
    public String alertDetailsAText;
    public String wasIssuedForText;
    public String singleLocationText;
    public String multipleLocationText;
    public String atTextAlertDetails;
    public String createLocationTopBarText;
    public String enableSafetyNetAlertsToggleText;
    public String alertShareWithBTIText;
    public String alertShareSubjectText;
    public String selectPhotoPopupTitle;
    public String selectPhotoTakePhotoText;
    public String selectPhotoChooseFromLibraryText;
    public String selectPhotoCancelText;
    public String bsAlertsErrorText;
    public String errorMessageLogin;
    public String errorMessageLogout;
    public String errorMessageSubscription;
    public String errorMessageSubscriptions;
    public String locationServicesAttribution;

    /**
     * Created empty in the constructor; keys are alert type ids.
     */
    private HashMap<String, AlertTypeInfo> alertTypeInfoById;

    public static StringManager getInstance(Context c)
    {
        // Created on the first call, so the first context passed decides which resources are
        // loaded.
        if (instance == null)
            instance = new StringManager(c);
        return instance;
    }

    public void setTitleAndDescriptionForAlertTypeId(String alertTypeId, String title, String description)
    {
        // A new entry replaces any earlier title and description stored for the same id; HashMap
        // also accepts a null id.
        AlertTypeInfo alertTypeInfo = new AlertTypeInfo();
        alertTypeInfo.title = title;
        alertTypeInfo.description = description;

        alertTypeInfoById.put(alertTypeId, alertTypeInfo);
    }

    public String getTitleForAlertTypeId(String alertTypeId)
    {
        // Unknown ids give null rather than throwing; getDescriptionForAlertTypeId behaves the
        // same way.
        AlertTypeInfo alertTypeInfo = alertTypeInfoById.get(alertTypeId);
        return alertTypeInfo == null ? null : alertTypeInfo.title;
    }

    public String getDescriptionForAlertTypeId(String alertTypeId)
    {
        AlertTypeInfo alertTypeInfo = alertTypeInfoById.get(alertTypeId);
        return alertTypeInfo == null ? null : alertTypeInfo.description;
    }

    /**
     * Public, so calling it directly builds an instance separate from the one getInstance shares.
     */
    public StringManager(Context c)
    {
        context = c.getApplicationContext();

        // Each string is read through the given context's resources, so the translations follow
        // that context's configuration at construction time.
        searchBoxHintText = c.getResources().getString(R.string.search_box_hint_text);
        alertDefaultLocationsAlertsText = c.getResources().getString(R.string.alert_default_locations_alerts_text);
        alertDefaultLocationsLocationText = c.getResources().getString(R.string.alert_default_locations_location_text);
        containerTabPreferencesText = c.getResources().getString(R.string.container_tab_preferences_text);
        containerTabLocationsText = c.getResources().getString(R.string.container_tab_locations_text);
        containerTabInboxText = c.getResources().getString(R.string.container_tab_inbox_text);
        addLocationPopupMessage = c.getResources().getString(R.string.add_location_popup_message);
        mobileLocationName = c.getResources().getString(R.string.mobile_location_name);
        disableAlertsToggleText = c.getResources().getString(R.string.disable_alerts_toggle_text);
        enableAlertsToggleText = c.getResources().getString(R.string.enable_alerts_toggle_text);
        loggedOutMessagesPreferences = c.getResources().getString(R.string.enable_alerts_instruction_text);
        youHaveNoAlertsTodayMessage = c.getResources().getString(R.string.you_have_no_alerts_today_message);
        youHaveNoAlertsRecentMessage = c.getResources().getString(R.string.you_have_no_alerts_recent_message);
        alertDetailsAText = c.getResources().getString(R.string.alert_details_a_text);
        wasIssuedForText = c.getResources().getString(R.string.was_issued_for_text);
        singleLocationText = c.getResources().getString(R.string.single_location_text);
        multipleLocationText = c.getResources().getString(R.string.multiple_location_text);
        atTextAlertDetails = c.getResources().getString(R.string.at_text_alert_details);
        createLocationTopBarText = c.getResources().getString(R.string.create_location_top_bar_text);
        enableSafetyNetAlertsToggleText = c.getResources().getString(R.string.enable_safety_net_alerts_toggle_text);
        alertShareWithBTIText = c.getResources().getString(R.string.alert_share_with_bti);
        alertShareSubjectText = c.getResources().getString(R.string.alert_share_subject_text);
        selectPhotoPopupTitle = c.getResources().getString(R.string.select_photo_popup_title);
        selectPhotoTakePhotoText = c.getResources().getString(R.string.select_photo_take_photo_text);
        selectPhotoChooseFromLibraryText = c.getResources().getString(R.string.select_photo_choose_from_library_text);
        selectPhotoCancelText = c.getResources().getString(R.string.select_photo_cancel_text);
        // Assigned here even though the field is declared after the constructor; in Java,
        // declaration order does not restrict assignment in a constructor.
        alertWelcomeTextSettings = c.getResources().getString(R.string.welcome_message);
        bsAlertsErrorText = c.getResources().getString(R.string.bs_alerts_error_text);
        errorMessageLogin = c.getResources().getString(R.string.error_message_login);
        errorMessageLogout = c.getResources().getString(R.string.error_message_logout);
        errorMessageSubscription = c.getResources().getString(R.string.error_message_subscription);
        errorMessageSubscriptions = c.getResources().getString(R.string.error_message_subscriptions);
        locationServicesAttribution = c.getResources().getString(R.string.location_services_attribution);

        // The map starts empty, so title and description lookups return null until entries are
        // set.
        alertTypeInfoById = new HashMap<>();
    }

    /**
     * Welcome text that SettingsFragment shows in its welcome view.
     */
    public String alertWelcomeTextSettings;
}
