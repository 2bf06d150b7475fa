/*
 * Holds one alert type: its identifiers, category, texts and flags; the preferences list changes
 * the subscribed flag when a row is toggled. Title and description prefer a text that
 * StringManager finds for the uuid and fall back to the stored field.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;

import java.io.Serializable;

public class AlertType implements Serializable
{
    private String uuid;
    private String code;
    private String description;
    private String alertTitle;
    private String category;
    private boolean immutable;
    private boolean subscribed;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * A lookup miss (null) returns the stored alertTitle, which may itself be null.
     */
    public String getAlertTitle(Context context) {
        String dynamicTitle = StringManager.getInstance(context).getTitleForAlertTypeId(uuid);
        return dynamicTitle == null ? alertTitle : dynamicTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    /**
     * The key under which the preferences screen groups this type.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Falls back the same way as the title.
     */
    public String getDescription(Context context) {
        String dynamicDescription = StringManager.getInstance(context).getDescriptionForAlertTypeId(uuid);
        return dynamicDescription == null ? description : dynamicDescription;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
