/*
 * List adapter for the saved default locations. It holds StnLocation objects sorted by name and
 * inflates cell_alert_default_location rows, reusing them through a ViewHolder. Each row shows the
 * location name, an enabled switch, a checkmark and themed styling. Switch flips and delete taps
 * are passed to the listener set through setMenuListener.
 */
package com.sybemex.bsalerts.bsalerts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertDefaultLocationsAdapter extends BaseAdapter {

    private List<StnLocation> locations;
    private Activity activity;
    private LayoutInflater inflater;

    /**
     * May be null; both row callbacks check it, so events before a listener is set are dropped.
     */
    AlertDefaultLocationsAdapterListener menuListener;

    /**
     * The given list is sorted in place by setLocations before the activity and inflater are
     * stored.
     */
    public AlertDefaultLocationsAdapter(Activity activity, int resource, List<StnLocation> locations) {

        this.setLocations(locations);
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    public void setMenuListener(AlertDefaultLocationsAdapterListener listener) {
        this.menuListener = listener;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    /**
     * Rows are read straight from locations in getView, so item lookup by position returns null
     * and ids are all 0.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The first use of a row inflates it and caches its children in a ViewHolder tag, and recycled
     * rows reuse that holder. Every bind installs new listeners that capture this position's
     * location, so a recycled row reports the location it now shows.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_alert_default_location, null);
            viewHolder = new ViewHolder();
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.location_name_text_view);
            viewHolder.alertSwitch = (SwitchCompat) convertView.findViewById(R.id.alert_switch);
            viewHolder.deleteButton = (Button) convertView.findViewById(R.id.location_delete);
            viewHolder.divider1 = convertView.findViewById(R.id.divider1);
            viewHolder.divider2 = convertView.findViewById(R.id.divider2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        final StnLocation location = locations.get(position);

        // The mobile location's internal name is swapped for its localized label.
        viewHolder.nameTextView.setText(location.getName().equals(NotificationsManager.kMobileLocationName) ? StringManager.getInstance(getActivity()).mobileLocationName : location.getName());
        // The old listener is cleared first, so rebinding does not report the switch as flipped.
        viewHolder.alertSwitch.setOnCheckedChangeListener(null);
        viewHolder.alertSwitch.setChecked(location.isEnabled());
        // INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned whether or
        // not it shows.
        viewHolder.checkmark.setVisibility(location.isChecked() ? View.VISIBLE : View.INVISIBLE);

        viewHolder.nameTextView.setTextColor(FontColorManager.getInstance(activity).defaultLocationsNameTextViewColor);
        viewHolder.nameTextView.setTypeface(FontColorManager.getInstance(activity).defaultLocationsNameTextViewFont);
        viewHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,FontColorManager.getInstance(activity).defaultLocationsNameTextViewTextSize);

        viewHolder.divider1.setBackgroundColor(FontColorManager.getInstance(activity).defaultLocationsDividerColor);
        viewHolder.divider2.setBackgroundColor(FontColorManager.getInstance(activity).defaultLocationsDividerColor);

        viewHolder.alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (menuListener != null) {
                    menuListener.toggleLocationEnabled(location, isChecked);
                }
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuListener != null) {
                    menuListener.deleteLocation(location);
                }
            }
        });

        return convertView;
    }
    /**
     * Caches a row's child views so rebinding skips the findViewById lookups.
     */
    static class ViewHolder {
        ImageView checkmark;
        TextView nameTextView;
        Button deleteButton;
        SwitchCompat alertSwitch;
        View divider1;
        View divider2;
    }

    public List<StnLocation> getLocations() {
        return locations;
    }

    /**
     * Sorts the caller's list in place with String.compareTo, which is case-sensitive ("Zed" sorts
     * before "alpha"). Every name must be non-null. No change notification is sent here; the
     * caller does that.
     */
    public void setLocations(List<StnLocation> locations) {
        this.locations = locations;
        Collections.sort(this.locations, new Comparator<StnLocation>() {
            @Override
            public int compare(StnLocation lhs, StnLocation rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
