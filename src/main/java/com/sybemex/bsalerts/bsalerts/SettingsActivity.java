package com.sybemex.bsalerts.bsalerts;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts SettingsFragment on its own, as opened from the alerts container's settings menu.
 */
public class SettingsActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_container);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.alerts_container_fragment, new SettingsFragment()).commit();
        }
    }
}
