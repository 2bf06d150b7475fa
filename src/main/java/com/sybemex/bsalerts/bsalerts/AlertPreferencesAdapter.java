/*
 * Flattens a category list and a map from category to alert types into one ListView, where each
 * category is a header row followed by the rows of its alert types. getCount, getItemViewType,
 * getAlertTypeAtPosition and getView all walk that same layout: a header, then that category's
 * types, in the order of the categories list. Each alert row is bound to a checkbox or a switch
 * that toggles its subscription. A toggle updates the AlertType, recolors the visible title, sends
 * a one-item subscribe request to NotificationsManager and then tells the change and item-click
 * listeners. The list view passed in also gets an item-click listener that reports the tapped
 * alert type.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Callers must keep every entry of categories a key in alertTypesByCategory: each position walk
 * calls get(category) and iterates the result without a null check.
 */
public class AlertPreferencesAdapter extends BaseAdapter
{
    private Context context;
    private HashMap<String, ArrayList<AlertType>> alertTypesByCategory;
    private List<String> categories;
    /**
     * Package-visible; when null, toggles are not reported to anyone.
     */
    AlertPreferencesAdapterChangeListener changeListener = null;
    private AlertPreferencesAdapterItemClickListener itemClickListener = null;
    /**
     * Used by the toggle listeners to reach the on-screen row of a toggled alert type.
     */
    private ListView listView;
    private boolean arrowsHidden;
    /**
     * Row whose custom arrow is drawn pointing down; -1 matches no row, so by default every custom
     * arrow points up.
     */
    int expandedPosition = -1;

    /**
     * Calls setListView, which dereferences listView_, so it must not be null; the category list
     * and map are kept by reference.
     */
    public AlertPreferencesAdapter(Context context_, List<String> categories_, HashMap<String, ArrayList<AlertType>> alertTypesByCategory_, ListView listView_, boolean arrowsHidden) {
        this.arrowsHidden = arrowsHidden;
        context = context_;
        alertTypesByCategory = alertTypesByCategory_;
        categories = categories_;
        setListView(listView_);
    }

    public AlertPreferencesAdapterChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(AlertPreferencesAdapterChangeListener changeListener_) {
        changeListener = changeListener_;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts, 0 for category headers and 1 for alert types, so the ListView only
        // recycles a view into a row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getAlertTypeAtPosition(position) == null ? 0 : 1;
    }

    /**
     * Walks the rows in order: each category uses one index for its header, then one per alert
     * type. With categories A (2 types) and B (1 type), positions 1, 2 and 4 return A's first
     * type, A's second type and B's only type. Headers 0 and 3, and any position past the end,
     * return null, which getItemViewType uses to mark headers.
     */
    public AlertType getAlertTypeAtPosition(int position)
    {
        int index = 0;

        for (String category : categories) {
            // Steps over this category's header row.
            index++;
            for (AlertType alertType : alertTypesByCategory.get(category)) {
                if (index == position) {
                    return alertType;
                }

                index++;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        // One row per alert type across all map values plus one header per category; for A (2) and
        // B (1) that is 3 + 2 = 5. This matches the position walk only if the map holds no keys
        // outside categories.
        int size = 0;

        for (List<AlertType> list : alertTypesByCategory.values()) {
            size += list.size();
        }

        size += categories.size();
        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int viewType = getItemViewType(position);

        // Only a fresh view is inflated and given its fonts and colors; a recycled view keeps
        // them, and its holder is read back from the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == 0) {
                convertView = vi.inflate(R.layout.cell_alert_type_category, parent, false);

                CategoryViewHolder categoryViewHolder = new CategoryViewHolder();
                categoryViewHolder.categoryTextView = (TextView) convertView.findViewById(R.id.category_text_view);
                categoryViewHolder.categoryTextView.setTextColor(FontColorManager.getInstance(context).alertTypeCategoryTextViewColor);
                categoryViewHolder.categoryTextView.setTypeface(FontColorManager.getInstance(context).alertTypeCategoryTextViewFont);
                categoryViewHolder.categoryLayout = (LinearLayout) convertView.findViewById(R.id.alert_type_category_text_view);
                categoryViewHolder.categoryLayout.setBackgroundColor(FontColorManager.getInstance(context).alertTypeCategoryTextViewBackgroundColor);

                convertView.setTag(categoryViewHolder);
            }
            else
            {
                convertView = vi.inflate(R.layout.cell_alert_type, parent, false);

                AlertTypeViewHolder alertTypeViewHolder = new AlertTypeViewHolder();
                alertTypeViewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.alert_type_description_text_view);
                alertTypeViewHolder.descriptionTextView.setTextColor(FontColorManager.getInstance(context).alertTypeDescriptionTextViewColor);
                alertTypeViewHolder.descriptionTextView.setTypeface(FontColorManager.getInstance(context).alertTypeDescriptionTextViewFont);
                alertTypeViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.alert_type_title_text_view);
                alertTypeViewHolder.titleTextView.setTypeface(FontColorManager.getInstance(context).alertTypeTextViewFont);
                alertTypeViewHolder.titleTextView.setTextSize(FontColorManager.getInstance(context).alertTypeTextViewFontSize);
                alertTypeViewHolder.toggleCheckBox = (CheckBox) convertView.findViewById(R.id.alert_type_toggle);
                alertTypeViewHolder.arrowImageView = (ImageView) convertView.findViewById(R.id.arrow_image_view);
                alertTypeViewHolder.enableSwitch = (SwitchCompat) convertView.findViewById(R.id.enable_pref_switch);

                convertView.setTag(alertTypeViewHolder);
            }
        }

        if (viewType == 0)
        {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) convertView.getTag();
            TextView categoryTextView = categoryViewHolder.categoryTextView;

            // Finds the category whose header sits at this position by jumping over each header
            // and its types: for A (2) and B (1), index goes 0 and then 3, so position 3 gives B.
            int index = 0;
            String theCategory = null;

            for (String category : categories) {
                if (index == position) {
                    theCategory = category;
                    break;
                }

                ++index;
                index += alertTypesByCategory.get(category).size();
            }

            categoryTextView.setText(theCategory);
        }
        else
        {
            AlertTypeViewHolder alertTypeViewHolder = (AlertTypeViewHolder) convertView.getTag();
            // Not null here, because view type 1 is returned only for alert-type rows.
            final AlertType alertType = getAlertTypeAtPosition(position);

            alertTypeViewHolder.arrowImageView.setVisibility(arrowsHidden ? View.GONE : View.VISIBLE);
            // Down arrow for the row at expandedPosition, up arrow for every other row.
            if (UniversalSettings.customPreferenceArrows) {
                if (expandedPosition == position) {
                    alertTypeViewHolder.arrowImageView.setImageResource(R.drawable.arrow_custom_down);
                } else {
                    alertTypeViewHolder.arrowImageView.setImageResource(R.drawable.arrow_custom_up);
                }
            }

            alertTypeViewHolder.titleTextView.setText(alertType.getAlertTitle(context));
            alertTypeViewHolder.descriptionTextView.setText(alertType.getDescription(context));

            // The old listener is cleared first: a recycled view still carries the listener of the
            // alert type it showed before, and setChecked would fire it with this row's state.
            alertTypeViewHolder.toggleCheckBox.setOnCheckedChangeListener(null);
            alertTypeViewHolder.toggleCheckBox.setChecked(alertType.isSubscribed());

            // Cleared for the same reason as the checkbox listener.
            alertTypeViewHolder.enableSwitch.setOnCheckedChangeListener(null);
            alertTypeViewHolder.enableSwitch.setChecked(alertType.isSubscribed());

            // Sets the title color from the subscription when the row is bound; after that, the
            // toggle listeners recolor the title directly.
            alertTypeViewHolder.titleTextView.setTextColor(alertType.isSubscribed() ? FontColorManager.getInstance(context).alertTypeTextViewColorIsSubscribed : FontColorManager.getInstance(context).alertTypeTextViewColorIsNotSubscribed);

            // Captured so the listeners can rebuild this row's position; it is -1 if the type's
            // category is not in the list.
            final int categoryIndex = categories.indexOf(alertType.getCategory());

            alertTypeViewHolder.toggleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    //tintification
                    int alertTypePosition = categoryIndex + 1 + alertTypesByCategory.get(alertType.getCategory()).indexOf(alertType);
                    // The category index + 1 + the alert type's index in its category + the sizes
                    // of all earlier categories. That is this alert type's row. For the second type
                    // of category index 1 after a category of 2 types: 1 + 1 + 1 + 2 = 5.
                    for (int i = 0; i < categoryIndex; i++) {
                        alertTypePosition += alertTypesByCategory.get(categories.get(i)).size();
                    }
                    buttonView.getDrawableState();

                    // Only a row that is on screen is recolored. The child index is the list
                    // position minus the first visible position, so row 5 with first visible 3 is
                    // child 2.
                    if (listView != null) {
                        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                            if (i == alertTypePosition) {
                                View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
                                ((AlertTypeViewHolder) v.getTag()).titleTextView.setTextColor(isChecked ? FontColorManager.getInstance(context).alertTypeTextViewColorIsSubscribed : FontColorManager.getInstance(context).alertTypeTextViewColorIsNotSubscribed);
                            }
                        }
                    }

                    // The model changes before the request, so the object sent and any later
                    // rebind carry the new state.
                    alertType.setSubscribed(isChecked);

                    // Sends a single-item list; only non-success results are acted on, by passing
                    // them to manageNetworkError with the subscription error text.
                    NotificationsManager.getInstance(buttonView.getContext()).subscribe(new ArrayList<>(Collections.singletonList(alertType)),
                            new NotificationsManager.NetworkCallbackHandler() {
                                @Override
                                public void resultMessage(NotificationsManager.ServerCallResult result, String message) {
                                    if (result != NotificationsManager.ServerCallResult.kSuccess) {
                                        NotificationsManager.getInstance(context).manageNetworkError(result,StringManager.getInstance(context).errorMessageSubscription,null);
                                    }
                                }
                            }, null);

                    // Told once the request has been started, not when it finishes.
                    if (changeListener != null) {
                        changeListener.changeMadeForAlertType(alertType, isChecked);
                    }

                    // A toggle also counts as selecting the row.
                    if (itemClickListener != null) {
                        itemClickListener.itemClicked(alertType);
                    }
                }
            });

            // Mirrors the checkbox listener for rows that show a switch instead.
            alertTypeViewHolder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    //tintification
                    int alertTypePosition = categoryIndex + 1 + alertTypesByCategory.get(alertType.getCategory()).indexOf(alertType);
                    // Same row arithmetic as in the checkbox listener.
                    for (int i = 0; i < categoryIndex; i++) {
                        alertTypePosition += alertTypesByCategory.get(categories.get(i)).size();
                    }
                    buttonView.getDrawableState();

                    if (listView != null) {
                        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                            if (i == alertTypePosition) {
                                View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
                                ((AlertTypeViewHolder) v.getTag()).titleTextView.setTextColor(isChecked ? FontColorManager.getInstance(context).alertTypeTextViewColorIsSubscribed : FontColorManager.getInstance(context).alertTypeTextViewColorIsNotSubscribed);
                            }
                        }
                    }

                    alertType.setSubscribed(isChecked);

                    NotificationsManager.getInstance(buttonView.getContext()).subscribe(new ArrayList<>(Collections.singletonList(alertType)),
                            new NotificationsManager.NetworkCallbackHandler() {
                                @Override
                                public void resultMessage(NotificationsManager.ServerCallResult result, String message) {
                                    if (result != NotificationsManager.ServerCallResult.kSuccess) {
                                        NotificationsManager.getInstance(context).manageNetworkError(result,StringManager.getInstance(context).errorMessageSubscription,null);
                                    }
                                }
                            }, null);

                    if (changeListener != null) {
                        changeListener.changeMadeForAlertType(alertType, isChecked);
                    }

                    if (itemClickListener != null) {
                        itemClickListener.itemClicked(alertType);
                    }
                }
            });

            // Both controls are bound above; this setting only decides which one the user sees.
            if (UniversalSettings.switchesOnPreferencesCell) {
                alertTypeViewHolder.enableSwitch.setVisibility(View.VISIBLE);
                alertTypeViewHolder.toggleCheckBox.setVisibility(View.GONE);
            } else {
                alertTypeViewHolder.enableSwitch.setVisibility(View.GONE);
                alertTypeViewHolder.toggleCheckBox.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Replaces the list reference; notifyDataSetChanged must follow for the ListView to see the
     * change, as the fragment does.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    /**
     * Must be set together with a matching categories list, since the row walks read both.
     */
    public void setAlertTypes(HashMap<String, ArrayList<AlertType>> alertTypesByCategory) {
        this.alertTypesByCategory = alertTypesByCategory;
    }

    public void setItemClickListener(AlertPreferencesAdapterItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Also installs an item click listener on this list, replacing any listener set on it before.
     */
    public void setListView(ListView listView) {
        this.listView = listView;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Forwards only when the list's checked item position is above 0; a header
                // position passes a null alert type to itemClicked.
                if (itemClickListener != null && listView.getCheckedItemPosition() > 0) {
                    itemClickListener.itemClicked(getAlertTypeAtPosition(position));
                }
            }
        });
    }

    /**
     * Views of a header row, kept in its tag so that recycling skips findViewById.
     */
    private static class CategoryViewHolder
    {
        TextView categoryTextView;
        LinearLayout categoryLayout;
    }

    /**
     * Views of an alert-type row, kept in its tag.
     */
    private static class AlertTypeViewHolder
    {
        TextView descriptionTextView;
        TextView titleTextView;
        CheckBox toggleCheckBox;
        ImageView arrowImageView;
        SwitchCompat enableSwitch;
    }

    /**
     * Told after each toggle, with the alert type and its new state.
     */
    interface AlertPreferencesAdapterChangeListener {
        void changeMadeForAlertType(AlertType alertType, boolean subscribed);
    }

    /**
     * Told when a row is toggled or clicked; the alert type is null for a header.
     */
    interface AlertPreferencesAdapterItemClickListener {
        void itemClicked(AlertType alertType);
    }
}
