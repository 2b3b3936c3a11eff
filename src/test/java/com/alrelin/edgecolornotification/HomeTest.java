/*
 * Robolectric tests of the home screen inside MainActivity. They cover the toggles and the
 * preferences and services they drive, the buttons and the intents they fire, the border service's
 * animation timer, the two-step help tour, and the premium flag that hides the uninstall info.
 * Most tests begin with launch(), which sets up the activity, runs posted work and then discards
 * every intent queued so far. Because of that, each later getNext... call sees only what a click
 * started. State is read back through the one application context: default shared preferences, the
 * shadow application's intent queues and the window manager shadow's view list.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The Home screen (MainActivityNoFrag) inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * All three fields refer to the same application, so a preference the activity writes is
     * visible through prefs and every intent it starts lands in shadowApp's queues.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * setupActivity runs the activity up to resumed; idleMainLooper then runs work it posted, such
     * as fragment transactions, before drain empties the launch-time intents.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        drain(activity);
        return activity;
    }

    /**
     * Each getNext... call pops one intent, and the empty loop bodies keep popping until the queue
     * returns null, leaving all three queues empty.
     */
    private void drain(MainActivity activity) {
        while (shadowApp.getNextStartedService() != null) ;
        while (shadowApp.getNextStoppedService() != null) ;
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /**
     * Works only on explicit intents; getComponent() is null for an implicit intent and this line
     * would then throw a NullPointerException.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void togglesStoreTheirPrefsAndDriveTheTabService() {
        MainActivity activity = launch();
        CheckBox active = (CheckBox) activity.findViewById(R.id.on_off_switch);
        CheckBox pedge = (CheckBox) activity.findViewById(R.id.enablepedge);
        CheckBox appActive = (CheckBox) activity.findViewById(R.id.appNotifs);
        // These checks give the first-launch defaults: active and app notifications on, the edge
        // tab off.
        assertTrue(active.isChecked());
        assertFalse(pedge.isChecked());
        assertTrue(appActive.isChecked());

        // One click both stores "active" as false and relabels the box with the disabled string.
        active.performClick();
        assertFalse(prefs.getBoolean("active", true));
        assertEquals(activity.getString(R.string.disabled_off), active.getText().toString());

        // Checking the edge tab starts EdgeStarterService and unchecking stops it, each popped as
        // a single intent from its queue.
        pedge.performClick();
        assertTrue(prefs.getBoolean("enablepedge", false));
        assertEquals(EdgeStarterService.class.getName(), className(shadowApp.getNextStartedService()));
        pedge.performClick();
        assertFalse(prefs.getBoolean("enablepedge", true));
        assertEquals(EdgeStarterService.class.getName(), className(shadowApp.getNextStoppedService()));

        // Turning app notifications off cancels a pending reminder.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent carries the reminder action with request code 1. The empty
        // alarm queue after the click shows that the toggle cancelled an alarm matching this
        // intent.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getService(app, 1,
                new Intent("com.alrelin.edgecolornotifications.showReminder"), 0));
        appActive.performClick();
        assertFalse(prefs.getBoolean("appActive", true));
        assertNull(shadowOf(am).getNextScheduledAlarm());

        // A new Home shows the stored states and starts the tab when it is enabled.
        prefs.edit().putBoolean("enablepedge", true).commit();
        // Clears the first activity's intents so the loop below sees only services started by the
        // new activity.
        drain(activity);
        activity = Robolectric.setupActivity(MainActivity.class);
        boolean tabStarted = false;
        // Other services may also start at launch, so the loop pops every start and records
        // whether any of them named EdgeStarterService.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            tabStarted |= className(i).equals(EdgeStarterService.class.getName());
        }
        assertTrue(tabStarted);
        // The "active" and "appActive" values stored by the clicks above survive into the new
        // activity.
        assertFalse(((CheckBox) activity.findViewById(R.id.on_off_switch)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.appNotifs)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.enablepedge)).isChecked());
    }

    @Test
    public void buttonsOpenTheirTargets() {
        MainActivity activity = launch();
        activity.findViewById(R.id.detectnotifs).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // The intent the button starts is reused to build that service by hand. The window count
        // taken before startCommand lets the test expect exactly one added view.
        activity.findViewById(R.id.button3).performClick();
        Intent border = shadowApp.getNextStartedService();
        assertEquals(AppNotificationsService_notused.class.getName(), className(border));
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int windows = wm.getViews().size();
        Robolectric.buildService(AppNotificationsService_notused.class, border).create().startCommand(0, 1);
        assertEquals(windows + 1, wm.getViews().size()); // the border strips overlay

        // The delete intent's data is the app's own package URI.
        activity.findViewById(R.id.uninstallbutton).performClick();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.alrelin.edgecolornotification", delete.getDataString());

        activity.findViewById(R.id.contactus).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent as its EXTRA_INTENT, and the address is read from
        // that intent's data.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());

        View rateus = activity.findViewById(R.id.rateus);
        // Rating opens the store page, hides the button at once and sets the flag
        // AppRater.rateUsHide reads. The fresh launch at the end of the test checks that the flag
        // keeps the button hidden.
        rateus.performClick();
        assertEquals("market://details?id=com.alrelin.edgecolornotification",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, rateus.getVisibility());
        assertTrue(AppRater.rateUsHide(app));

        // The fragment swap is posted, so the looper must run before the container holds
        // NotifWhiteList under its class-name tag.
        activity.findViewById(R.id.whiteList).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotifWhiteList);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(NotifWhiteList.class.getName()));
        assertEquals(View.GONE, launch().findViewById(R.id.rateus).getVisibility()); // rated: stays hidden
    }

    /** True once the timer is cancelled: a cancelled Timer takes no new task. */
    private static boolean cancelled(Timer timer) {
        // On a live timer this leaves a no-op task with zero delay queued and returns false.
        try {
            timer.schedule(new TimerTask() { public void run() { } }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void borderServiceStopsItsAnimationTimerOnRestartAndDestroy() {
        // The service's timer is read by reflection from a field named "timer". The second
        // startCommand must cancel the first timer and create a new one, and destroy must cancel
        // the current one.
        ServiceController<AppNotificationsService_notused> c = Robolectric.buildService(AppNotificationsService_notused.class,
                new Intent(app, AppNotificationsService_notused.class)).create().startCommand(0, 1);
        Timer first = ReflectionHelpers.getField(c.get(), "timer");
        c.startCommand(0, 2);
        assertTrue(cancelled(first));
        Timer second = ReflectionHelpers.getField(c.get(), "timer");
        c.destroy();
        assertTrue(cancelled(second));
    }

    @Test
    public void helpTourShowsTwoTipsInTurn() {
        MainActivity activity = launch();
        // The tour is posted, so the looper must run before the first tip window exists.
        activity.findViewById(R.id.helpButton).performClick();
        ShadowLooper.idleMainLooper();
        TextView tip = tipTitle();
        assertEquals("Read Notifications Permission", tip.getText().toString());
        View bubble = (View) tip.getParent(); // as wide as its text, not as its arrow
        // The arrow is the first child of the bubble's parent; a visible arrow there shows the tip
        // is drawn below the button.
        View arrow = ((ViewGroup) bubble.getParent()).getChildAt(0); // the tip is below the button
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertTrue(bubble.getWidth() > arrow.getWidth());

        ((View) tip.getParent().getParent()).performClick(); // a tap dismisses the tip
        ShadowLooper.idleMainLooper();
        tip = tipTitle();
        assertEquals("App White List.", tip.getText().toString());

        ((View) tip.getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(tipTitle());
        assertTrue(prefs.contains("helpSeen"));
    }

    /** The title of the tooltip window on screen, or null. */
    private TextView tipTitle() {
        // Searches every window root for either title and appends all matches to one list. The
        // first match wins, so if both titles were on screen, window order would decide which is
        // returned.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        ArrayList<View> found = new ArrayList<View>();
        for (View root : wm.getViews()) {
            root.findViewsWithText(found, "Read Notifications Permission", View.FIND_VIEWS_WITH_TEXT);
            root.findViewsWithText(found, "App White List.", View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    @Test
    public void premiumHidesUninstallInfo() {
        // With "alert_reconfigure" set, the info shows. Storing true under the key Utils.encrypt
        // makes from this device's ANDROID_ID hides it on the next fresh launch.
        prefs.edit().putBoolean("alert_reconfigure", true).commit();
        assertEquals(View.VISIBLE, launch().findViewById(R.id.infoUninstall).getVisibility());
        String androidId = Secure.getString(app.getContentResolver(), Secure.ANDROID_ID);
        prefs.edit().putBoolean(Utils.encrypt(androidId), true).commit();
        assertEquals(View.GONE, launch().findViewById(R.id.infoUninstall).getVisibility());
    }
}
