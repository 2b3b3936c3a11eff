/*
 * Tests EdgeContactAlertStarter's per-slot tabs and the PeopleEdgeDetail card opened from them.
 * command() sends every start command to the single service instance created in setUp, so tab
 * windows and counts build up across a test. Counts, dates and SMS text live in default
 * preferences under keys ending in the slot number. The card reads them, and its call, SMS and
 * remove buttons clear them and ask the service to drop that slot's tab with "hideOne" and
 * "target". tabs() and tab() read the window manager shadow, which tags each tab window with an
 * Integer slot.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The missed tabs of EdgeContactAlertStarter and the PeopleEdgeDetail card. */
@RunWith(RobolectricTestRunner.class)
public class MissedTabsTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<EdgeContactAlertStarter> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        controller = Robolectric.buildService(EdgeContactAlertStarter.class).create();
    }

    private void command(Intent intent) {
        // setClass makes any intent explicit for this service. Every command uses startId 1
        // against the same instance.
        controller.withIntent(intent.setClass(app, EdgeContactAlertStarter.class)).startCommand(0, 1);
    }

    private Intent missed(int pos, String kind) {
        // kind is "missedCall" or "missedSMS"; each such command adds one to that slot's count.
        return new Intent().putExtra("pos", pos).putExtra(kind, true);
    }

    /**
     * The slots of the tabs on screen. The shadow also lists a view added twice or removed once
     * after that (Android refuses the second add, and the service catches it), so only distinct
     * views still in a window count; the card's own window has no slot tag.
     */
    private List<Object> tabs() {
        ShadowLooper.idleMainLooper(); // a removed window goes when the main looper runs
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<Object> slots = new ArrayList<>();
        // LinkedHashSet drops repeated entries but keeps first-add order, so the slots come back
        // in the order their tabs were first added, e.g. 1, 3, 5.
        for (View v : new LinkedHashSet<>(wm.getViews()))
            if (v.getParent() != null && v.getTag() != null)
                slots.add(v.getTag());
        return slots;
    }

    private View tab(int slot) {
        // Integer.valueOf(slot).equals compares the boxed tag by value and skips the card's
        // untagged window.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews())
            if (v.getParent() != null && Integer.valueOf(slot).equals(v.getTag()))
                return v;
        return null;
    }

    private PeopleEdgeDetail openCard(int slot) {
        // A 120-pixel drag on the tab starts PeopleEdgeDetail with the slot as "pos", and the card
        // is then built from that same intent.
        EdgeTabTest.drag(tab(slot), 120);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(PeopleEdgeDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(slot, detail.getIntExtra("pos", 0));
        return Robolectric.buildActivity(PeopleEdgeDetail.class, detail).setup().get();
    }

    @Test
    public void missedCallTabOpensCardAndCallClearsIt() {
        prefs.edit().putString("jcontact2",
                "{\"nombre\":\"Ana\",\"id\":7,\"telefono\":\"555123\",\"lookup\":\"ana\"}").commit();
        command(missed(2, "missedCall"));
        assertEquals(1, prefs.getInt("missedCall2", 0));
        // The stored date holds a "T" between its date and time parts; the card shows only the
        // part after it for a call made today.
        String date = prefs.getString("missedCalldate2", "");
        assertTrue(date.contains("T"));
        assertEquals(List.of((Object) 2), tabs());

        PeopleEdgeDetail card = openCard(2);
        assertTrue(tabs().isEmpty()); // the swipe takes every tab away while the card shows
        assertEquals("Ana", ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("1 missed calls",
                ((TextView) card.findViewById(R.id.llamadaPerdidatxt)).getText().toString());
        // A call of today shows only its time.
        assertEquals(date.split("T")[1],
                ((TextView) card.findViewById(R.id.dateTime)).getText().toString());
        // With only calls missed, the switcher holds a single page.
        assertEquals(1, ((ViewSwitcher) card.findViewById(R.id.viewswitcher)).getChildCount());

        // Calling dials the slot's number, clears its call count and date, finishes the card and
        // starts a hideOne for slot 2.
        card.findViewById(R.id.call1).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555123", dial.getData().toString());
        assertFalse(prefs.contains("missedCall2"));
        assertFalse(prefs.contains("missedCalldate2"));
        assertTrue(card.isFinishing());
        Intent hideOne = shadowOf(app).getNextStartedService();
        assertTrue(hideOne.getBooleanExtra("hideOne", false));
        assertEquals(2, hideOne.getIntExtra("target", 0));

        // With the counts cleared, the tab stays away when the tabs are shown again.
        command(hideOne);
        command(new Intent().putExtra("hideAll", false));
        assertTrue(tabs().isEmpty());
    }

    @Test
    public void missedSmsCardShowsTextAndSmsClearsIt() {
        prefs.edit().putString("jcontact4",
                "{\"nombre\":\"Bo\",\"id\":8,\"telefono\":\"555999\",\"lookup\":\"bo\"}")
                .putString("missedsmstext4", "see you at 8").commit();
        command(missed(4, "missedSMS"));
        // The second SMS raises the count to 2 but adds no second tab window.
        command(missed(4, "missedSMS"));
        assertEquals(2, prefs.getInt("missedSMS4", 0));
        assertEquals(List.of((Object) 4), tabs()); // shown once, not once per SMS

        PeopleEdgeDetail card = openCard(4);
        assertEquals("2 new messages",
                ((TextView) card.findViewById(R.id.smsPerdidotxt)).getText().toString());
        assertEquals(prefs.getString("missedSMSdate4", "").split("T")[1], // today: the time alone
                ((TextView) card.findViewById(R.id.dateTime)).getText().toString());
        ViewSwitcher pages = card.findViewById(R.id.viewswitcher);
        assertEquals(1, pages.getChildCount());
        // An SMS-only slot gets the single page tagged "smslog"; a slot with both kinds gets two
        // pages with "calllog" in front.
        assertEquals("smslog", pages.getCurrentView().getTag());

        // The view button shows the stored SMS text in an AlertDialog.
        card.findViewById(R.id.viewsms).performClick();
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("see you at 8", shadowOf(text).getMessage().toString());

        // Texting opens an sms: view of the slot's number, clears the count and text, and sends
        // hideOne for slot 4.
        card.findViewById(R.id.sms1).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:555999", sms.getData().toString());
        assertFalse(prefs.contains("missedSMS4"));
        assertFalse(prefs.contains("missedsmstext4"));
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra("target", 0));
    }

    @Test
    public void cardWithCallsAndSmsHasBothPagesAndRemoveClearsBoth() {
        // No contact JSON is stored for slot 1 in this test, yet the card still opens and shows
        // both counts.
        command(missed(1, "missedCall"));
        command(missed(1, "missedSMS"));
        PeopleEdgeDetail card = openCard(1);
        ViewSwitcher pages = card.findViewById(R.id.viewswitcher);
        assertEquals(2, pages.getChildCount());
        assertEquals("calllog", pages.getCurrentView().getTag());
        assertEquals("1 new messages",
                ((TextView) card.findViewById(R.id.smsPerdidotxt)).getText().toString());

        // Remove clears the slot and closes the card, calling and texting no one.
        card.findViewById(R.id.remove1).performClick();
        assertFalse(prefs.contains("missedCall1"));
        assertFalse(prefs.contains("missedSMSdate1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent hideOne = shadowOf(app).getNextStartedService();
        assertTrue(hideOne.getBooleanExtra("hideOne", false));
        assertEquals(1, hideOne.getIntExtra("target", 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(card.isFinishing());
    }

    @Test
    public void hideOneAndHideAll() {
        command(missed(1, "missedCall"));
        command(missed(3, "missedSMS"));
        command(missed(5, "missedCall"));
        assertEquals(List.of((Object) 1, 3, 5), tabs());

        // hideOne drops only slot 3's tab and its SMS count, which then reads back as the default
        // 0.
        command(new Intent().putExtra("hideOne", true).putExtra("target", 3));
        assertEquals(List.of((Object) 1, 5), tabs());
        assertEquals(0, prefs.getInt("missedSMS3", 0));

        // hideAll (another app in front) takes every tab away but keeps the counts.
        command(new Intent().putExtra("hideAll", true));
        assertTrue(tabs().isEmpty());
        assertEquals(1, prefs.getInt("missedCall5", 0));
        command(new Intent().putExtra("hideAll", false));
        assertEquals(List.of((Object) 1, 5), tabs());
    }
}
