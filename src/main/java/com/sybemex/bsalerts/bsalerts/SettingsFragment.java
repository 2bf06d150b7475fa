/*
 * Shows the alerts on/off switch and, when it is turned on, drives NotificationsManager through a
 * sign-up chain: provisionAccessKeys, then register, activate, initMobileLocation and
 * addAllDefaultLocations, each starting the next from its success handler. Any failure along the
 * chain, or in deactivate, ends in handleFailure, which closes the progress dialog and resets the
 * switch to the real login state. After full success the caller's handler runs, which for the
 * switch is navigateIfLoggedIn. onResume also runs it, so a logged-in user is sent on to the
 * alerts container or to onLoggedInHandler.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class SettingsFragment extends Fragment
{
    /**
     * The current progress dialog, or null once it has been dismissed.
     */
    ProgressDialog progressDialog;
    private Switch enableAlertsSwitch;
    private TextView enableAlertsTextView;
    private TextView welcomeTextView;
    /**
     * When set, this runs after login in place of the default navigation to
     * AlertsContainerActivity.
     */
    private CompletionHandler onLoggedInHandler;

    private void showProgressDialog()
    {
        // Shown at the start of enabling or disabling; dismissProgressDialog closes it at the end
        // of either path.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Loading");
        progressDialog.show();
    }

    private void activate(final CompletionHandler handler)
    {
        // Third step of the enable chain; success moves on to creating the mobile location.
        NotificationsManager.getInstance(getActivity()).activate(new CompletionHandler()
        {
            @Override
            public void handle()
            {
                initMobileLocation(handler);
            }
        }, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                handleFailure();
            }
        });
    }

    private void register(final CompletionHandler handler)
    {
        // Runs after the access keys are provisioned; success continues with activate, passing the
        // final handler down.
        NotificationsManager.getInstance(getActivity()).register(new CompletionHandler()
        {
            @Override
            public void handle()
            {
                activate(handler);
            }
        }, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                handleFailure();
            }
        });
    }

    private void dismissProgressDialog()
    {
        // Tolerates a missing dialog, and the field is cleared so that a second call does nothing.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void provisionAccessKeys(final CompletionHandler handler)
    {
        // First step of the enable chain.
        NotificationsManager.getInstance(getActivity()).provisionAccessKeys(new CompletionHandler()
        {
            @Override
            public void handle()
            {
                register(handler);
            }
        }, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                handleFailure();
            }
        });
    }

    private void deactivate(CompletionHandler handler)
    {
        // The caller's handler runs directly on success; failure resets the switch through
        // handleFailure.
        NotificationsManager.getInstance(getActivity()).deactivate(handler, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                handleFailure();
            }
        });
    }

    // Registers the device's mobile location, starting at 0,0
    private void initMobileLocation(final CompletionHandler handler)
    {
        StnLocation location = new StnLocation(NotificationsManager.kMobileLocationName);
        location.setLat(0.0);
        location.setLng(0.0);
        NotificationsManager.getInstance(getActivity()).initLocation(location, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                addAllDefaultLocations(handler);
            }
        }, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                handleFailure();
            }
        });
    }

    private void addAllDefaultLocations(final CompletionHandler handler)
    {
        // Last step: the dialog is dismissed first, then the handler passed in at the start of the
        // chain runs.
        NotificationsManager.getInstance(getActivity()).addAllDefaultLocation(new CompletionHandler()
        {
            @Override
            public void handle()
            {
                dismissProgressDialog();
                handler.handle();
            }
        }, new CompletionHandler()
        {
            @Override
            public void handle()
            {
                handleFailure();
            }
        });
    }

    /**
     * Shared by every failure path. refreshToggleState sets the switch from isLoggedIn, so after a
     * failed enable the switch goes back to match the login state.
     */
    private void handleFailure()
    {
        dismissProgressDialog();
        refreshToggleState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating through a clone of the inflater that carries the AppCompat light theme styles
        // these views with that theme, whatever theme the activity uses.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        LayoutInflater localInflater = inflater.cloneInContext(ctw);

        View v = localInflater.inflate(R.layout.fragment_settings, container, false);


        TextView welcomeMessage = (TextView)v.findViewById(R.id.alerts_welcome_text_view);
        welcomeMessage.setText(StringManager.getInstance(getActivity()).alertWelcomeTextSettings);

        enableAlertsTextView = (TextView)v.findViewById(R.id.enable_alerts_text_view);
        enableAlertsTextView.setTextColor(FontColorManager.getInstance(getActivity()).settingsEnableAlertsTextViewColor);
        enableAlertsTextView.setTypeface(FontColorManager.getInstance(getActivity()).settingsEnableAlertsTextViewFont);

        welcomeTextView = (TextView)v.findViewById(R.id.alerts_welcome_text_view);
        welcomeTextView.setTextColor(FontColorManager.getInstance(getActivity()).settingsWelcomeTextViewColor);
        welcomeTextView.setTypeface(FontColorManager.getInstance(getActivity()).settingsWelcomeTextViewFont);

        // set built-in credentials if no app key is set
        NotificationsManager manager = NotificationsManager.getInstance(getActivity());
        
        // Built-in credentials are written only when the manager has no app key yet. Models whose
        // name contains google_sdk or Emulator get a fixed device token, and other devices get a
        // GCM project number.
        if (manager.getAppKey() == null)
        {
            manager.setAppKey("YOUR_APP_KEY");
            manager.setSharedSecret("YOUR_SHARED_SECRET");
            if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator"))
                manager.setDeviceToken("FAKE-GCM-TOKEN");
            else
                manager.setGcmProjectNumber("YOUR_GCM_PROJECT_NUMBER");
        }

        enableAlertsSwitch = (Switch)v.findViewById(R.id.enable_alerts_check_box);
        enableAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The switch position is compared with the current login state. When the two
                // already agree, as after refreshToggleState sets the switch, neither branch runs
                // and no request starts.
                boolean loggedIn = NotificationsManager.getInstance(getActivity()).isLoggedIn();

                // Switched on while logged out: the enable chain starts, and on completion
                // navigateIfLoggedIn decides where to go.
                if (isChecked && !loggedIn)
                {
                    showProgressDialog();
                    provisionAccessKeys(new CompletionHandler()
                    {
                        @Override
                        public void handle()
                        {
                            navigateIfLoggedIn();
                        }
                    });
                }
                else if (!isChecked && loggedIn)
                {
                    showProgressDialog();
                    // Switched off while logged in: deactivate runs, then the dialog closes and
                    // the switch is synced.
                    deactivate(new CompletionHandler()
                    {
                        @Override
                        public void handle()
                        {
                            dismissProgressDialog();
                            refreshToggleState();
                        }
                    });
                }
            }
        });

        // For any non-English default language, the label shrinks to 16 sp and, on Ice Cream
        // Sandwich and later, the switch's on and off labels are emptied.
        if (!Locale.getDefault().getLanguage().equals("en"))
        {
            enableAlertsTextView.setTextSize(16);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                enableAlertsSwitch.setTextOff("");
                enableAlertsSwitch.setTextOn("");
            }
        }

        return v;
    }

    final void navigateIfLoggedIn()
    {
        // Does nothing unless the user is logged in and the activity was not opened from the
        // container's settings item, which sets fromAlertsContainerActivity, so settings reached
        // from the container stays open.
        if (NotificationsManager.getInstance(getActivity()).isLoggedIn() &&
            !getActivity().getIntent().hasExtra("fromAlertsContainerActivity"))
        {
            if (onLoggedInHandler == null)
            {
                Intent i = new Intent(getActivity(), AlertsContainerActivity.class);
                // removeInbox is forwarded to the container only when the incoming intent has it
                // set to true.
                if (getActivity().getIntent().getBooleanExtra("removeInbox", false))
                    i.putExtra("removeInbox", true);
                startActivity(i);
                // The settings activity is finished so that Back from the container does not
                // return to it.
                getActivity().finish();
            }
            else
                onLoggedInHandler.handle();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The switch state is synced before navigation; a user who is already logged in leaves
        // this screen at once unless the activity came from the container.
        refreshToggleState();
        navigateIfLoggedIn();
    }

    final void refreshToggleState()
    {
        enableAlertsTextView.setText(StringManager.getInstance(getActivity()).enableSafetyNetAlertsToggleText);
        // setChecked may fire the change listener, which then sees isChecked equal to the login
        // state and does nothing.
        enableAlertsSwitch.setChecked(NotificationsManager.getInstance(getActivity()).isLoggedIn());
    }

    public void setOnLoggedInHandler(CompletionHandler handler)
    {
        onLoggedInHandler = handler;
    }
}
