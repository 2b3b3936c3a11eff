/*
 * Drives the broadcast receivers that start and stop the tab services, checking the order and
 * extras of the service intents Robolectric records. send delivers a broadcast and idles the main
 * looper so the receivers have run before any check. running replaces the ActivityManager's list
 * of running services with exactly one entry, which is what the receivers consult to skip a
 * service. The started and stopped queues are read front first, so each assertion also fixes the
 * order of the calls.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** Screen, unlock and restart receivers (the boot start is in EdgeTabTest). */
@RunWith(RobolectricTestRunner.class)
public class ScreenWatchersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void send(Intent i) {
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<?> service) {
        // Pops the next recorded start; if nothing was started, this fails with a
        // NullPointerException rather than an assertion message.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), i.getComponent().getClassName());
    }

    private void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        // singletonList means each call replaces the whole list, so only the last service named
        // counts as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void screenListenerStopsTabsOnScreenOffAndStartsThemOnScreenOn() {
        // Creating the service and sending one start command registers its screen receivers; the
        // controller is kept so destroy can unregister them later.
        ServiceController<ScreenListener> c = Robolectric.buildService(ScreenListener.class).create().startCommand(0, 1);

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off stops EdgeStarterService first and EdgeContactAlertStarter second.
        assertEquals(EdgeStarterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(EdgeContactAlertStarter.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        send(new Intent(Intent.ACTION_SCREEN_ON));
        Intent edge = shadowOf(app).getNextStartedService();
        assertEquals(EdgeStarterService.class.getName(), edge.getComponent().getClassName());
        // The default false makes a missing startTask extra fail the check.
        assertTrue(edge.getBooleanExtra("startTask", false));
        assertStarted(EdgeContactAlertStarter.class);

        // Services already running are not started again.
        running(EdgeStarterService.class);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertStarted(EdgeContactAlertStarter.class);
        // Only the contact alert starter is started this time; the null proves EdgeStarterService
        // was skipped because it was reported running.
        assertNull(shadowOf(app).getNextStartedService());

        // Once the listener is gone, the screen no longer matters.
        c.destroy();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // After destroy the screen-off broadcast stops nothing, so the receiver was unregistered.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void unlockStartsTheServicesNotRunning() {
        // With ScreenListener reported running, unlock starts only the other two, contact alerts
        // before NotifListener.
        running(ScreenListener.class);

        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertStarted(EdgeContactAlertStarter.class);
        assertStarted(NotifListener.class);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceRestarterStartsBothTabServices() {
        // An explicit intent aimed at the class reaches the receiver without any action filter.
        send(new Intent(app, ServiceRestarter.class));
        Intent edge = shadowOf(app).getNextStartedService();
        assertEquals(EdgeStarterService.class.getName(), edge.getComponent().getClassName());
        assertTrue(edge.getBooleanExtra("startTask", false));
        assertStarted(EdgeContactAlertStarter.class);
    }
}
