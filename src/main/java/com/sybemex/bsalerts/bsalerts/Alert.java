/*
 * Holds one alert's text, issue time, code, optional BTI value, read flag and the names of the
 * locations it applies to, and is Serializable. The location methods resolve those names against
 * the location map held by the NotificationsManager instance, matching by exact name. getLocations
 * is the base that the phone filter, the joined name string and both image lookups build on.
 * getMessageText combines StringManager strings, the alert type title, the relative time and a
 * formatted issue date into text for display or sharing.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Alert implements Serializable {

    private String message;
    private Date issueDate;
    private String alertId;
    private String code;
    /**
     * Zero means the alert has no BTI value; getMessageText appends the BTI text and value only
     * when this is nonzero.
     */
    private float bti=0;
    private List<String> locationNames;
    private String noticeText;
    private boolean read = false;

    public Alert(){

    }

    public String getNoticeText() {
        return noticeText;
    }


    public void setNoticeText(String noticeText) {
        this.noticeText = noticeText;
    }


    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public float getBti() {
        return bti;
    }

    public void setBti(float bti) {
        this.bti = bti;
    }

    public List<String> getLocationNames() {
        return locationNames;
    }

    public void setLocationNames(List<String> locationNames) {
        this.locationNames = locationNames;

    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Builds the whole filtered list just to test it; true as soon as one resolved location has a
     * non-empty phone.
     */
    public boolean associatedLocationHasPhone(Context context){

        List<StnLocation> locationsWithPhone = this.getLocationsWithPhone(context);

        if(locationsWithPhone.size() > 0)
            return true;
        else
            return false;

    }

    /**
     * Keeps the resolved locations whose phone is non-null and at least one character long, in
     * getLocations order.
     */
    public List<StnLocation> getLocationsWithPhone(Context context){
        List<StnLocation> locations = getLocations(context);
        List<StnLocation> locationsWithPhone = new ArrayList<StnLocation>();
        for (StnLocation loc: locations){
            if(loc.getPhone() != null && loc.getPhone().length() > 0)
                locationsWithPhone.add(loc);
        }

        return locationsWithPhone;
    }

    /**
     * Result order follows the manager map's iteration, not the order of locationNames. A null or
     * empty name list returns an empty list without touching the manager. A name with no matching
     * location is skipped, and a name listed twice still yields that location once, because each
     * map value is tested once.
     */
    public List<StnLocation> getLocations(Context context){
        List<StnLocation> stnLocations;
        if(locationNames == null || locationNames.size() == 0){
            stnLocations = new ArrayList<StnLocation>();
        }
        else {
            Collection<StnLocation> locations = NotificationsManager.getInstance(context).getLocations().values();
            stnLocations = new ArrayList<StnLocation>();

            for (StnLocation loc: locations){
                if (locationNames.contains(loc.getName()))
                    stnLocations.add(loc);
            }
        }
        return stnLocations;
    }

    /**
     * The prefix is empty for the first name and ", " after it, so locations A and B give "A, B"
     * and no locations give "".
     */
    public String getLocationsListString(Context context){
        List<StnLocation> stnLocations = getLocations(context);
        String locationString = "";
        String prefix = "";
        for (StnLocation loc : stnLocations){
            locationString += prefix + loc.getName();
            prefix = ", ";
        }

        return locationString;
    }

    /**
     * Only the first entry of locationNames is looked up; returns null when the list is null or
     * empty or when no stored location has exactly that name.
     */
    public StnLocation getLocation(Context context){
        StnLocation stnLocation = null;
        if(locationNames == null || locationNames.size() == 0){
            return null;
        }
        else {
            Collection<StnLocation> locations = NotificationsManager.getInstance(context).getLocations().values();

            String locName = locationNames.get(0);
            for (StnLocation loc: locations){
                if (loc.getName().equals(locName)) {
                    stnLocation = loc;
                    break;
                }
            }
        }
        return stnLocation;
    }

    /**
     * The first resolved location whose uuid has a stored image in BitmapManager delivers it
     * through its own getImageWithCompletion. If none has one, the default_loc drawable is decoded
     * and the handler is called at once on the calling thread.
     */
    public void getFirstLocationImage(Context context, ImageCompletionHandler completionHandler){
        List<StnLocation> stnLocations = this.getLocations(context);
        for (StnLocation loc: stnLocations){
            if(BitmapManager.hasImage(loc.getUuid(), context)){
                loc.getImageWithCompletion(context, completionHandler);
                return;
            }
        }

        Bitmap resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_loc);

        completionHandler.handle(resultImage);
    }


    /**
     * Same selection as the handler variant, but returns the bitmap directly.
     */
    public Bitmap getFirstLocationImage(Context context){
        List<StnLocation> stnLocations = this.getLocations(context);
        for (StnLocation loc: stnLocations){
            if(BitmapManager.hasImage(loc.getUuid(), context)){
                return loc.getImage(context);
            }
        }

        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_loc);
    }

    /**
     * Measures from the issue time to the current time with a minimum resolution of 0; issueDate
     * must be non-null here.
     */
    public String getFormattedTimeAgoString(){
        String formattedTimeAgo = (String) DateUtils.getRelativeTimeSpanString(getIssueDate().getTime(), new Date().getTime(), 0);

        return formattedTimeAgo;
    }

    /**
     * A null issueDate counts as not older. Example: an alert issued 25 hours ago has a time below
     * now minus 86,400,000 ms, so the result is true.
     */
    public boolean isOlderThan24Hours(){
        boolean olderThan24Hours = false;
        if(this.issueDate != null){
            long millis24Hours = 1000 * 60 * 60 * 24;
            olderThan24Hours = issueDate.getTime() < new Date().getTime() - millis24Hours;
        }
        return olderThan24Hours;
    }

    /**
     * The type comes from the subscriptions of the first location in the manager's map, keyed by
     * this alert's code, not from the alert's own locations. Returns null when the map is empty,
     * when that location has no subscriptions, or when the code is absent.
     */
    public AlertType getAlertType(Context context){
        Collection<StnLocation> locations = NotificationsManager.getInstance(context).getLocations().values();
        StnLocation stnLocation = locations.size() > 0 ? (StnLocation)(locations.toArray())[0] : null;
        return (stnLocation != null && stnLocation.getSubscriptions() != null) ? stnLocation.getSubscriptions().get(code) : null;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Produces one of three shapes. Branded gives HTML with a coloured title, a grey relative time
     * and the formatted date after the "at" text. Otherwise a nonzero bti adds the BTI text and
     * value to plain text, and a zero bti leaves them off. issueDate must be non-null.
     */
    public String getMessageText(Context context, boolean branded) {
        String messageText;

        // The pattern gives month/day/year, a 12-hour clock, an AM/PM marker and the zone
        // abbreviation in US locale, formatted in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a zzz", Locale.US);
        TimeZone tz = Calendar.getInstance().getTimeZone();
        dateFormat.setTimeZone(tz);
        String dateString = dateFormat.format(getIssueDate());


        AlertType alertType = getAlertType(context);
        String alertTitle = "";
        if(alertType != null && alertType.getAlertTitle(context) != null)
            alertTitle = alertType.getAlertTitle(context);

        String locations;
        // More than one resolved location selects the plural wording; zero or one selects the
        // singular.
        if (getLocations(context).size() > 1)
            locations = StringManager.getInstance(context).multipleLocationText;
        else
            locations = StringManager.getInstance(context).singleLocationText;
        // Relative times are used only when the device language is English. Otherwise the plain
        // variants show the formatted date instead, and the branded variant leaves the grey span
        // empty.
        boolean deviceLocaleIsEnglish = Locale.getDefault().getLanguage().equals("en");

        if(branded){

            messageText = StringManager.getInstance(context).alertDetailsAText + "<b><font color=#4ABEE6>" + alertTitle + "</font></b> " + StringManager.getInstance(context).wasIssuedForText + locations + " <b><font color=#828282>" + (getFormattedTimeAgoString() != null && deviceLocaleIsEnglish ? getFormattedTimeAgoString() : "") + "</font></b>  " + StringManager.getInstance(context).atTextAlertDetails + (dateString != null ? dateString : "");

        }else if(this.bti != 0){
            messageText = StringManager.getInstance(context).alertDetailsAText + alertTitle + " " + StringManager.getInstance(context).wasIssuedForText + locations + " " + (deviceLocaleIsEnglish ? getFormattedTimeAgoString() : dateString) +
                    StringManager.getInstance(context).alertShareWithBTIText + getBti();
        }else{
            messageText = StringManager.getInstance(context).alertDetailsAText + alertTitle + " " + StringManager.getInstance(context).wasIssuedForText + locations + " " + (deviceLocaleIsEnglish ? getFormattedTimeAgoString() : dateString);
        }

        return messageText;
    }
}
