/*
 * Checks that two intent actions each reach the right service through the manifest, and that the
 * service then opens LockScreenFullIcon. The default display starts off in every test. deliver
 * resolves the action, asserts which class resolved, and starts that class with one command. It
 * then drains the service's own looper and then the main looper, and returns the activity that was
 * started, or null. The reminder path must also stay silent when its preference is off, a call is
 * off-hook or the screen is on.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** The reminder alarm and the show-lock action both bring the splash back. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final String REMINDER = "com.alrelin.edgecolornotifications.showReminder";
    private static final String SHOW_LOCK = "com.alrelin.edgecolornotifications.showLockScreenNotifications";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The reminder is expected only with the display off, so every test starts from that state
        // and the last stage turns the screen on to prove it matters.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
    }

    /** Resolves the action as Android does for the alarm's intent, starts that service and lets it work. */
    private Intent deliver(String action, Class<? extends Service> expected) throws Exception {
        Intent intent = new Intent(action);
        // Flags 0 resolve against the manifest's intent filters, so a wrong filter shows up as the
        // class assertion failing rather than as a missing splash.
        ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
        assertEquals(expected.getName(), target.serviceInfo.name);
        Service service = Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
        // The service handles the intent on its own looper, read by reflection from the
        // mServiceLooper field; without idling it, nothing would have been started yet.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // The main looper runs afterwards so anything the worker posted back, such as starting the
        // activity, is done before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void reminderAlarmShowsSplash() throws Exception {
        Intent splash = deliver(REMINDER, ShowReminderService.class);
        assertEquals(LockScreenFullIcon.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void reminderOnlyWhenOnIdleAndScreenOff() throws Exception {
        // Preferences and call state carry over between stages and each stage changes one
        // condition, so each null pins down a single blocking reason.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showReminder", false).commit();
        assertNull(deliver(REMINDER, ShowReminderService.class));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showReminder", true).commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(deliver(REMINDER, ShowReminderService.class));

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        assertNull(deliver(REMINDER, ShowReminderService.class));
    }

    @Test
    public void showLockActionShowsSplash() throws Exception {
        Intent splash = deliver(SHOW_LOCK, ShowLockReceiver.class);
        assertEquals(LockScreenFullIcon.class.getName(), splash.getComponent().getClassName());
    }
}
