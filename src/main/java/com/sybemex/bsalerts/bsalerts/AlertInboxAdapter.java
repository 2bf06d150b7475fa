/*
 * Feeds the inbox list. Positions below the alert count bind a cell inflated from resource, and
 * the one extra last position binds a checkbox whose state is kept in shared preferences. Views
 * are recycled by view type, and each bind attaches new listeners that pass button presses and
 * checkbox changes to whatever listener setAdapterListener last set.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

/**
 * Inbox rows: one cell for each alert, in stored order, then a row that turns on deleting alerts
 * older than 7 days. Cell actions are forwarded to adapterListener.
 */
public class AlertInboxAdapter extends BaseAdapter
{
    private Context context;
    private int resource;
    /**
     * Held by reference, so after the list changes the adapter must be told through
     * notifyDataSetChanged.
     */
    private List<Alert> alerts;
    private ArticleCellAdapterListener adapterListener;
    private boolean landscape;

    public AlertInboxAdapter(Context context, int resource, List<Alert> alerts) {
        this.context = context;
        this.resource = resource;
        this.alerts = alerts;
    }

    public void setAdapterListener(ArticleCellAdapterListener listener) {
        adapterListener = listener;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Null for the 7-day row.
     */
    public Alert getAlert(int position) {
        return position < alerts.size() ? alerts.get(position) : null;
    }

    @Override
    public int getCount() {
        // Example: three alerts give four rows, with positions 0 to 2 for the alerts and 3 for the
        // checkbox. An empty list still shows the checkbox.
        return alerts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getAlert(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the checkbox and type 1 an alert cell. The list only recycles a view into a
        // position of the same type, which is what lets getView cast convertView to CheckBox.
        return getAlert(position) == null ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Alert alert = getAlert(position);

        if (alert == null) {
            CheckBox deleteSevenDaysBox = convertView == null ? new CheckBox(context) : (CheckBox) convertView;
            deleteSevenDaysBox.setText(R.string.delete_after_7_days_text);
            // Removed before setChecked so that restoring the stored value does not report a
            // change to adapterListener.
            deleteSevenDaysBox.setOnCheckedChangeListener(null);
            // The preference is only read here; saving a new value is left to the listener's
            // changedDeleteSevenDays.
            deleteSevenDaysBox.setChecked(context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).getBoolean("deleteAfter7Days", false));
            deleteSevenDaysBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With no listener set, the change only shows on the box and is not kept.
                    if (adapterListener != null)
                        adapterListener.changedDeleteSevenDays(isChecked);
                }
            });
            return deleteSevenDaysBox;
        }

        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);

        // When the alert's type is unknown, its message is shown as the title.
        AlertType alertType = alert.getAlertType(context);
        ((TextView) convertView.findViewById(R.id.alert_title_text_view)).setText(alertType != null ? alertType.getAlertTitle(context) : alert.getMessage());
        ((TextView) convertView.findViewById(R.id.alert_time_text_view)).setText(alert.getFormattedTimeAgoString());
        ((TextView) convertView.findViewById(R.id.alert_locations_text_view)).setText(alert.getLocationsListString(context));
        convertView.findViewById(R.id.unread_mark).setVisibility(alert.isRead() ? View.INVISIBLE : View.VISIBLE);

        View callButton = convertView.findViewById(R.id.call_button);
        // GONE rather than INVISIBLE, so the row closes up when no associated location has a
        // phone.
        callButton.setVisibility(alert.associatedLocationHasPhone(context) ? View.VISIBLE : View.GONE);

        // Listeners are replaced on every bind, so a recycled cell acts on the alert it now shows.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapterListener == null)
                    return;
                // One listener serves all three buttons and tells them apart by view id; any id
                // other than share or call is taken as delete.
                if (view.getId() == R.id.share_button)
                    adapterListener.selectedShare(alert, position);
                else if (view.getId() == R.id.call_button)
                    adapterListener.selectedPhone(alert, position);
                else
                    adapterListener.selectedDelete(alert, position);
            }
        };
        convertView.findViewById(R.id.share_button).setOnClickListener(buttonListener);
        callButton.setOnClickListener(buttonListener);
        convertView.findViewById(R.id.delete_button).setOnClickListener(buttonListener);

        return convertView;
    }
}
