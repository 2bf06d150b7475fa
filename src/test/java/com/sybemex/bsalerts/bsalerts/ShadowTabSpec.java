package com.sybemex.bsalerts.bsalerts;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's fake TabHost.TabSpec, so the real one is used.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec
{
}
