/*
 * Hosts either the alerts container or, when the user is not logged in, the settings fragment,
 * which calls back after login to swap the container in. Both fragments go into the view with id
 * alerts_container_fragment; the first is added and later ones replace it. The activity also sets
 * orientation and the toolbar from resources and global settings, and offers a settings menu once
 * logged in. It routes activity results: request 282 may prompt for alert registration after a
 * location is added, and other results go to the container's locations fragment.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AlertsContainerActivity extends ActionBarActivity
{
    /**
     * Set by showContainerFragment, or looked up in onResume after the activity is restored from
     * saved state.
     */
    private AlertsContainerFragment containerFragment = null;
    /**
     * True once the container is shown; it gates the settings menu.
     */
    private boolean loggedIn = false;
    /**
     * Decides between adding the first fragment and replacing the one already there.
     */
    private boolean fragmentAttached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_container);

        // Created here so that stored alerts are loaded when the activity starts.
        AlertStorageManager.getInstance(this);

        if (NotificationsManager.getInstance(this).isLoggedIn()) {
            showContainerFragment(savedInstanceState);
        } else {
            // The whole content is replaced by a bare frame carrying the container id, so the
            // settings fragment can be placed in it.
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setId(R.id.alerts_container_fragment);
            setContentView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // With saved state, the fragment manager restores the earlier fragment, so none is
            // added here.
            if (savedInstanceState == null) {
                SettingsFragment settingsFragment = new SettingsFragment();
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                if (!fragmentAttached) {
                    fragmentAttached = true;
                    transaction.add(R.id.alerts_container_fragment, settingsFragment).commit();
                } else {
                    transaction.replace(R.id.alerts_container_fragment, settingsFragment).commit();
                }

                // After login the container is created fresh (null state); because a fragment is
                // already attached, it replaces the settings fragment and the menu is rebuilt.
                settingsFragment.setOnLoggedInHandler(new CompletionHandler()
                {
                    @Override
                    public void handle() {
                        showContainerFragment(null);
                    }
                });
            }
        }

        // The portrait lock comes from a resource flag, so it can differ by device configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (UniversalSettings.centerToolbarTitleText) {
            // Replaces the standard title with a centered custom view that shows the activity
            // title in the configured font, color and size.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.center_toolbar);
            TextView toolbarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getTitle());
            toolbarTitle.setTypeface(FontColorManager.getInstance(this).toolbarTextTypeface);
            toolbarTitle.setTextColor(FontColorManager.getInstance(this).toolbarTextColor);
            toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontColorManager.getInstance(this).toolbarTextSize);
            toolbarTitle.invalidate();
        }

        if (UniversalSettings.backButtonAlertsContainer) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // No menu before login, or when the preferences screen has its own register toggle.
        if (loggedIn && !UniversalSettings.addRegisterToggleToPreferences) {
            menuInflater.inflate(R.menu.alerts_container_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("fromAlertsContainerActivity", true);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {

            // Up navigation acts as back; the call then still reaches super.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        switch(requestCode) {
            case 282:
                //If we added a new location.
                if (resultCode == RESULT_OK) {

                    // data is read only when the result is RESULT_OK.
                    if (data.getBooleanExtra("ADDED_NEW_LOC", false)) {

                        new AlertDialog.Builder(this).setMessage(StringManager.getInstance(this).addLocationPopupMessage)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Yes opens the registration screen only when the
                                        // subscription screen is enabled, passing whether a home
                                        // location was chosen.
                                        if (UniversalSettings.alertSubscriptionScreen) {
                                            final Intent intent = new Intent(Constants.ALERTS_ACTION);
                                            intent.putExtra("fromSpecialIntent", true);
                                            intent.putExtra(Constants.SUBTYPE, Constants.REGISTER_POINT_ACTION);
                                            intent.putExtra(Constants.HOME, StnLocation.hasChosenHome(AlertsContainerActivity.this));
                                            startActivity(intent);
                                        }
                                    }}).show();
                    }
                }
                break;

            default:

                // Other results are forwarded only while the container's locations tab is showing:
                // index 1, or 0 without the inbox.
                if (containerFragment != null && containerFragment.getCurrentTabIndex() == (containerFragment.inboxRemoved ? 0 : 1)) {
                    AlertDefaultLocationsFragment fragment = containerFragment.getLocationFragment();
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationsManager.getInstance(this).ping();

        // After restoration showContainerFragment creates nothing, so the restored container is
        // found by its view id.
        if (containerFragment == null && loggedIn) {
            containerFragment = (AlertsContainerFragment) getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment);
        }
    }

    private void showContainerFragment(Bundle savedInstanceState) {
        loggedIn = true;

        // Only a fresh start creates the fragment; with restored state, the fragment manager
        // brings back the earlier one.
        if (savedInstanceState == null) {
            AlertsContainerFragment alertsContainerFragment = new AlertsContainerFragment();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            if (!fragmentAttached) {
                fragmentAttached = true;
                transaction.add(R.id.alerts_container_fragment, alertsContainerFragment).commit();
            } else {
                transaction.replace(R.id.alerts_container_fragment, alertsContainerFragment).commit();
                // Rebuilds the menu now that loggedIn is true.
                invalidateOptionsMenu();
            }

            containerFragment = alertsContainerFragment;

            // An intent extra asks the new container to remove its inbox, which shifts the
            // locations tab to index 0.
            if (getIntent().getBooleanExtra("removeInbox", false)) {
                containerFragment.removeInbox();
            }
        }
    }
}
