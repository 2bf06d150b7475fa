/*
 * Drives the inbox tab of a logged-in alerts container and the alert details screen, checking what
 * stored alerts show and what their buttons, menu item and seven-day row do. Each UI test stores
 * Alert objects through AlertStorageManager, opens the tab with inbox(), then acts on list rows
 * and reads the started intents, dialogs and preferences. reloaded() restarts the app before
 * reading storage, so assertions on its result check what was persisted rather than what is held
 * in memory. The last three tests call the message builder and the storage loader directly.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The tall screen lets every row of these short lists be laid out, so getChildAt can reach each
 * one, including the trailing checkbox row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class InboxTest extends TestSupport
{
    /**
     * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000; alert ages below are built from them.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds an alert issued age milliseconds before now, so 2 * HOUR gives an issue time two
     * hours back; with no names the location list is empty.
     */
    private static Alert alert(String id, String code, long age, float bti, String... locations)
    {
        Alert a = new Alert();
        a.setAlertId(id);
        a.setCode(code);
        a.setIssueDate(new Date(System.currentTimeMillis() - age));
        a.setBti(bti);
        a.setLocationNames(Arrays.asList(locations));
        return a;
    }

    /**
     * Logs in, stores the alerts, then switches to the inbox tab; the returned list holds one row
     * per stored alert plus a final checkbox row, so two alerts give a count of 3.
     */
    private ListView inbox(Alert... alerts) throws Exception
    {
        ActivityController<AlertsContainerActivity> c = TestSupport.logIn();
        for (Alert a : alerts)
            AlertStorageManager.getInstance(ctx).updateAlertOrAdd(a);
        ((FragmentTabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("inbox");
        // Running queued main-thread work lets the tab's fragment create its view and fill the
        // list before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View v = ((AlertsContainerFragment) TestSupport.shownFragment(c)).getChildFragmentManager().findFragmentByTag("inbox").getView();
        return (ListView) v.findViewById(R.id.listview);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent next()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Restarting first makes the storage manager read its alerts back from what was saved.
     */
    private static List<Alert> reloaded() throws Exception
    {
        TestSupport.restartApp();
        return AlertStorageManager.getInstance(RuntimeEnvironment.getApplication()).getAlerts();
    }

    @Test
    public void inboxListsStoredAlertsWithTitleTimeLocationsAndCallOnlyWithPhone() throws Exception
    {
        Alert tor = alert("1", "TOR", 2 * HOUR, 0, "Main Office");
        Alert ffw = alert("2", "FFW", 3 * DAY, 0, NotificationsManager.kMobileLocationName);
        ffw.setRead(true);
        ListView list = inbox(tor, ffw);
        assertEquals(3, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Tornado Warning", text(row, R.id.alert_title_text_view));
        assertEquals(tor.getFormattedTimeAgoString(), text(row, R.id.alert_time_text_view));
        assertEquals("Main Office", text(row, R.id.alert_locations_text_view));
        // A row naming an ordinary location gets a call button; the mobile location row has none,
        // and a read alert hides its unread mark with INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.call_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_mark).getVisibility());
        row = list.getChildAt(1);
        assertEquals("Flash Flood Warning", text(row, R.id.alert_title_text_view));
        assertEquals("MobileLocation", text(row, R.id.alert_locations_text_view));
        assertEquals(View.GONE, row.findViewById(R.id.call_button).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.unread_mark).getVisibility());
        assertTrue(list.getChildAt(2) instanceof CheckBox);
    }

    @Test
    public void choosingAlertOpensItsDetails() throws Exception
    {
        ListView list = inbox(alert("1", "TOR", HOUR, 0, "Main Office"), alert("2", "FFW", HOUR, 0, "Main Office"));
        // Position 1 is the second alert, so the started intent must carry the alert with id 2
        // under the alert extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent i = next();
        assertEquals(AlertDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2", ((Alert) i.getSerializableExtra("alert")).getAlertId());
    }

    @Test
    public void detailsShowMessageAndImageMarkReadAndShare() throws Exception
    {
        TestSupport.logIn();
        Alert a = alert("1", "TOR", 2 * HOUR, 3, "Main Office");
        AlertStorageManager.getInstance(ctx).updateAlertOrAdd(a);
        AlertDetailsActivity d = Robolectric.buildActivity(AlertDetailsActivity.class,
                new Intent(ctx, AlertDetailsActivity.class).putExtra("alert", a)).setup().get();
        // The screen shows the HTML form of the message rendered to characters, hence the
        // comparison with Html.fromHtml of it.
        assertEquals(Html.fromHtml(a.getMessageText(ctx, true)).toString(), text(d.getWindow().getDecorView(), R.id.alert_message_text_view));
        BitmapDrawable image = (BitmapDrawable) ((ImageView) d.findViewById(R.id.alert_image_view)).getDrawable();
        assertTrue(image.getBitmap().sameAs(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_loc)));

        shadowOf(d).clickMenuItem(R.id.share);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing sends the plain message text, not the HTML form shown on screen.
        assertEquals(a.getMessageText(ctx, false), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(StringManager.getInstance(ctx).alertShareSubjectText, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Opening the details marked the alert read, and the flag survives a restart.
        assertTrue(reloaded().get(0).isRead());
    }

    @Test
    public void cellSharesCallsAndDeletes() throws Exception
    {
        Alert one = alert("1", "TOR", 2 * HOUR, 4, "Main Office");
        // Alert 2 names two locations, which makes its call button open a picker instead of
        // dialling directly.
        ListView list = inbox(one, alert("2", "SVR", HOUR, 0, "Main Office", "Branch Office"), alert("3", "FFW", HOUR, 0, "Main Office"));
        list.getChildAt(0).findViewById(R.id.share_button).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(one.getMessageText(ctx, false), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        list.getChildAt(0).findViewById(R.id.call_button).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // With one location the call is a direct ACTION_DIAL carrying that location's phone
        // number.
        assertEquals("tel:555-0100", dial.getDataString());

        list.getChildAt(1).findViewById(R.id.call_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = picker.getListView();
        assertEquals(2, items.getCount());
        shadowOf(items).performItemClick(1);
        String name = items.getAdapter().getItem(1).toString();
        // The chosen entry's text is a location name, and that location's stored phone is what
        // gets dialled.
        assertEquals("tel:" + NotificationsManager.getInstance(ctx).getLocationWithName(name).getPhone(), next().getDataString());

        list.getChildAt(1).findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After deleting alert 2 the count stays 3, two alerts plus the checkbox row, and the FFW
        // alert moves up to position 1.
        assertEquals(3, list.getCount());
        assertEquals("Flash Flood Warning", text(list.getChildAt(1), R.id.alert_title_text_view));
        List<Alert> stored = reloaded();
        assertEquals(2, stored.size());
        // Storage keeps the remaining alerts in their order: ids 1 then 3.
        assertEquals("3", stored.get(1).getAlertId());
    }

    @Test
    public void sevenDayRowDeletesOlderAlertsAndStoresPreference() throws Exception
    {
        // One alert an hour past seven days old and one an hour short of it.
        ListView list = inbox(alert("old", "TOR", 7 * DAY + HOUR, 0, "Main Office"), alert("new", "TOR", 7 * DAY - HOUR, 0, "Main Office"));
        ((CheckBox) list.getChildAt(2)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Checking the row drops the old alert, leaving one alert and the checkbox, which now sits
        // at position 1 and stays checked.
        assertEquals(2, list.getCount());
        assertTrue(((CheckBox) list.getChildAt(1)).isChecked());
        assertTrue(ctx.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).getBoolean("deleteAfter7Days", false));
        List<Alert> stored = reloaded();
        assertEquals(1, stored.size());
        assertEquals("new", stored.get(0).getAlertId());
    }

    @Test
    public void messageTextHasBrandedPlainWithBtiAndPlainForms() throws Exception
    {
        TestSupport.logIn();
        Alert a = alert("1", "TOR", 2 * HOUR, 2.5f, "Main Office");
        // The branded form ends with the issue date in this US-locale pattern, so the expected
        // date is formatted the same way.
        String date = new SimpleDateFormat("MM/dd/yyyy h:mm a zzz", Locale.US).format(a.getIssueDate());
        assertEquals("A <b><font color=#4ABEE6>Tornado Warning</font></b> was issued for this location <b><font color=#828282>2 hours ago</font></b>   at " + date,
                a.getMessageText(ctx, true));
        // With a nonzero BTI of 2.5 the plain form ends with the BTI clause.
        assertEquals("A Tornado Warning was issued for this location 2 hours ago with a BTI of 2.5", a.getMessageText(ctx, false));
        a = alert("2", "FFW", 2 * HOUR, 0, "Main Office", "Branch Office");
        // With a zero BTI and two locations, the sentence says multiple locations and has no BTI
        // clause.
        assertEquals("A Flash Flood Warning was issued for multiple locations 2 hours ago", a.getMessageText(ctx, false));
    }

    @Test
    public void updateAlertOrAddReplacesInPlaceAndAppendsNewIds() throws Exception
    {
        AlertStorageManager storage = AlertStorageManager.getInstance(ctx);
        for (String id : new String[]{"a", "b", "c"})
            storage.updateAlertOrAdd(alert(id, "TOR", HOUR, 0));
        // Same id b with a new code: updateAlertOrAdd replaces that entry in place, while the new
        // id d is appended.
        Alert b = alert("b", "FFW", HOUR, 0);
        storage.updateAlertOrAdd(b);
        storage.updateAlertOrAdd(alert("d", "TOR", HOUR, 0));
        List<Alert> stored = reloaded();
        String ids = "";
        for (Alert a : stored)
            ids += a.getAlertId() + a.getCode();
        // Each id followed by its code in stored order: b keeps its second place but now carries
        // FFW.
        assertEquals("aTORbFFWcTORdTOR", ids);
    }

    @Test
    public void fallbackReaderLoadsSingleLetterFormatAndDropsEntriesWithoutId() throws Exception
    {
        // An alert saved with single-letter keys; the assertion below ties each key to the field
        // it fills.
        String full = "{\"a\":\"1\",\"b\":\"m\",\"c\":\"TOR\",\"e\":\"Mon, 01 Jan 2024 10:00:00 GMT\",\"f\":2.5,\"g\":[\"Main Office\"],\"h\":true}";
        // Two saved lists, the second with a bare number between entries; both must load the same
        // two alerts, dropping the entry without an id and the number.
        for (String json : new String[]{"[" + full + ",{\"a\":\"2\",\"b\":\"p\"},{\"b\":\"x\"}]", "[" + full + ",{\"a\":\"2\",\"b\":\"p\"},7,{\"b\":\"x\"}]"})
        {
            // Writes the raw JSON into the saved alerts preference so the restart has to parse it.
            ctx.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).edit().putString("alerts", json).commit();
            List<Alert> stored = reloaded();
            // The JSON is the failure message, naming which variant broke.
            assertEquals(json, 2, stored.size());
            Alert a = stored.get(0);
            assertEquals("1 m TOR 2.5 [Main Office] true", a.getAlertId() + " " + a.getMessage() + " " + a.getCode() + " " + a.getBti() + " " + a.getLocationNames() + " " + a.isRead());
            // The e string is read as the instant it names, given here in epoch milliseconds.
            assertEquals(1704103200000L, a.getIssueDate().getTime());
            assertEquals("p", stored.get(1).getMessage());
        }
    }
}
