/*
 * Drives the notification listener service under Robolectric and checks what it starts, stores and
 * cancels. setUp writes a Java-serialized list of two package names into the app's private "data"
 * directory and turns the default display off. Only then does it build the service, so every test
 * begins with a whitelist, a dark screen and an idle phone. Tests post or remove
 * StatusBarNotifications by hand, then read back started activities, the "reminderNotifs"
 * preference, scheduled alarms and the shadow's active notifications. nextSplashPackage consumes
 * the started-activity queue, so each assertion sees only what the latest post started.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The notification listener shows the splash for white-listed apps and tidies up after them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Action of the reminder PendingIntent; the removal test schedules a repeating alarm for it
     * with request code 1, then rebuilds the same intent with FLAG_NO_CREATE to prove it is gone.
     */
    private static final String REMINDER = "com.alrelin.edgecolornotifications.showReminder";
    private Application app;
    private SharedPreferences prefs;
    private NotifListener listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written before the service is built below; the two packages stored here are the only
        // ones treated as white-listed in these tests.
        File file = new File(app.getDir("data", Context.MODE_PRIVATE), "whiteListNotif");
        ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
        os.writeObject(new ArrayList<String>(Arrays.asList("com.example.mail", "com.example.chat")));
        os.close();
        // A dark screen is the baseline that lets a splash show; the condition test switches it on
        // to see the splash suppressed.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        listener = Robolectric.buildService(NotifListener.class).create().get();
    }

    /**
     * Tag and override group key are null and the package doubles as op package. Two posts from
     * one package differ only by id, which the rate-limit test relies on.
     */
    private static StatusBarNotification sbn(String pkg, int id) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, new Notification(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Pops the next started activity and returns null when nothing was started. Otherwise it
     * asserts the activity is LockScreenFullIcon and returns its "packagename" extra.
     */
    private String nextSplashPackage() {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(LockScreenFullIcon.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("packagename");
    }

    @Test
    public void whiteListedNotificationShowsSplash() {
        listener.onNotificationPosted(sbn("com.example.mail", 1));
        assertEquals("com.example.mail", nextSplashPackage());
    }

    @Test
    public void splashOnlyForWhiteListedAppsWhenIdleAndScreenOff() {
        // Each step below changes one condition from the passing baseline, and that change alone
        // must block the splash.
        listener.onNotificationPosted(sbn("com.example.other", 1));
        assertNull(nextSplashPackage());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        listener.onNotificationPosted(sbn("com.example.mail", 1));
        assertNull(nextSplashPackage());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        listener.onNotificationPosted(sbn("com.example.mail", 1));
        assertNull(nextSplashPackage());

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The first test passes without writing "appActive", so an unset value does not block;
        // only an explicit false does.
        prefs.edit().putBoolean("appActive", false).commit();
        listener.onNotificationPosted(sbn("com.example.mail", 1));
        assertNull(nextSplashPackage());
    }

    // The 10 s window runs on the wall clock (System.currentTimeMillis), which Robolectric does not
    // advance, so only the block inside the window is checked.
    @Test
    public void samePackageIsRateLimitedForTenSeconds() {
        listener.onNotificationPosted(sbn("com.example.mail", 1));
        assertEquals("com.example.mail", nextSplashPackage());
        // Same package with a new id inside the window gives no splash. The next post from another
        // package still does, so the limit is kept per package, not globally.
        listener.onNotificationPosted(sbn("com.example.mail", 2));
        assertNull(nextSplashPackage());
        listener.onNotificationPosted(sbn("com.example.chat", 1));
        assertEquals("com.example.chat", nextSplashPackage());
        listener.onNotificationPosted(sbn("com.example.chat", 2));
        assertNull(nextSplashPackage());
    }

    @Test
    public void removalPrunesRemindersAndCancelsAlarmWhenNoneLeft() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        PendingIntent pi = PendingIntent.getService(app, 1, new Intent(REMINDER), 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30000L, pi);
        // The list starts with a separator: removing the first entry from
        // ";com.example.mail;com.example.chat" leaves ";com.example.chat".
        prefs.edit().putString("reminderNotifs", ";com.example.mail;com.example.chat").commit();
        ShadowNotificationListenerService shadow = shadowOf(listener);
        // Chat stays active, so after the first removal a notification remains and the alarm must
        // survive.
        String chatKey = shadow.addActiveNotification(sbn("com.example.chat", 1));

        listener.onNotificationRemoved(sbn("com.example.mail", 1));
        assertEquals(";com.example.chat", prefs.getString("reminderNotifs", null));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        // Chat leaves the active set before its removal is reported, so no notification is left.
        // The list empties to "" and the alarm goes.
        listener.cancelNotification(chatKey);
        listener.onNotificationRemoved(sbn("com.example.chat", 1));
        assertEquals("", prefs.getString("reminderNotifs", null));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // FLAG_NO_CREATE returns null only when no matching PendingIntent exists, so this shows
        // the PendingIntent itself was cancelled, not just the alarm.
        assertNull(PendingIntent.getService(app, 1, new Intent(REMINDER), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void openedBroadcastCancelsThatAppsNotifications() throws Exception {
        ShadowNotificationListenerService shadow = shadowOf(listener);
        shadow.addActiveNotification(sbn("com.example.mail", 1));
        shadow.addActiveNotification(sbn("com.example.mail", 2));
        // Two notifications from one package and one from another, to show the broadcast clears
        // every notification of the named package and nothing else.
        shadow.addActiveNotification(sbn("com.example.chat", 1));

        // The splash's tap sends it.
        Robolectric.buildActivity(LockScreenFullIcon.class, new Intent().putExtra("packagename", "com.example.mail"))
                .setup().get().findViewById(R.id.fullicon).performClick();
        // The broadcast is delivered through the main looper and needs this idle to reach the
        // listener.
        shadowOf(Looper.getMainLooper()).idle();

        StatusBarNotification[] left = listener.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("com.example.chat", left[0].getPackageName());

        // A bare broadcast is ignored; only holders of the app's signature permission may send it.
        app.sendBroadcast(new Intent("com.alrelin.edgecolornotifications.notificationopened"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.getActiveNotifications().length);
        String perm = app.getPackageName() + ".permission.NOTIFICATION_OPENED";
        // The permission must be declared at signature level.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(perm, 0).protectionLevel);
        // Every registered receiver for the action must require that permission.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("com.alrelin.edgecolornotifications.notificationopened"))
                assertEquals(perm, w.broadcastPermission);
    }
}
