/*
 * Drives the locations tab of a logged-in alerts container against the test alerts service,
 * checking the shown rows, the alert switch, deletion, place search and the error toast when the
 * service is stopped. Views are looked up afresh through the shown container fragment, because
 * several tests build a new activity and reassign controller. rows() renders each list as short
 * strings such as "Main Office on*", and atService() asks the service whether a location's uuid is
 * still registered, so tests check both the screen and the server. UI changes finish
 * asynchronously, so tests wait on NotificationsManager state before reading rows.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tall screen lets every location row be laid out as a child of the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LocationsTest extends TestSupport
{
    private ActivityController<AlertsContainerActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        controller = TestSupport.logIn();
    }

    private View view(int id)
    {
        // Resolved on each call from controller, so a rebuilt activity is used once controller is
        // reassigned.
        AlertsContainerFragment container = (AlertsContainerFragment) TestSupport.shownFragment(controller);
        return container.getChildFragmentManager().findFragmentByTag("locations").getView().findViewById(id);
    }

    private static NotificationsManager manager()
    {
        // Reads the current singleton field directly rather than through getInstance.
        return NotificationsManager.instance;
    }

    private static StnLocation location(String name)
    {
        return manager().getLocationWithName(name);
    }

    /** Shown rows; a location row is "name on|off", "*" when its checkmark shows. */
    private List<String> rows(int listId)
    {
        // Pending main-thread work runs first so the list reflects the latest adapter changes.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) view(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // Search rows hold only a text, while location rows also carry the switch and
            // checkmark.
            if (listId == R.id.location_search_listview)
                rows.add(((TextView) row.findViewById(R.id.text)).getText().toString());
            else
                rows.add(((TextView) row.findViewById(R.id.location_name_text_view)).getText()
                        + (((SwitchCompat) row.findViewById(R.id.alert_switch)).isChecked() ? " on" : " off")
                        + (row.findViewById(R.id.checkmark).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    private View row(String shownName)
    {
        ListView list = (ListView) view(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.location_name_text_view)).getText().toString().equals(shownName))
                return list.getChildAt(i);
        // A missing row fails the test with the shown name.
        throw new AssertionError("no row " + shownName);
    }

    private void tap(String shownName, int id)
    {
        row(shownName).findViewById(id).performClick();
    }

    private static boolean atService(String uuid) throws Exception
    {
        // A 200 for this uuid's subscriptions means the service still knows the location; any
        // other status reads as not registered.
        HttpURLConnection c = (HttpURLConnection) new URL(UniversalSettings.alertsServiceUrl + "/locations/" + uuid + "/subscriptions").openConnection();
        c.setRequestProperty("X-Access-Key", manager().accessKey);
        c.setRequestProperty("X-Access-Key-Secret", manager().sharedAccessKeySecret);
        return c.getResponseCode() == 200;
    }

    private List<String> search(String query) throws Exception
    {
        // The adapter is kept so the wait below can tell when results have replaced it.
        final ListAdapter before = ((ListView) view(R.id.location_search_listview)).getAdapter();
        view(R.id.searchview).requestFocus();
        ((EditText) view(R.id.searchview)).setText(query);
        // Lets main-thread work scheduled up to 250 ms ahead run, such as a search started after
        // the text change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Results count as arrived once the search list has a different adapter; the "zzz" case
        // shows this also happens when nothing is found.
        TestSupport.waitFor(() -> ((ListView) view(R.id.location_search_listview)).getAdapter() != before);
        return rows(R.id.location_search_listview);
    }

    private void choose(int position)
    {
        // Clicks the search row at position, then lets queued main-thread work up to 250 ms ahead
        // run.
        shadowOf((ListView) view(R.id.location_search_listview)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void listsLocationsWithSwitchAndCheckmarkOfActiveOne() throws Exception
    {
        assertEquals(Arrays.asList("Branch Office on", "Main Office on", "My Location on"), rows(R.id.listview));

        // The checkmark on Main Office is checked on a newly built activity, which reads the
        // locations again.
        manager().setActivateLocation(location("Main Office"));
        controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        assertEquals(Arrays.asList("Branch Office on", "Main Office on*", "My Location on"), rows(R.id.listview));
    }

    @Test
    public void switchingOffDisablesLocationInListAndSwitchingOnEnablesIt() throws Exception
    {
        // The uuid is read before switching off, since disabling clears it and the service check
        // needs the old one.
        String uuid = location("Main Office").getUuid();
        tap("Main Office", R.id.alert_switch);
        TestSupport.waitFor(() -> !location("Main Office").isEnabled());
        assertEquals(Arrays.asList("Branch Office on", "Main Office off", "My Location on"), rows(R.id.listview));
        assertNull(location("Main Office").getUuid());
        // Switched off, the location is removed at the service as well as locally.
        assertFalse(atService(uuid));

        tap("Main Office", R.id.alert_switch);
        TestSupport.waitFor(() -> location("Main Office").isEnabled());
        assertEquals(Arrays.asList("Branch Office on", "Main Office on", "My Location on"), rows(R.id.listview));
        // Switching on registers it again, under the uuid now stored.
        assertTrue(atService(location("Main Office").getUuid()));
    }

    @Test
    public void mobileLocationStaysOffWithoutLocationServices() throws Exception
    {
        String uuid = location(NotificationsManager.kMobileLocationName).getUuid();
        LocationManager locationManager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the pause and resume below make the mobile location turn off
        // and unregister.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        controller.pause().resume();
        TestSupport.waitFor(() -> !location(NotificationsManager.kMobileLocationName).isEnabled());
        assertNull(location(NotificationsManager.kMobileLocationName).getUuid());
        assertFalse(atService(uuid));
        // The mobile location is the row shown as My Location.
        assertEquals(Arrays.asList("Branch Office on", "Main Office on", "My Location off"), rows(R.id.listview));

        // A fresh activity still shows it off, so the disabled state is kept.
        controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        assertEquals(Arrays.asList("Branch Office on", "Main Office on", "My Location off"), rows(R.id.listview));
        // Its switch now opens a dialog and leaves it off; the positive button starts the system
        // location settings screen.
        tap("My Location", R.id.alert_switch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Services is Disabled", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("Branch Office on", "Main Office on", "My Location off"), rows(R.id.listview));
        assertFalse(location(NotificationsManager.kMobileLocationName).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteRemovesEnabledAndDisabledLocations() throws Exception
    {
        String uuid = location("Branch Office").getUuid();
        // Deleting an enabled location also unregisters its uuid at the service.
        tap("Branch Office", R.id.location_delete);
        TestSupport.waitFor(() -> location("Branch Office") == null);
        assertEquals(Arrays.asList("Main Office on", "My Location on"), rows(R.id.listview));
        assertFalse(atService(uuid));

        // Main Office is switched off first, so the delete below covers a location without a uuid.
        tap("Main Office", R.id.alert_switch);
        TestSupport.waitFor(() -> !location("Main Office").isEnabled());
        tap("Main Office", R.id.location_delete);
        TestSupport.waitFor(() -> location("Main Office") == null);
        assertEquals(Arrays.asList("My Location on"), rows(R.id.listview));
    }

    @Test
    public void searchAddsChosenPlaceButNotAttributionRow() throws Exception
    {
        String attribution = StringManager.getInstance(controller.get()).locationServicesAttribution;
        view(R.id.searchview).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // Focusing the search field swaps the search list in for the locations list.
        assertEquals(View.VISIBLE, view(R.id.location_search_listview).getVisibility());
        assertEquals(View.GONE, view(R.id.listview).getVisibility());

        // The results end with an attribution row, here at position 2; choosing it adds nothing
        // and closes the search list.
        assertEquals(Arrays.asList("New York, NY, USA", "York, PA, USA", attribution), search("york"));
        choose(2);
        assertEquals(3, manager().getLocations().size());
        assertEquals(View.GONE, view(R.id.location_search_listview).getVisibility());

        assertEquals(Arrays.asList("New York, NY, USA", "York, PA, USA", attribution), search("york"));
        // Position 1 is York, PA; it is stored under the name York with the place's latitude and
        // registered at the service.
        choose(1);
        TestSupport.waitFor(() -> location("York") != null);
        assertEquals(39.9626, location("York").getLat(), 1e-9);
        assertTrue(atService(location("York").getUuid()));
        assertEquals(View.GONE, view(R.id.location_search_listview).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.listview).getVisibility());
        assertEquals(Arrays.asList("Branch Office on", "Main Office on", "My Location on", "York on"), rows(R.id.listview));

        // The attribution row follows any results, but a query with no results shows no rows at
        // all.
        assertEquals(Arrays.asList("New York, NY, USA", attribution), search("new york"));
        assertEquals(Arrays.asList(), search("zzz"));
    }

    @Test
    public void refusedChangesShowErrorAndKeepList() throws Exception
    {
        String error = StringManager.getInstance(controller.get()).bsAlertsErrorText;
        // The rows before any refused change; each failed step must leave them as they are.
        List<String> shown = Arrays.asList("Branch Office on", "Main Office on", "My Location on");
        assertEquals(3, search("york").size());
        // With the service stopped, each change below fails with the error toast.
        TestSupport.service.stop();
        choose(1);
        TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(location("York"));
        assertEquals(shown, rows(R.id.listview));

        // Reset so the next wait sees only a toast from the next action.
        ShadowToast.reset();
        tap("Branch Office", R.id.location_delete);
        TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, rows(R.id.listview));

        ShadowToast.reset();
        tap("Main Office", R.id.alert_switch);
        TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A failed switch-off leaves the location enabled.
        assertTrue(location("Main Office").isEnabled());
    }
}
