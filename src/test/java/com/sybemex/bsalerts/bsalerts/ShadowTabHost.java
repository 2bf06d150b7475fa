package com.sybemex.bsalerts.bsalerts;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's fake TabHost, so the real one puts the tabs into its TabWidget.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup
{
}
