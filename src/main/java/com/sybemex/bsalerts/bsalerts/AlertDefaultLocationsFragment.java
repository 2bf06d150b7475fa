/*
 * Screen for managing default alert locations. Saved locations appear in a SwipeListView through
 * AlertDefaultLocationsAdapter. A search box queries NotificationsManager 200 ms after each text
 * change and shows the results in a second list, which replaces the saved list while the box has
 * focus. The fragment is the adapter's listener: switching a location on calls initLocation, while
 * switching it off or deleting calls deleteLocation. Each shows a progress dialog, refreshes on
 * success and shows a toast on failure.
 */
package com.sybemex.bsalerts.bsalerts;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class AlertDefaultLocationsFragment extends Fragment implements AlertDefaultLocationsAdapterListener {

    private TextView locationTextView;
    private TextView alertsTextView;
    private EditText searchEditText;
    private ListView searchListView;
    private RelativeLayout headerLayout;
    /**
     * Current search results; the last entry is shown as the search service attribution rather
     * than a place.
     */
    List<NotificationsManager.SearchLocation> searchLocations;
    /**
     * Only one dialog reference is kept; showProgress replaces it each time.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on the first refreshLocations and reused afterwards.
     */
    AlertDefaultLocationsAdapter adapter;

    private SwipeListView swipeListView;

    /**
     * Reached from the "Go to Settings" button when the mobile location is switched on while
     * location providers are off.
     */
    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getActivity().startActivity(intent);
    }

    /**
     * Finds and styles the views, installs the search, focus and swipe listeners, then fills the
     * saved list with refreshLocations. The search list has no adapter until results are first
     * set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alert_default_locations, container, false);

        headerLayout = (RelativeLayout) view.findViewById(R.id.default_locations_header);

        searchListView = (ListView) view.findViewById(R.id.location_search_listview);
        searchListView.setDivider(null);

        swipeListView = (SwipeListView) view.findViewById(R.id.listview);

        locationTextView = (TextView) view.findViewById(R.id.location_text_view);
        locationTextView.setTextColor(FontColorManager.getInstance(getActivity()).locationTextViewColor);
        locationTextView.setTypeface(FontColorManager.getInstance(getActivity()).locationTextViewFont);
        locationTextView.setText(StringManager.getInstance(this.getContext()).alertDefaultLocationsLocationText);
        locationTextView.setTextSize(FontColorManager.getInstance(getActivity()).locationTextViewFontSize);
        locationTextView.setLayoutParams(FontColorManager.getInstance(getActivity()).locationTextViewParams);

        alertsTextView = (TextView) view.findViewById(R.id.alerts_text_view);
        alertsTextView.setTextColor(FontColorManager.getInstance(getActivity()).alertsTextViewColor);
        alertsTextView.setTypeface(FontColorManager.getInstance(getActivity()).alertsTextViewFont);
        alertsTextView.setText(StringManager.getInstance(this.getContext()).alertDefaultLocationsAlertsText);
        alertsTextView.setTextSize(FontColorManager.getInstance(getActivity()).alertsTextViewFontSize);
        alertsTextView.setLayoutParams(FontColorManager.getInstance(getActivity()).alertTextViewParams);

        //Search options
        searchEditText = (EditText) view.findViewById(R.id.searchview);
        searchEditText.setHintTextColor(FontColorManager.getInstance(getActivity()).searchViewHintColor);
        searchEditText.setTypeface(FontColorManager.getInstance(getActivity()).searchViewFont);
        searchEditText.setTextSize(FontColorManager.getInstance(getActivity()).searchViewHintTextSize);
        searchEditText.setHint(StringManager.getInstance(this.getContext()).searchBoxHintText);

        searchListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The last row is the attribution; any other adds its place as a location.
                if (i < searchLocations.size() - 1) {
                    // A chosen place becomes a new StnLocation and goes through the same path as
                    // switching a row on, including the progress dialog and initLocation. With
                    // three places plus the attribution, rows 0 to 2 add a location and row 3 only
                    // closes the search.
                    NotificationsManager.SearchLocation chosen = searchLocations.get(i);
                    StnLocation location = new StnLocation(chosen.name);
                    location.setLat(chosen.lat);
                    location.setLng(chosen.lng);
                    toggleLocationEnabled(location, true);
                }
                // Any tap, including on the attribution row, closes the search and clears the
                // query.
                setSearchToHidden(true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each change posts its own delayed runnable and earlier ones are not cancelled,
                // so quick typing can send several queries. Each result replaces the list shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        String query = s.toString();
                        // The replacement "\%20" escapes the percent sign, so "new york" becomes
                        // "new%20york"; only spaces are encoded.
                        query = query.replaceAll(" ", "\\%20");  // double escape for regex

                        if (query.length() > 0) {
                            NotificationsManager.getInstance(getActivity()).executeLocationSearchQuery(query, new ResultHandler() {
                                @Override
                                public void handleResult(List<NotificationsManager.SearchLocation> results) {
                                    setSearchLocations(results);

                                    if (results.size() > 0) {
                                        searchEditText.setBackgroundResource(R.drawable.edit_text_outline);
                                    } else {
                                        searchEditText.setBackgroundResource(R.drawable.drop_shadow);
                                    }
                                }
                            });
                        } else {
                            // An empty query shows an empty result list with the drop-shadow
                            // background.
                            setSearchLocations(new ArrayList<NotificationsManager.SearchLocation>());
                            searchEditText.setBackgroundResource(R.drawable.drop_shadow);
                        }
                    }
                }, 200);
            }

        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus swaps in the results list; losing it runs the full hide path,
                // which also clears the text.
                setSearchToHidden(!hasFocus);
            }

        });

        setupSwipeListener();

        refreshLocations();

        return view;
    }

    /**
     * false shows the search results and hides the saved list and header. true hides the keyboard,
     * clears the query and results, and restores the saved list.
     */
    public void setSearchToHidden(boolean hidden) {

        // Showing only swaps visibility; the query and the current results stay.
        if (!hidden) {
            swipeListView.setVisibility(View.GONE);
            searchListView.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);
            return;
        }

        //hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        // Refreshes the current search adapter before the results are replaced below.
        ArrayAdapter adapter = (ArrayAdapter)searchListView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        swipeListView.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.GONE);
        // Clearing the text fires the watcher again, which after 200 ms takes the empty-query
        // branch and sets empty results once more.
        searchEditText.setText("");
        searchEditText.clearFocus();
        setSearchLocations(new ArrayList<NotificationsManager.SearchLocation>());
        headerLayout.setVisibility(View.VISIBLE);
    }

    public List<NotificationsManager.SearchLocation> getSearchLocations() {
        return searchLocations;
    }

    /**
     * Builds a new ArrayAdapter over the given list on every call. The box gets an outline when
     * there are results and a drop shadow when there are none.
     */
    public void setSearchLocations(final List<NotificationsManager.SearchLocation> searchLocations) {
        this.searchLocations = searchLocations;

        if(searchLocations.size() > 0){
            searchEditText.setBackgroundResource(R.drawable.edit_text_outline);
        }else{
            searchEditText.setBackgroundResource(R.drawable.drop_shadow);
        }

        // Each row's text view is overwritten: the last position shows the italic attribution from
        // HTML, every other row shows the place's full name. A single-entry list therefore shows
        // only the attribution.
        ArrayAdapter<NotificationsManager.SearchLocation> locationArrayAdapter = new ArrayAdapter<NotificationsManager.SearchLocation>(getActivity(), R.layout.cell_location_search, this.searchLocations) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(R.id.text);

                // the last row carries the attribution of the location search service
                if(position == searchLocations.size() - 1){
                    tv.setText(Html.fromHtml("<i>" + StringManager.getInstance(getActivity()).locationServicesAttribution + "</i>"));
                }else
                    tv.setText(this.getItem(position).getFullName());

                tv.setTypeface(FontColorManager.getInstance(getActivity()).searchViewFont);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontColorManager.getInstance(getActivity()).searchViewFontSize);
                return view;
            }
        };

        searchListView.setAdapter(locationArrayAdapter);
    }

    /**
     * Copies the manager's map values into a new list, so the adapter's in-place sort does not
     * touch the map. The first call creates and attaches the adapter. Later calls swap in the new
     * list and activity, reattach the adapter and notify it.
     */
    final void refreshLocations() {
        NotificationsManager.getInstance(getActivity()).getLocationWithName(NotificationsManager.kMobileLocationName);

        List<StnLocation> locationList = new ArrayList<StnLocation>(NotificationsManager.getInstance(getActivity()).getLocations().values());

        if (adapter == null) {
            adapter = new AlertDefaultLocationsAdapter(getActivity(), R.layout.cell_alert_location, locationList);
            swipeListView.setAdapter(adapter);

            adapter.setMenuListener(this);
        } else {
            adapter.setMenuListener(this);
            adapter.setLocations(locationList);
            adapter.setActivity(getActivity());
            swipeListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    protected void setupSwipeListener() {
        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onListChanged() {
                ViewGroup.LayoutParams layoutParams = swipeListView.getLayoutParams();
                // Resets the list height to MATCH_PARENT whenever its contents change.
                layoutParams.height = AbsListView.LayoutParams.MATCH_PARENT;
                swipeListView.setLayoutParams(layoutParams);
            }

            @Override
            public void onOpened(int position, boolean toRight) {
                // the next touch anywhere on the list closes the opened row
                swipeListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        swipeListView.closeOpenedItems();
                        swipeListView.setOnTouchListener(null);
                        // Returning false lets the touch also reach the list as usual.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * The null check makes repeated calls harmless.
     */
    final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Loading");
        progressDialog.show();
    }

    /**
     * Success hides the dialog and reloads the list. Failure shows the error toast and hides the
     * dialog without reloading, so the row stays.
     */
    @Override
    public void deleteLocation(StnLocation location) {
        showProgress();

        NotificationsManager.getInstance(getActivity())
                .deleteLocation( location
                        , true
                        , new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        refreshLocations();
                    }
                }
                        , new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), StringManager.getInstance(getActivity()).bsAlertsErrorText, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                });
    }

    /**
     * A provider whose check throws counts as off. Example: GPS off and network on gives true;
     * both off gives false.
     */
    final boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean enabled;
        boolean gpsEnabled = false;
        try{
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){

        }
        boolean networkEnabled = false;
        try{
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){

        }

        if(gpsEnabled || networkEnabled){
            enabled = true;
        }
        else{
            enabled = false;
        }

        return enabled;
    }

    @Override
    public void onResume() {
        super.onResume();

        //check for mobile location and status of location services
        StnLocation mobileLocation = NotificationsManager.getInstance(getActivity()).getLocationWithName(NotificationsManager.kMobileLocationName);

        // An enabled mobile location left behind while location services are off is removed when
        // the screen returns, and the list then shows it disabled.
        if (mobileLocation != null && mobileLocation.isEnabled() && mobileLocation.getUuid() != null && !isLocationEnabled()) {
            //location services disabled or rejected
            final Runnable locationCompletion = new Runnable() {
                @Override
                public void run() {
                    refreshLocations();
                }
            };
            // No failure callback and no progress dialog are used here, so a failed removal leaves
            // the list unchanged.
            NotificationsManager.getInstance(getActivity()).deleteLocation(mobileLocation, false, locationCompletion, null);
        }
    }

    /**
     * Switching off deletes the location. Switching on the mobile location while both providers
     * are off shows the settings dialog instead. Any other case creates the location with
     * initLocation.
     */
    @Override
    public void toggleLocationEnabled(StnLocation location, boolean enable) {
        showProgress();

        if (enable == false) {
            NotificationsManager.getInstance(getActivity())
                    .deleteLocation( location
                            ,false
                            , new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            refreshLocations();
                        }
                    }
                            , new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), StringManager.getInstance(getActivity()).bsAlertsErrorText, Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }
                    });
        } else {
            // Only the mobile location depends on the device's position; named places from search
            // go straight to initLocation.
            if(location.getName().equals(NotificationsManager.kMobileLocationName) && !isLocationEnabled()){
                hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Location Services is Disabled");
                builder.setMessage("In order to determine your current location, please turn on Location Services in your device settings.");

                builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings();
                    }
                });

                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                // Rebinding resets the switch to the stored isEnabled value, undoing the user's
                // flip. Because the adapter clears the switch listener before setChecked, the
                // reset does not call back into this method.
                adapter.notifyDataSetChanged();
            }else{
                NotificationsManager.getInstance(getActivity())
                        .initLocation( location
                                , new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                refreshLocations();
                            }
                        }
                                , new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), StringManager.getInstance(getActivity()).bsAlertsErrorText, Toast.LENGTH_SHORT).show();
                                hideProgress();
                            }
                        });
            }
        }
    }
}
