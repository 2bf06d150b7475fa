/*
 * Shows stored alerts in a swipeable list and handles the actions its adapter reports through
 * ArticleCellAdapterListener: share, dial, delete and the seven-day cleanup preference. The list
 * is rebuilt from AlertStorageManager on every resume and after each change, by creating a fresh
 * AlertInboxAdapter rather than updating the old one. Tapping a row's front view either opens the
 * details screen or, when a listener is set, hands the alert to that listener.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertsListFragment extends Fragment implements ArticleCellAdapterListener
{
    /**
     * Replaced by each setupAdapter call; null until onCreateView runs.
     */
    protected AlertInboxAdapter adapter;
    protected SwipeListView listView;
    /**
     * Remembered so that each new adapter starts with the current orientation.
     */
    boolean landscape;
    protected View bottomBorder;
    protected TextView noAlertsTextView;
    /**
     * Optional; when it is null, taps open AlertDetailsActivity instead.
     */
    AlertsInboxFragmentListener alertsInboxListener;

    // Hands the alert to the listener if one is set, otherwise opens its details screen
    private void selectAlertAt(int position)
    {
        // With no listener, a null alert opens nothing, but a listener still receives it, null
        // included.
        Alert alert = adapter.getAlert(position);
        if (alertsInboxListener == null)
        {
            if (alert != null)
            {
                Intent detailsIntent = new Intent(getActivity(), AlertDetailsActivity.class);
                detailsIntent.putExtra("alert", alert);
                getActivity().startActivity(detailsIntent);
            }
        }
        else
            alertsInboxListener.selectedAlert(alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_alerts_today_inbox, container, false);

        bottomBorder = v.findViewById(R.id.bottom_border);

        noAlertsTextView = (TextView)v.findViewById(R.id.no_alerts_text_view);

        // Dividers are removed before the adapter is set and the swipe listener attached; both
        // steps need listView, which exists only from this point.
        listView = (SwipeListView)v.findViewById(R.id.listview);
        listView.setDivider(null);
        setupAdapter();
        setupSwipeListener();

        return v;
    }

    protected void setupSwipeListener()
    {
        listView.setSwipeListViewListener(new BaseSwipeListViewListener()
        {
            @Override
            public void onClickFrontView(int position)
            {
                // Only front-view clicks select an alert; other swipe events keep the base
                // listener's behavior.
                selectAlertAt(position);
            }
        });
    }

    public int convertDpToPixel(float dp)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline and truncates. For example, 10 dp at 480
        // dpi gives 10 x 3 = 30 px, and 1.5 dp at 240 dpi gives 2.25, returned as 2.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads the alerts from storage each time the fragment returns to the foreground.
        refresh();
    }

    public void refresh()
    {
        setupAdapter();
    }

    protected List<Alert> getAlerts()
    {
        return AlertStorageManager.getInstance(getActivity()).getAlerts();
    }

    protected void setupAdapter()
    {
        // Builds a new adapter from the currently stored alerts; listView must already exist, so
        // this runs only after onCreateView.
        adapter = new AlertInboxAdapter(getActivity(), R.layout.cell_alert_inbox, getAlerts());

        adapter.setAdapterListener(this);
        adapter.setLandscape(landscape);
        listView.setAdapter(adapter);
    }

    /**
     * Stored for future adapters and pushed to the current adapter if one exists.
     */
    public void setIsLandscape(boolean isLandscape)
    {
        landscape = isLandscape;
        if (adapter != null)
        {
            adapter.setLandscape(isLandscape);
        }
    }

    /**
     * Holds the most recently built share message.
     */
    private String shareText;
    @Override
    public void selectedShare(Alert alert, int position)
    {
        AlertType alertType = alert.getAlertType(getActivity());
        String alertTitle = "";

        // The title stays empty when the alert has no type or the type has no title.
        if (alertType != null && alertType.getAlertTitle(getContext()) != null)
            alertTitle = alertType.getAlertTitle(getContext());

        // The BTI is appended only when it is nonzero; for example, a BTI of 3 ends the sentence
        // with "with a BTI of 3".
        if (alert.getBti() != 0)
            shareText = StringManager.getInstance(getActivity()).alertDetailsAText + alertTitle + " was issued for this location " + alert.getFormattedTimeAgoString() + " with a BTI of " + alert.getBti();
        else
            shareText = StringManager.getInstance(getActivity()).alertDetailsAText + alertTitle + " was issued for this location " + alert.getFormattedTimeAgoString();

        // A plain-text send intent wrapped in a chooser, so the user picks the target app.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "A Safety Net Alert has been issued");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    public void changedDeleteSevenDays(boolean delete7Days)
    {
        // Turning the option off only saves the preference; turning it on also purges old alerts
        // immediately.
        if (delete7Days)
        {
            Context context = getActivity();
            List<Alert> alerts = AlertStorageManager.getInstance(context).getAlerts();

            ArrayList<Alert> alertsToDelete = new ArrayList<>();

            for (Alert alert : alerts)
            {
                // Age is the current time minus the issue date, in milliseconds.
                Date now = new Date();
                long diff = now.getTime() - alert.getIssueDate().getTime();
                // 7000 x 60 x 60 x 24 = 604,800,000 ms, which is seven days and fits in an int; an
                // alert exactly seven days old is kept, since the test is strictly greater.
                if (diff > (7000 * 60 * 60 * 24))
                {
                    alertsToDelete.add(alert);
                }
            }

            // Deletion runs after the scan, so the for-each over alerts does not overlap with
            // storage changes.
            for (Alert alertToDelete : alertsToDelete)
                AlertStorageManager.getInstance(context).deleteAlert(alertToDelete);

            setupAdapter();
            setupAdapter();
        }

        // The flag lives in the private preferences file named after the package; commit writes it
        // synchronously before the list is notified.
        SharedPreferences userPreferences = getActivity().getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("deleteAfter7Days", delete7Days);
        editor.commit();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selectedPhone(Alert alert, int position)
    {
        // Exactly one location with a phone is dialed straight away; any other count, including
        // zero, shows a dialog listing location names.
        final List<StnLocation> phoneLocations = alert.getLocationsWithPhone(getActivity());
        if (phoneLocations.size() == 1)
        {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneLocations.get(0).getPhone()));
            startActivity(callIntent);
        }
        else
        {
            // Dialog rows follow list order, so the clicked index picks the matching location.
            CharSequence[] items = new CharSequence[phoneLocations.size()];
            for (int i = 0; i < phoneLocations.size(); ++i)
                items[i] = phoneLocations.get(i).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select location to call:");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phoneLocations.get(item).getPhone()));
                    startActivity(callIntent);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void selectedDelete(Alert alert, int position)
    {
        // After the deletion the list is rebuilt from storage, so the adapter reflects the
        // removal.
        AlertStorageManager.getInstance(getActivity()).deleteAlert(alert);
        setupAdapter();
        adapter.notifyDataSetChanged();
    }

    public AlertsInboxFragmentListener getAlertsInboxFragmentListener()
    {
        return alertsInboxListener;
    }

    public void setAlertsInboxFragmentListener(AlertsInboxFragmentListener listener)
    {
        alertsInboxListener = listener;
    }
}
