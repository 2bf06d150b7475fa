package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An alert location. The uuid is the one the alerts service gave it, and is null while the
 * location is not registered there (a disabled location keeps its place in the list without one).
 * Subscriptions are its alert types keyed by code.
 */
public class StnLocation implements Serializable
{
    private String name;
    private String uuid;
    private double lat;
    private double lng;
    private String phone;
    private boolean enabled;
    private boolean checked;
    private HashMap<String, AlertType> subscriptions;

    public StnLocation(String name)
    {
        this.name = name;
    }

    /**
     * True when one of the stored locations has been chosen as the active one.
     */
    public static boolean hasChosenHome(Context context)
    {
        for (StnLocation location : NotificationsManager.getInstance(context).getLocations().values())
            if (location.isChecked())
                return true;
        return false;
    }

    public Bitmap getImage(Context context)
    {
        return BitmapManager.loadImage(uuid, context);
    }

    public void getImageWithCompletion(Context context, ImageCompletionHandler completionHandler)
    {
        BitmapManager.loadImage(uuid, context, completionHandler);
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public HashMap<String, AlertType> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(HashMap<String, AlertType> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
