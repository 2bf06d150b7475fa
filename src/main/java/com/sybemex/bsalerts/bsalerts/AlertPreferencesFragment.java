/*
 * Shows the alert types of the active location, grouped by category, in an AlertPreferencesAdapter
 * list, and shows the description of the last toggled or clicked type in a text view.
 * loadAlertTypes rebuilds the category list and map from NotificationsManager's active location on
 * each call and hands them to the adapter. The adapter is created once and rebound to each new
 * list view. onResume reloads, syncs the views with the login state and, until one fetch succeeds,
 * asks the server for subscriptions, reloading again on success. When the register toggle is
 * enabled, a switch at the top logs the user in or out, with a progress dialog shown during the
 * call.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertPreferencesFragment extends Fragment implements AlertPreferencesAdapter.AlertPreferencesAdapterItemClickListener {
    private TextView descriptionTextView;
    private TextView preferencesHeaderTextView;
    private TextView preferencesInformationTextView;
    private TextView toggleAlertsTextView;
    private TextView enableAlertsTextView;
    private SwitchCompat alertSwitch;
    private AlertType selectedAlertType;
    private ArrayList<String> categories;
    private HashMap<String, ArrayList<AlertType>> alertTypesByCategory;
    /**
     * Kept across view recreation; setUpAdapter creates it only once.
     */
    private AlertPreferencesAdapter adapter;
    private TextView loggedOutMessage;
    private LinearLayout preferencesHeader;
    private ListView listView;
    /**
     * Not null only while a dialog is open; dismissProgressDialog clears it.
     */
    ProgressDialog progressDialog;
    /**
     * Set only by a successful fetch, so a failed fetch is tried again on the next resume.
     */
    boolean subscriptionsLoaded = false;

    /**
     * A dialog still showing from an earlier call is closed first.
     */
    private void showProgressDialog() {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Loading");
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is open.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Layout chosen by a global setting; both layouts must provide every id looked up below.
        if (UniversalSettings.defaultLocationsLayout) {
            v = inflater.inflate(R.layout.fragment_force_phone_alert_preferences, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_alert_preferences, container, false);
        }

        enableAlertsTextView = (TextView) v.findViewById(R.id.enable_alerts_text_view);
        descriptionTextView = (TextView) v.findViewById(R.id.description_text_view);
        loggedOutMessage = (TextView) v.findViewById(R.id.logged_out_message);
        loggedOutMessage.setTextColor(FontColorManager.getInstance(getActivity()).emptyStateTextViewColor);
        loggedOutMessage.setTypeface(FontColorManager.getInstance(getActivity()).emptyStateTextViewFont);
        preferencesHeader = (LinearLayout) v.findViewById(R.id.preferences_header);

        // In this mode the plain header stays hidden and the toggle layout takes its place;
        // refreshLoginState does not show the header again while the setting is on.
        if (UniversalSettings.addRegisterToggleToPreferences) {
            preferencesHeader.setVisibility(View.GONE);
            LinearLayout toggleRegistrationLayout = (LinearLayout) v.findViewById(R.id.toggle_registration_layout);
            toggleRegistrationLayout.setBackgroundColor(FontColorManager.getInstance(getActivity()).preferencesCustomDisableAlertsBackgroundColor);
            toggleRegistrationLayout.setVisibility(View.VISIBLE);
            toggleAlertsTextView = (TextView) v.findViewById(R.id.toggle_alerts_text_view);
            toggleAlertsTextView.setTextColor(FontColorManager.getInstance(getActivity()).preferencesCustomDisableAlertsTextViewColor);
            toggleAlertsTextView.setTypeface(FontColorManager.getInstance(getActivity()).preferencesCustomDisableAlertsTextViewFont);
            alertSwitch = (SwitchCompat) v.findViewById(R.id.alert_switch);
            // Set before the listener, so a new view that shows the current state sends nothing.
            alertSwitch.setChecked(NotificationsManager.getInstance(getActivity()).isLoggedIn());
            alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A failed login sets the switch back to false, which runs this listener again
                    // with false and so starts a logout.
                    if (isChecked) {
                        showProgressDialog();
                        NotificationsManager.getInstance(getActivity()).login(new NotificationsManager.NetworkCallbackHandler() {
                            @Override
                            public void resultMessage(NotificationsManager.ServerCallResult result, String message) {
                                dismissProgressDialog();
                                if (result != NotificationsManager.ServerCallResult.kSuccess) {
                                    alertSwitch.setChecked(false);
                                    NotificationsManager.getInstance(getActivity()).manageNetworkError(result, StringManager.getInstance(getActivity()).errorMessageLogin, null);
                                }
                            }
                        }, null);
                    } else {
                        showProgressDialog();
                        NotificationsManager.getInstance(getActivity()).logout(new NotificationsManager.NetworkCallbackHandler() {
                            @Override
                            public void resultMessage(NotificationsManager.ServerCallResult result, String message) {
                                dismissProgressDialog();
                                if (result != NotificationsManager.ServerCallResult.kSuccess) {
                                    NotificationsManager.getInstance(getActivity()).manageNetworkError(result, StringManager.getInstance(getActivity()).errorMessageLogout, null);
                                }
                            }
                        },null);
                    }
                    // This runs immediately, not inside the callbacks: login and logout have
                    // already set the login state, so it matches the switch and setChecked
                    // changes nothing.
                    refreshLoginState();
                }
            });
        }

        // Runs before listView is looked up. On first creation listView is still null and no
        // adapter exists, so only the data is built. On a recreated view the kept adapter just
        // receives the new data.
        loadAlertTypes();
        preferencesHeaderTextView = (TextView) v.findViewById(R.id.preferences_header_text_view);
        preferencesHeaderTextView.setTextColor(FontColorManager.getInstance(getActivity()).alertPreferencesHeaderTextViewColor);
        preferencesHeaderTextView.setTypeface(FontColorManager.getInstance(getActivity()).alertPreferencesHeaderTextViewFont);
        preferencesInformationTextView = (TextView) v.findViewById(R.id.preferences_information_text_view);
        preferencesInformationTextView.setTextColor(FontColorManager.getInstance(getActivity()).alertPreferencesInformationTextViewColor);
        preferencesInformationTextView.setTypeface(FontColorManager.getInstance(getActivity()).alertPreferencesInformationTextViewFont);
        // Must be found before setUpAdapter, which binds the adapter to it.
        listView = (ListView) v.findViewById(R.id.listview);
        setUpAdapter();
        return v;
    }

    private void setUpAdapter() {
        if (adapter == null) {
            // Arrows are shown (false), and the data is what loadAlertTypes has just built.
            adapter = new AlertPreferencesAdapter(getActivity(), categories, alertTypesByCategory, listView, false);
            adapter.setItemClickListener(this);
            adapter.setChangeListener(new AlertPreferencesAdapter.AlertPreferencesAdapterChangeListener() {
                @Override
                public void changeMadeForAlertType(AlertType alertType, boolean subscribed) {
                    // Forces the list to lay out and redraw after a toggle.
                    listView.requestLayout();
                    listView.invalidate();
                    listView.invalidateViews();
                    listView.refreshDrawableState();
                }
            });
        }
        // Runs on every call, so the list of a recreated view gets both the adapter and its click
        // listener.
        this.adapter.setListView(listView);
        listView.setAdapter(this.adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Picks up any change to the active location made while paused, then syncs the views with
        // the login state.
        loadAlertTypes();
        refreshLoginState();
        if (!subscriptionsLoaded) {
            // On success the list is rebuilt from the active location.
            NotificationsManager.getInstance(getActivity()).getSubscriptions(new NotificationsManager.GetAlertTypeCallbackHandler() {
                @Override
                public void resultMessage(NotificationsManager.ServerCallResult result, String message, HashMap<String, AlertType> alertTypes) {
                    if (result == NotificationsManager.ServerCallResult.kSuccess) {
                        subscriptionsLoaded = true;
                        NotificationsManager.getInstance(getActivity()).setActivateLocation(NotificationsManager.getInstance(getActivity()).getActivateLocation());
                        loadAlertTypes();
                    } else {
                        NotificationsManager.getInstance(getActivity()).manageNetworkError(result, StringManager.getInstance(getActivity()).errorMessageSubscriptions, null);
                    }
                }
            }, null);
        }
    }
    
    /**
     * Builds new collections on each call. Categories are kept in the order they are first met
     * while iterating the active location's subscriptions, and each maps to its types in that
     * order. Types X (W), Y (R) and Z (W) give categories [W, R] with W -> [X, Z] and R -> [Y]. No
     * active location, no uuid or no subscriptions leaves both empty, so the list shows no rows.
     */
    final void loadAlertTypes() {
        categories = new ArrayList<>();
        alertTypesByCategory = new HashMap<>();

        StnLocation activateLocation = NotificationsManager.getInstance(getActivity()).getActivateLocation();

        if (activateLocation != null) {
            if (activateLocation.getUuid() != null) {
                if (activateLocation.getSubscriptions() != null) {
                    if (activateLocation.getSubscriptions().values().size() > 0) {
                        for (AlertType alertType : activateLocation.getSubscriptions().values()) {

                            if (!categories.contains(alertType.getCategory())) {
                                categories.add(alertType.getCategory());
                            }

                            ArrayList<AlertType> alertTypes = alertTypesByCategory.get(alertType.getCategory());

                            if (alertTypes == null) {
                                // Creates the category's list on first use and keeps the reference
                                // for the add below.
                                alertTypesByCategory.put(alertType.getCategory(), alertTypes = new ArrayList<>());
                            }

                            alertTypes.add(alertType);
                        }
                    }
                }
            }
        }

        // Creates the adapter when a list exists but no adapter does; otherwise passes the new
        // collections to the existing adapter and redraws.
        if (listView != null && adapter == null) {
            setUpAdapter();
        }
        else if (adapter != null) {
            adapter.setCategories(categories);
            adapter.setAlertTypes(alertTypesByCategory);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs onCreateView to have run, since listView, its adapter and loggedOutMessage are
     * dereferenced.
     */
    final void refreshLoginState()
    {
        ((AlertPreferencesAdapter) listView.getAdapter()).notifyDataSetChanged();

        if (NotificationsManager.getInstance(getActivity()).isLoggedIn())
        {
            if (!UniversalSettings.addRegisterToggleToPreferences) {
                preferencesHeader.setVisibility(View.VISIBLE);
            }
            if (toggleAlertsTextView != null) {
                toggleAlertsTextView.setText(StringManager.getInstance(getActivity()).disableAlertsToggleText);
            }
            listView.setVisibility(View.VISIBLE);
            loggedOutMessage.setVisibility(View.GONE);
            if (alertSwitch != null) {
                // If the switch differs from the login state, this call runs the switch listener,
                // which calls login.
                alertSwitch.setChecked(true);
            }
        }
        else
        {
            if (toggleAlertsTextView != null) {
                toggleAlertsTextView.setText(StringManager.getInstance(getActivity()).enableAlertsToggleText);
            }
            preferencesHeader.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loggedOutMessage.setVisibility(View.VISIBLE);
            if (alertSwitch != null) {
                // If the switch was on, this call runs the switch listener, which calls logout.
                alertSwitch.setChecked(false);
            }
        }
    }

    /**
     * A null type clears the description text.
     */
    public void setSelectedAlertType(AlertType selectedAlertType) {
        this.selectedAlertType = selectedAlertType;
        descriptionTextView.setText(selectedAlertType == null ? "" : selectedAlertType.getDescription(getContext()));
    }

    /**
     * Called by the adapter on row clicks and toggles.
     */
    @Override
    public void itemClicked(AlertType alertType) {
        setSelectedAlertType(alertType);
    }
}
