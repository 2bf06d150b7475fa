/*
 * Robolectric tests of which screen AlertsContainerActivity shows at launch and how its tabs
 * behave, against the service TestSupport starts. Logged out, it shows SettingsFragment with the
 * settings welcome text; logged in and after a restart, it shows AlertsContainerFragment with
 * three tabs and locations current. The second test covers the removeInbox extra, moving between
 * tabs by tag and through the fragment's showLocations and showPreferences, and the selected tab's
 * title color. It ends with showInboxOnLoad followed by removeInbox on tabs that are already set
 * up.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport
{
    private static FragmentTabHost tabHost(ActivityController<AlertsContainerActivity> controller)
    {
        return (FragmentTabHost) controller.get().findViewById(android.R.id.tabhost);
    }

    @Test
    public void startsOnSettingsLoggedOutAndOnLocationsTabLoggedIn() throws Exception
    {
        ActivityController<AlertsContainerActivity> controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        assertTrue(TestSupport.shownFragment(controller) instanceof SettingsFragment);
        assertEquals(StringManager.getInstance(controller.get()).alertWelcomeTextSettings,
                ((TextView) controller.get().findViewById(R.id.alerts_welcome_text_view)).getText().toString());

        TestSupport.logIn();
        // Dropping the singletons makes the next launch read the login state from what logIn
        // saved.
        TestSupport.restartApp();
        controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        assertTrue(TestSupport.shownFragment(controller) instanceof AlertsContainerFragment);
        assertEquals(3, tabHost(controller).getTabWidget().getTabCount());
        assertEquals("locations", tabHost(controller).getCurrentTabTag());
    }

    @Test
    public void removeInboxLeavesTwoTabsAndShowInboxOnLoadSelectsInbox() throws Exception
    {
        TestSupport.logIn();
        ActivityController<AlertsContainerActivity> controller = Robolectric.buildActivity(AlertsContainerActivity.class,
                new Intent().putExtra("removeInbox", true)).setup();
        assertEquals(2, tabHost(controller).getTabWidget().getTabCount());
        assertEquals("locations", tabHost(controller).getCurrentTabTag());
        tabHost(controller).setCurrentTabByTag("preferences");
        // With the inbox removed, the preferences tab sits at index 1, after locations.
        TextView preferencesTitle = (TextView) tabHost(controller).getTabWidget().getChildTabViewAt(1).findViewById(R.id.textView);
        assertEquals(FontColorManager.getInstance(controller.get()).containerTabSelectedFontColor, preferencesTitle.getCurrentTextColor());
        AlertsContainerFragment container = (AlertsContainerFragment) TestSupport.shownFragment(controller);
        // getCurrentTabIndex follows the tab host, here the preferences tab selected by tag just
        // above.
        assertEquals(1, container.getCurrentTabIndex());
        container.showLocations();
        assertEquals("locations", tabHost(controller).getCurrentTabTag());
        assertEquals(0, container.getCurrentTabIndex());
        container.showPreferences();
        assertEquals("preferences", tabHost(controller).getCurrentTabTag());

        // Static call, so it takes effect on the activity built next rather than on the one
        // already running.
        AlertsContainerFragment.showInboxOnLoad();
        controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        assertEquals("inbox", tabHost(controller).getCurrentTabTag());
        // Removed once the tabs are set up, the inbox goes and the other two stay once each.
        ((AlertsContainerFragment) TestSupport.shownFragment(controller)).removeInbox();
        // Runs work queued on the main looper, such as anything removeInbox posted, before the
        // tabs are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabHost(controller).getTabWidget().getTabCount());
        // Removing the inbox leaves locations as the current tab.
        assertEquals("locations", tabHost(controller).getCurrentTabTag());
        tabHost(controller).setCurrentTabByTag("preferences");
        assertEquals("preferences", tabHost(controller).getCurrentTabTag());
    }
}
