/*
 * Exercises three settings screens of MainActivity through its navigation drawer, checking what
 * each control writes to the default SharedPreferences and which service intents it sends. open
 * sets alert_reconfigure so startup skips its reset, then pops the overlay permission request and
 * selects a drawer position. It then empties the started and stopped service queues, so each test
 * sees only what its own clicks cause. Position 1 is People Edge, 2 the call settings and 3 the
 * app notifications. Selecting 0 and then going back rebuilds a screen and proves it reads its
 * values back from the prefs. Preferences persist within a test, so later steps start from what
 * earlier ones stored.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Settings, AppNotifSettings and PeopleEdgeSettings, reached through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

    /** Launches the main window past its one-time reset and opens a drawer section. */
    private MainActivity open(int section) {
        prefs.edit().putBoolean("alert_reconfigure", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // the overlay permission request
        // After the section is chosen, the two empty loops below drain every service start and
        // stop that startup and the section switch caused.
        select(activity, section);
        while (shadowApp.getNextStartedService() != null) ;
        while (shadowApp.getNextStoppedService() != null) ;
        return activity;
    }

    private static void select(MainActivity activity, int section) {
        // The drawer fragment's root view is the ListView, so a simulated item click goes through
        // the same listener as a tap; idling lets the fragment switch finish.
        shadowOf((ListView) activity.mNavigationDrawerFragment.getView()).performItemClick(section);
        ShadowLooper.idleMainLooper();
    }

    private static Button saveButton(MainActivity activity) {
        ArrayList<View> found = new ArrayList<View>();
        // The search is limited to the content container, and the first view with the save text is
        // used, so each screen is expected to show exactly one.
        activity.findViewById(R.id.container).findViewsWithText(found, activity.getString(R.string.save),
                View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    // ---- Phone call settings

    @Test
    public void callSettingsPickerStoresTheChosenColour() {
        MainActivity activity = open(2);
        activity.findViewById(R.id.color).performClick();
        ShadowLooper.idleMainLooper();
        // The colour picker is a DialogFragment under the tag "dialog"; its AlertDialog is reached
        // so its buttons can be clicked directly.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ArrayList<View> hue = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(hue, "Hue", View.FIND_VIEWS_WITH_TEXT);
        // The hue SeekBar is taken as the sibling right after the label reading Hue in the same
        // parent, so the test depends on that layout order.
        ViewGroup bars = (ViewGroup) hue.get(0).getParent();
        ((SeekBar) bars.getChildAt(bars.indexOfChild(hue.get(0)) + 1)).setProgress(120); // red to green
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stored string carries a full alpha byte before the RGB value, and the swatch
        // background shows the same colour as an int.
        assertEquals("#FF00FF00", prefs.getString("color", null));
        assertEquals(0xFF00FF00, ((ColorDrawable) activity.findViewById(R.id.color).getBackground()).getColor());
    }

    @Test
    public void callSettingsControlsStoreTheirPrefs() {
        MainActivity activity = open(2);
        ((EditText) activity.findViewById(R.id.size)).setText("40");
        saveButton(activity).performClick();
        assertEquals(40, prefs.getInt("width", 0));
        ((EditText) activity.findViewById(R.id.size)).setText("abc");
        saveButton(activity).performClick();
        // Unparsable text stores 25 rather than keeping the previous 40.
        assertEquals(25, prefs.getInt("width", 0));

        View sides = activity.findViewById(R.id.container);
        // The three side choices are found by tag; each click sets its own key and clears the
        // other two, so at most one side is true at a time.
        sides.findViewWithTag("rightSide").performClick();
        assertTrue(prefs.getBoolean("rightSide", false));
        assertFalse(prefs.getBoolean("bothSides", true));
        sides.findViewWithTag("leftSide").performClick();
        assertTrue(prefs.getBoolean("leftSide", false));
        assertFalse(prefs.getBoolean("rightSide", true));
        // The right radio is unticked by choosing left, so the screen keeps the radios and the
        // prefs in step.
        assertFalse(((RadioButton) activity.findViewById(R.id.right)).isChecked());
        sides.findViewWithTag("bothSides").performClick();
        assertTrue(prefs.getBoolean("bothSides", false));
        assertFalse(prefs.getBoolean("leftSide", true));

        Spinner anim = (Spinner) activity.findViewById(R.id.animSpinner);
        // Spinner position 3 sets pulse and position 1 sets nightRider, each clearing the other;
        // idling lets the posted selection callback run before the check.
        anim.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("pulse", false));
        anim.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("nightRider", false));
        assertFalse(prefs.getBoolean("pulse", true));

        int[] boxes = {R.id.glow, R.id.hideFaceUp, R.id.fullBright, R.id.specific};
        String[] keys = {"isglow", "faceUpHide", "fullBright", "specific"};
        // Each box is clicked once from its unticked default and must then read true under its
        // key.
        for (int i = 0; i < boxes.length; i++) {
            activity.findViewById(boxes[i]).performClick();
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
        }

        // A new visit shows what was stored.
        select(activity, 0);
        // Going to position 0 and back rebuilds the call screen, which must show spinner position
        // 1, the ticked specific box and the both radio, the last side chosen.
        select(activity, 2);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.animSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.specific)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.both)).isChecked());
    }

    @Test
    public void testChangesRunsTheDemoEvenWhenSwitchedOff() {
        MainActivity activity = open(2);
        // active is turned off only after the screen has opened, so the demo must start regardless
        // of it.
        prefs.edit().putBoolean("active", false).commit();
        Button test = (Button) activity.findViewById(R.id.testChanges);
        test.performClick();
        Intent demo = shadowApp.getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), demo.getComponent().getClassName());
        assertTrue(demo.getBooleanExtra("demo", false));
        // While the demo runs, the button reads Stop test.
        assertEquals("Stop test", test.getText().toString());

        // The service is built from the same intent the button sent; a non-empty list of window
        // views means it added its overlay.
        Service service = Robolectric.buildService(IncomingCallService.class, demo).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertFalse(wm.getViews().isEmpty());

        // A second click stops the demo service and puts the original label back.
        test.performClick();
        assertEquals(IncomingCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.test_changes), test.getText().toString());
    }

    // ---- App notification settings

    @Test
    public void appNotifSettingsSaveStoresValuesAndIntervalTimesSixty() {
        MainActivity activity = open(3);
        // Reminders are on by default and the device admin is not: the app asks for it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question comes up as soon as the screen opens; accepting it starts the device admin
        // request for MyAdmin and expects a result.
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent admin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(activity, MyAdmin.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        View screen = activity.findViewById(R.id.container);
        // Clicking the view tagged littleView ticks the little radio and unticks big, the same
        // selection a tap on the radio itself makes.
        screen.findViewWithTag("littleView").performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.little)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.big)).isChecked());
        ((EditText) activity.findViewById(R.id.duration)).setText("9");
        ((EditText) activity.findViewById(R.id.reminderInterval)).setText("5");
        ((EditText) activity.findViewById(R.id.reminderDuration)).setText("7");

        activity.findViewById(R.id.smsnotification).performClick(); // stored at once
        assertFalse(prefs.getBoolean("smsnotification", true));

        // On save the interval of 5 is stored as 300, while the two durations are stored as typed;
        // showReminder stays on from its default.
        saveButton(activity).performClick();
        assertEquals("little", prefs.getString("splashType", null));
        assertEquals(9, prefs.getInt("splashDuration", 0));
        // Worked value: 5 times 60 gives 300.
        assertEquals(300, prefs.getInt("reminderInterval", 0));
        assertEquals(7, prefs.getInt("reminderDuration", 0));
        assertTrue(prefs.getBoolean("showReminder", false));
        assertEquals("Changes saved!!", ShadowToast.getTextOfLatestToast());

        // The radio buttons themselves pick the type too.
        activity.findViewById(R.id.right).performClick();
        saveButton(activity).performClick();
        assertEquals("right", prefs.getString("splashType", null));

        select(activity, 0);
        select(activity, 3);
        // After a rebuild the interval field shows 5 again, so the screen converts the stored 300
        // back for display.
        assertEquals("5", ((EditText) activity.findViewById(R.id.reminderInterval)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.right)).isChecked());
    }

    @Test
    public void appNotifSettingsReminderOffDisablesFieldsAndCancelsAlarm() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is made active before the screen opens, so no question dialog is raised.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
        MainActivity activity = open(3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // admin already granted: no question
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm uses request code 1 and the reminder action so that it matches the pending
        // intent the screen cancels; without it the null check below would prove nothing.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getService(app, 1,
                new Intent("com.alrelin.edgecolornotifications.showReminder"), 0));

        // Unticking the reminder box disables its dependent fields at once; the pref itself only
        // changes on save.
        activity.findViewById(R.id.showReminder).performClick();
        assertFalse(activity.findViewById(R.id.reminderInterval).isEnabled());
        assertFalse(activity.findViewById(R.id.taptoopen).isEnabled());
        saveButton(activity).performClick();
        assertFalse(prefs.getBoolean("showReminder", true));
        // Saving with reminders off removes the scheduled alarm.
        assertNull(shadowOf(am).getNextScheduledAlarm());

        activity.findViewById(R.id.showReminder).performClick();
        assertTrue(activity.findViewById(R.id.reminderInterval).isEnabled());
        // Ticking the box again re-enables the fields, and with the admin active no question
        // dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- People Edge settings

    private void assertTabStart(String extra, boolean value) {
        // Each call pops one started service, so the calls must match the starts one for one and
        // in order.
        Intent start = shadowApp.getNextStartedService();
        assertEquals(EdgeStarterService.class.getName(), start.getComponent().getClassName());
        if (extra != null) {
            // The default passed is the opposite of the expected value, so a missing extra fails
            // as well.
            assertEquals(value, start.getBooleanExtra(extra, !value));
        }
    }

    @Test
    public void peopleEdgeSettingsStoreAndRedrawTheTab() {
        MainActivity activity = open(1);
        activity.findViewById(R.id.hideSlider).performClick();
        assertTrue(prefs.getBoolean("hideSlider", false));

        activity.findViewById(R.id.showOverAll).performClick();
        assertTrue(prefs.getBoolean("showOverAll", false));
        // Turning showOverAll on restarts the tab with stopTask, and turning it off restarts it
        // with startTask.
        assertTabStart("stopTask", true);
        activity.findViewById(R.id.showOverAll).performClick();
        assertFalse(prefs.getBoolean("showOverAll", true));
        assertTabStart("startTask", true);

        activity.findViewById(R.id.invisibleTab).performClick();
        assertTrue(prefs.getBoolean("invisibleTab", false));
        // invisibleTab sends one start whose extras are not checked.
        assertTabStart(null, false);

        EditText width = (EditText) activity.findViewById(R.id.tabWidth);
        width.setText("15");
        // Width is stored while typing, and each accepted change redraws the tab with two starts:
        // hide true, then hide false.
        assertEquals(15, prefs.getInt("edgeTabWidth", 0));
        assertTabStart("hide", true);
        assertTabStart("hide", false);
        width.setText("0"); // zero is ignored while typing
        assertEquals(15, prefs.getInt("edgeTabWidth", 0));
        // The null shows that the zero caused no start.
        assertNull(shadowApp.getNextStartedService());

        activity.findViewById(R.id.bottomImage).performClick();
        // bottomImage stores tabTop as 0 and unticks the top radio.
        assertEquals(0, prefs.getInt("tabTop", 1));
        assertFalse(((RadioButton) activity.findViewById(R.id.topTab)).isChecked());

        SeekBar margin = (SeekBar) activity.findViewById(R.id.starterMargin);
        margin.setProgress(30);
        // The margin is stored only when tracking stops, so the listener is called by hand; it
        // then sends the same hide pair of starts.
        shadowOf(margin).getOnSeekBarChangeListener().onStopTrackingTouch(margin); // the finger lifts
        assertEquals(30, prefs.getInt("starterMargin", 0));
        assertTabStart("hide", true);
        assertTabStart("hide", false);

        // Leaving with an unreadable width stores the default.
        width.setText("");
        select(activity, 0);
        // An empty field is stored as 11 when the screen is left, unlike the 0 typed earlier,
        // which was just ignored.
        assertEquals(11, prefs.getInt("edgeTabWidth", 0));
    }
}
