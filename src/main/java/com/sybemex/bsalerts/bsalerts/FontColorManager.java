/*
 * Holds one shared set of style values that screens read when styling their views. These are plain
 * public fields with default colours, typefaces and sizes, plus two RelativeLayout parameter sets
 * for a header row, which the constructor builds. The fields are public and the instance is
 * shared, so a change to any field is seen by every later caller of getInstance.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Singleton with the colours, typefaces, text sizes and header layout parameters of the alert
 * screens. Sizes are in scaled pixels.
 */
public class FontColorManager
{
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    static FontColorManager instance = null;

    public int toolbarTextColor = Color.WHITE;
    public Typeface toolbarTextTypeface = Typeface.DEFAULT_BOLD;
    public float toolbarTextSize = 20;

    public int containerTabFontColor = Color.rgb(0x75, 0x75, 0x75);
    public int containerTabSelectedFontColor = Color.rgb(0x1E, 0x88, 0xE5);
    public float containerTabFontSize = 14;

    public int settingsWelcomeTextViewColor = Color.rgb(0x21, 0x21, 0x21);
    public Typeface settingsWelcomeTextViewFont = Typeface.DEFAULT;
    public int settingsEnableAlertsTextViewColor = Color.rgb(0x21, 0x21, 0x21);
    public Typeface settingsEnableAlertsTextViewFont = Typeface.DEFAULT_BOLD;

    public int locationTextViewColor = Color.rgb(0x42, 0x42, 0x42);
    public Typeface locationTextViewFont = Typeface.DEFAULT_BOLD;
    public float locationTextViewFontSize = 14;
    /**
     * A view given these parameters keeps this very object, so views that share it also share any
     * later change to it.
     */
    public RelativeLayout.LayoutParams locationTextViewParams;
    public int alertsTextViewColor = Color.rgb(0x42, 0x42, 0x42);
    public Typeface alertsTextViewFont = Typeface.DEFAULT_BOLD;
    public float alertsTextViewFontSize = 14;
    public RelativeLayout.LayoutParams alertTextViewParams;

    public int searchViewHintColor = Color.rgb(0x75, 0x75, 0x75);
    public Typeface searchViewFont = Typeface.DEFAULT;
    public float searchViewHintTextSize = 16;
    public float searchViewFontSize = 16;

    public int defaultLocationsNameTextViewColor = Color.rgb(0x21, 0x21, 0x21);
    public Typeface defaultLocationsNameTextViewFont = Typeface.DEFAULT;
    public float defaultLocationsNameTextViewTextSize = 16;
    public int defaultLocationsDividerColor = Color.rgb(0xE0, 0xE0, 0xE0);

    public int alertPreferencesHeaderTextViewColor = Color.rgb(0x21, 0x21, 0x21);
    public Typeface alertPreferencesHeaderTextViewFont = Typeface.DEFAULT_BOLD;
    public int alertPreferencesInformationTextViewColor = Color.rgb(0x61, 0x61, 0x61);
    public Typeface alertPreferencesInformationTextViewFont = Typeface.DEFAULT;
    public int alertTypeCategoryTextViewColor = Color.WHITE;
    public Typeface alertTypeCategoryTextViewFont = Typeface.DEFAULT_BOLD;
    public int alertTypeCategoryTextViewBackgroundColor = Color.rgb(0x15, 0x65, 0xC0);
    public int alertTypeTextViewColorIsSubscribed = Color.rgb(0x21, 0x21, 0x21);
    public int alertTypeTextViewColorIsNotSubscribed = Color.rgb(0x9E, 0x9E, 0x9E);
    public Typeface alertTypeTextViewFont = Typeface.DEFAULT_BOLD;
    public float alertTypeTextViewFontSize = 16;
    public int alertTypeDescriptionTextViewColor = Color.rgb(0x61, 0x61, 0x61);
    public Typeface alertTypeDescriptionTextViewFont = Typeface.DEFAULT;

    public int preferencesCustomDisableAlertsBackgroundColor = Color.rgb(0xEE, 0xEE, 0xEE);
    public int preferencesCustomDisableAlertsTextViewColor = Color.rgb(0x21, 0x21, 0x21);
    public Typeface preferencesCustomDisableAlertsTextViewFont = Typeface.DEFAULT_BOLD;

    public int emptyStateTextViewColor = Color.rgb(0x61, 0x61, 0x61);
    public Typeface emptyStateTextViewFont = Typeface.DEFAULT;

    /**
     * The first call creates the instance, and later calls return that same instance.
     */
    public static FontColorManager getInstance(Context c)
    {
        if (instance == null)
            instance = new FontColorManager();
        return instance;
    }

    /**
     * Public, so callers can also build separate instances that start with the same defaults.
     */
    public FontColorManager()
    {
        // The header shows "Location" on the left and "Alerts" on the right.
        locationTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_LEFT pins the label to the left edge, and CENTER_VERTICAL centres it in the
        // header's height. The alerts parameters below do the same on the right.
        locationTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        locationTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        alertTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alertTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        alertTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }
}
