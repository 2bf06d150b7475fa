/*
 * Drives the preferences tab, which lists the active location's alert types under category
 * headers, each with a checkbox for its subscription. Tests set flags at the service through
 * NotificationsManager.subscribe, open the tab, compare the rows with rows(), and read the service
 * back with fetch() after toggling. Other tests stop the service to check error toasts and the
 * retry on resume, and one turns on the register toggle to check that login and logout are shown
 * before the service answers. The fragment field is set by openTab(), so helpers reading it must
 * run after that call.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends TestSupport
{
    /**
     * Expected row prefixes for two types; tests append true or false for the checkbox state.
     */
    private static final String SVR = "Severe Weather/Severe Thunderstorm Warning/Damaging winds or large hail are expected./";
    private static final String FFA = "Flooding/Flood Watch/Conditions are right for flooding./";
    private ActivityController<AlertsContainerActivity> controller;
    private AlertPreferencesFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        controller = TestSupport.logIn();
    }

    /** Changes a flag of the active location at the service only. */
    private static void setAtService(String code, boolean on) throws Exception
    {
        AlertType type = new AlertType();
        type.setCode(code);
        type.setSubscribed(on);
        final boolean[] done = {false};
        // The wait ends only once the service reports kSuccess for this one type.
        NotificationsManager.instance.subscribe(new ArrayList<>(List.of(type)), (r, m) -> done[0] = r == NotificationsManager.ServerCallResult.kSuccess, null);
        TestSupport.waitFor(() -> done[0]);
    }

    private static HashMap<String, AlertType> fetch() throws Exception
    {
        final List<HashMap<String, AlertType>> got = new ArrayList<>();
        // Returns the first map the service answers with, keyed by type code.
        NotificationsManager.instance.getSubscriptions((r, m, types) -> got.add(types), null);
        TestSupport.waitFor(() -> got.size() > 0);
        return got.get(0);
    }

    private void openTab() throws Exception
    {
        ((FragmentTabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("preferences");
        // The assignment inside the condition keeps the found fragment in the field once its view
        // exists.
        TestSupport.waitFor(() -> (fragment = (AlertPreferencesFragment) TestSupport.shownFragment(controller)
                .getChildFragmentManager().findFragmentByTag("preferences")) != null && fragment.getView() != null);
    }

    private ListView list()
    {
        return fragment.getView().findViewById(R.id.listview);
    }

    private int visibility(int id)
    {
        return fragment.getView().findViewById(id).getVisibility();
    }

    private String text(int id)
    {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Headers in row order, then each type row as category/title/description/checked, sorted. */
    private String rows()
    {
        List<String> heads = new ArrayList<>();
        TreeSet<String> types = new TreeSet<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++)
        {
            // Each row is built through the adapter with no recycled view, so rows beyond the
            // visible ones are read too and scrolling does not matter.
            View row = list().getAdapter().getView(i, null, list());
            TextView head = row.findViewById(R.id.category_text_view);
            // A header has a category text view; type rows are filed under the most recent header,
            // so each header must come before its types.
            if (head != null)
                heads.add(head.getText().toString());
            else
                types.add(heads.get(heads.size() - 1) + "/" + ((TextView) row.findViewById(R.id.alert_type_title_text_view)).getText()
                        + "/" + ((TextView) row.findViewById(R.id.alert_type_description_text_view)).getText()
                        + "/" + ((CheckBox) row.findViewById(R.id.alert_type_toggle)).isChecked());
        }
        // The header count sits next to their sorted set so a repeated header would show, e.g. 3
        // beside three distinct names.
        return heads.size() + " " + new TreeSet<>(heads) + " " + types;
    }

    private int position(String code)
    {
        AlertPreferencesAdapter adapter = (AlertPreferencesAdapter) list().getAdapter();
        // Header positions have no alert type and are skipped; -1 means the code is not listed.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getAlertTypeAtPosition(i) != null && adapter.getAlertTypeAtPosition(i).getCode().equals(code))
                return i;
        return -1;
    }

    /**
     * Clicks the checkbox of a view freshly built by the adapter for that type, not the row on
     * screen.
     */
    private void toggle(String code)
    {
        ((CheckBox) list().getAdapter().getView(position(code), null, list()).findViewById(R.id.alert_type_toggle)).performClick();
    }

    private static TextView title(View row)
    {
        return row.findViewById(R.id.alert_type_title_text_view);
    }

    /** Flips the control in the shown row of a category's second type: that row's title alone takes the new colour. */
    private void flipSecondOfCategory(String code, String otherCode, int control)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Turns the adapter position of the pair's earlier type into an index among the shown
        // children; the other type must sit in the next row.
        int first = Math.min(position(code), position(otherCode)) - list().getFirstVisiblePosition();
        int firstColor = title(list().getChildAt(first)).getCurrentTextColor();
        CompoundButton button = list().getChildAt(first + 1).findViewById(control);
        button.performClick();
        FontColorManager colors = FontColorManager.getInstance(fragment.getActivity());
        // The flipped row's title takes the subscribed or unsubscribed colour matching the
        // control's new state.
        assertEquals(button.isChecked() ? colors.alertTypeTextViewColorIsSubscribed : colors.alertTypeTextViewColorIsNotSubscribed,
                title(list().getChildAt(first + 1)).getCurrentTextColor());
        // The neighbour keeps its colour, so recolouring reaches only the flipped row.
        assertEquals(firstColor, title(list().getChildAt(first)).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void listsTypesOfMobileLocationFromServiceTogglesAndDescribesThem() throws Exception
    {
        // SVR is turned on at the service before the tab opens, so its row must show true.
        setAtService("SVR", true);
        openTab();
        TestSupport.waitFor(() -> fragment.subscriptionsLoaded);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, visibility(R.id.logged_out_message));
        assertEquals("3 [Flooding, Lightning, Severe Weather] [Flooding/Flash Flood Warning/Flash flooding is occurring or about to occur./true, "
                + FFA + "false, Lightning/Lightning Alert/Lightning has struck nearby./true, " + SVR + "true, "
                + "Severe Weather/Tornado Warning/A tornado is occurring or about to occur./true]", rows());

        // FFW goes from on to off and FFA from off to on; the description shows the last toggled
        // type and the service holds both changes.
        toggle("FFW");
        toggle("FFA");
        assertEquals("Conditions are right for flooding.", text(R.id.description_text_view));
        HashMap<String, AlertType> atService = fetch();
        assertFalse(atService.get("FFW").isSubscribed());
        assertTrue(atService.get("FFA").isSubscribed());

        // Choosing a row also shows its type's description.
        shadowOf(list()).performItemClick(position("TOR"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A tornado is occurring or about to occur.", text(R.id.description_text_view));

        // One flip goes through the checkbox, the other through the enable switch.
        flipSecondOfCategory("FFW", "FFA", R.id.alert_type_toggle);
        flipSecondOfCategory("SVR", "TOR", R.id.enable_pref_switch);
    }

    @Test
    public void showsCheckedLocationAndLoggedOutMessage() throws Exception
    {
        // SVR is set on the first active location, then FFA on Branch Office once it is active, so
        // the tab shows Branch Office's flags: FFA on, SVR off.
        setAtService("SVR", true);
        NotificationsManager.instance.setActivateLocation(NotificationsManager.instance.getLocationWithName("Branch Office"));
        setAtService("FFA", true);
        openTab();
        TestSupport.waitFor(() -> fragment.subscriptionsLoaded);
        assertTrue(rows(), rows().contains(FFA + "true") && rows().contains(SVR + "false"));

        final boolean[] done = {false};
        NotificationsManager.instance.logout((r, m) -> done[0] = true, null);
        TestSupport.waitFor(() -> done[0]);
        // After logout, resuming shows the logged-out message in place of the list.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.logged_out_message));
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void failedFetchShowsToastAndIsRetriedOnResume() throws Exception
    {
        setAtService("SVR", true);
        // Stopped before the tab opens, so the first load fails with a toast and SVR is shown
        // unchecked.
        TestSupport.service.stop();
        openTab();
        TestSupport.waitFor(() -> StringManager.getInstance(controller.get()).errorMessageSubscriptions.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows().contains(SVR + "false"));

        // start(0) picks a free port and returns it, and the base URL must follow it.
        UniversalSettings.alertsServiceUrl = "http://127.0.0.1:" + TestSupport.service.start(0);
        // Resuming retries the failed load, which now shows SVR subscribed.
        controller.pause().resume();
        TestSupport.waitFor(() -> fragment.subscriptionsLoaded);
        assertTrue(rows().contains(SVR + "true"));
    }

    @Test
    public void failedSubscribeShowsToast() throws Exception
    {
        openTab();
        TestSupport.waitFor(() -> fragment.subscriptionsLoaded);
        // Stopped after loading, so only the toggle's request fails.
        TestSupport.service.stop();
        toggle("TOR");
        TestSupport.waitFor(() -> StringManager.getInstance(controller.get()).errorMessageSubscription.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks the service, with this device's access key, whether it counts the device active. */
    private static boolean activeAtService() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(UniversalSettings.alertsServiceUrl + "/devices/ping").openConnection();
        connection.setRequestProperty("X-Access-Key", NotificationsManager.instance.accessKey);
        connection.setRequestProperty("X-Access-Key-Secret", NotificationsManager.instance.sharedAccessKeySecret);
        // The \A delimiter makes next() return the whole response body, which is parsed for its
        // active flag.
        return new JSONObject(new Scanner(connection.getInputStream()).useDelimiter("\\A").next()).getBoolean("active");
    }

    @Test
    public void registerToggleShowsTheNewLoginStateAtOnce() throws Exception
    {
        // Set before building a new activity so it offers the toggle; the finally block restores
        // the default because this static flag is shared by later tests.
        UniversalSettings.addRegisterToggleToPreferences = true;
        try
        {
            controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
            int dialogs = ShadowDialog.getShownDialogs().size();
            openTab();
            SwitchCompat toggle = fragment.getView().findViewById(R.id.alert_switch);
            StringManager strings = StringManager.getInstance(controller.get());
            assertTrue(toggle.isChecked());
            // Opening the tab shows no new dialog.
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

            // Flipped twice before the answers come, the first dialog is closed for the second.
            toggle.setChecked(false);
            ProgressDialog first = fragment.progressDialog;
            toggle.setChecked(true);
            assertFalse(first.isShowing());
            // Used only to wait on a service answer; the returned map is ignored.
            fetch();

            toggle.setChecked(false);
            // The logged-out message and toggle text change at once, before the progress dialog is
            // cleared.
            assertEquals(View.VISIBLE, visibility(R.id.logged_out_message));
            assertEquals(strings.enableAlertsToggleText, text(R.id.toggle_alerts_text_view));
            TestSupport.waitFor(() -> fragment.progressDialog == null);
            // Once the call finishes, the service no longer counts the device active.
            assertFalse(activeAtService());

            toggle.setChecked(true);
            assertEquals(View.VISIBLE, list().getVisibility());
            assertEquals(strings.disableAlertsToggleText, text(R.id.toggle_alerts_text_view));
            TestSupport.waitFor(() -> fragment.progressDialog == null);
            assertTrue(activeAtService());

            toggle.setChecked(false);
            TestSupport.waitFor(() -> fragment.progressDialog == null);
            TestSupport.service.stop();
            toggle.setChecked(true);
            // With the service stopped, switching on fails: a login error toast appears and the
            // toggle returns to off with the logged-out message.
            TestSupport.waitFor(() -> ShadowToast.showedToast(strings.errorMessageLogin) && fragment.progressDialog == null);
            assertFalse(toggle.isChecked());
            assertEquals(View.VISIBLE, visibility(R.id.logged_out_message));
        }
        finally
        {
            UniversalSettings.addRegisterToggleToPreferences = false;
        }
    }
}
