package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import alertsservice.AlertsService;

/**
 * What the tests share: the alerts service stand-in, started fresh for each test, a restart of
 * the app, waiting for the service's answers, and turning alerts on through the settings screen.
 */
public abstract class TestSupport
{
    static AlertsService service;

    @Before
    public void startServiceAndApp() throws Exception
    {
        startService();
    }

    @After
    public void stopService()
    {
        service.stop();
    }

    static void startService() throws Exception
    {
        service = new AlertsService("YOUR_APP_KEY", "YOUR_SHARED_SECRET");
        UniversalSettings.alertsServiceUrl = "http://127.0.0.1:" + service.start(0);
        restartApp();
    }

    /**
     * Forgets the singletons, as a new process would; what they saved stays.
     */
    static void restartApp() throws Exception
    {
        NotificationsManager.instance = null;
        StringManager.instance = null;
        Field storage = AlertStorageManager.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Fragment shownFragment(ActivityController<AlertsContainerActivity> controller)
    {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment);
    }

    /**
     * Starts the app logged out and turns alerts on with the settings switch; returns once the
     * tabs show.
     */
    static ActivityController<AlertsContainerActivity> logIn() throws Exception
    {
        final ActivityController<AlertsContainerActivity> controller = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        ((Switch) controller.get().findViewById(R.id.enable_alerts_check_box)).setChecked(true);
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return shownFragment(controller) instanceof AlertsContainerFragment && shownFragment(controller).getView() != null;
            }
        });
        return controller;
    }
}
