/*
 * Robolectric tests of turning alerts on and off through the settings switch, run against the
 * local AlertsService that TestSupport starts before each test. They check that login and its
 * stored locations survive restartApp, which drops only the in-memory singletons. They also check
 * that a refused login springs the switch back, that switching off in SettingsActivity logs out,
 * and that a ping can force a logout.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.TreeSet;

import alertsservice.AlertsService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport
{
    /**
     * Looks the singleton up on every call, because restartApp sets NotificationsManager.instance
     * to null; a kept reference would still be the instance from before the restart.
     */
    private static NotificationsManager manager()
    {
        return NotificationsManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void turningAlertsOnStoresLocationsAndLoginSurvivesRestart() throws Exception
    {
        TestSupport.logIn();
        assertTrue(manager().isLoggedIn());
        TestSupport.restartApp();
        assertTrue(manager().isLoggedIn());
        // Compared as sorted sets so the order of the getLocations() keys does not matter: the two
        // named offices plus the mobile location.
        assertEquals(new TreeSet<>(Arrays.asList("Branch Office", "Main Office", NotificationsManager.kMobileLocationName)),
                new TreeSet<>(manager().getLocations().keySet()));
        for (StnLocation location : manager().getLocations().values())
        {
            assertTrue(location.isEnabled());
            assertNotNull(location.getUuid());
            assertEquals(5, location.getSubscriptions().size());
        }
    }

    @Test
    public void refusedStepSpringsTheSwitchBack() throws Exception
    {
        // The service from @Before is stopped here because @After only stops whichever instance
        // TestSupport.service holds at the end, which is the one built next.
        TestSupport.service.stop();
        // This key and secret differ from those TestSupport uses, so the app's login attempt is
        // refused.
        TestSupport.service = new AlertsService("ANOTHER_APP_KEY", "ANOTHER_SECRET");
        UniversalSettings.alertsServiceUrl = "http://127.0.0.1:" + TestSupport.service.start(0);
        final ActivityController<AlertsContainerActivity> controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        final Switch enableSwitch = (Switch) controller.get().findViewById(R.id.enable_alerts_check_box);
        enableSwitch.setChecked(true);
        final SettingsFragment settings = (SettingsFragment) TestSupport.shownFragment(controller);
        // The settings fragment clears progressDialog once the attempt is over; only then is the
        // switch state final.
        TestSupport.waitFor(() -> settings.progressDialog == null);
        assertFalse(enableSwitch.isChecked());
        assertFalse(manager().isLoggedIn());
        assertTrue(TestSupport.shownFragment(controller) instanceof SettingsFragment);
    }

    @Test
    public void settingsMenuOpensSettingsWhereSwitchingOffLogsOut() throws Exception
    {
        ActivityController<AlertsContainerActivity> container = TestSupport.logIn();
        container.get().onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent intent = shadowOf(container.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromAlertsContainerActivity", false));

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Switch enableSwitch = (Switch) settings.get().findViewById(R.id.enable_alerts_check_box);
        assertTrue(enableSwitch.isChecked());
        enableSwitch.setChecked(false);
        TestSupport.waitFor(() -> !manager().isLoggedIn());
        assertFalse(enableSwitch.isChecked());
        assertFalse(settings.get().isFinishing());
    }

    @Test
    public void pingLogsOutWhenTheServiceNoLongerCountsTheDeviceActive() throws Exception
    {
        TestSupport.logIn();
        final boolean[] done = new boolean[1];
        // A one-element array lets the callback lambda set a flag that waitFor can poll, since
        // locals a lambda captures must be effectively final.
        manager().logout((result, message) -> done[0] = true, null);
        TestSupport.waitFor(() -> done[0]);
        // Marks the manager active again after the logout, so only the service's answer, which no
        // longer counts the device active, can log it out when the container starts.
        manager().activated = true;
        Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        TestSupport.waitFor(() -> !manager().isLoggedIn());
    }
}
