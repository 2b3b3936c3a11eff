/*
 * Exercises EdgeContactPagerActivity with its two pages, favourite contacts and favourite apps,
 * plus AllAppsActivity for choosing apps. setUp installs two fake contacts, derives the
 * device-bound premium key, and marks the hint as seen and today's store check as done. Tests seed
 * default SharedPreferences, open the pager and reach each page through its fragment's view. They
 * act through clicks, touches or the activity's public handlers, then check preferences, view
 * visibility and the next started activity. Stored state uses "jcontactN" JSON for contact slots,
 * "appPkgN" for app slots, a colour and a "force" flag keyed by the contact's lookup key, and
 * premium flags keyed by Utils.encrypt values. Slot 3 on either page stays locked and hidden until
 * a premium flag exists, and taps on it answer with the purchase toast.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import inapp.utils.IabHelper;
import inapp.utils.Inventory;
import inapp.utils.Purchase;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * EdgeContactPagerActivity, EdgeContactsChooser (favourite contacts) and EdgeAppsChooser with
 * AllAppsActivity (favourite apps).
 */
@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    private SharedPreferences prefs;
    /**
     * Preference name of the device-bound premium flag: Utils.encrypt of this device's ANDROID_ID.
     * Setting it true unlocks the locked slots on the next open().
     */
    private String premiumKey;

    @Before
    public void setUp() {
        // Each row gives contact id, lookup key, display name, phone number, an empty field and
        // comma-separated addresses. The second row's two addresses drive the address-picker test.
        ContactColorsTest.FakeContacts.install(
                new String[]{"2", "lkAna", "Ana", "+34600000002", "", "ana@home.es"},
                new String[]{"1", "lkBob", "bob", "+34600000001", "", "bob@work.es,bob@home.es"});
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        premiumKey = Utils.encrypt(android.provider.Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));
        // The hint was seen and today's store check is done, unless a test says otherwise.
        prefs.edit().putBoolean("edgeslideup", true).putInt("dayofyear", Utils.dayofyear()).commit();
    }

    @After
    public void tearDown() {
        // testInventory is static, so without this reset a recorded purchase would carry into
        // later tests.
        IabHelper.testInventory = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume. The idle then runs work posted
     * to the main looper, so both pages are attached before the test touches them.
     */
    private static EdgeContactPagerActivity open() {
        EdgeContactPagerActivity activity = Robolectric.buildActivity(EdgeContactPagerActivity.class)
                .setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the root view of the first attached fragment of the given type, or null. Both pages
     * are found at once because the pager keeps both fragments attached.
     */
    private static View page(Activity activity, Class<? extends Fragment> type) {
        for (Fragment f : ((EdgeContactPagerActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    /**
     * false skips the smooth scroll; the idle lets page-change callbacks run before the test
     * continues.
     */
    private static void setPage(Activity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.viewpager_default)).setCurrentItem(page, false);
        idle();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View button(View page, int panel, int index) {
        // The extras panel holds one container whose children are the action buttons. In these
        // tests index 0 calls, 1 sends SMS, 2 opens the messaging app and 3 sends email.
        return ((ViewGroup) ((ViewGroup) page.findViewById(panel)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Same JSON shape the pick test reads back from "jcontact1": keys nombre, id, telefono and
     * lookup.
     */
    private static String contact(String name, String id, String phone, String lookup) throws Exception {
        return new JSONObject().put("nombre", name).put("id", id).put("telefono", phone)
                .put("lookup", lookup).toString();
    }

    /** Installs the launchable app "Notes" (com.example.notes) with a 0xFF123456 icon. */
    private static void installNotes() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, "com.example.notes.Main");
        // The activity and its MAIN/LAUNCHER filter make the package appear in AllAppsActivity's
        // list and make it launchable from a slot.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // A solid colour icon lets the slot test identify the drawable by its colour.
        pm.setUnbadgedApplicationIcon(info.packageName, new ColorDrawable(0xFF123456));
    }

    // ---- 14: the pager ----

    @Test
    public void pagerShowsBothPagesAndTheHintOnlyOnFirstRun() {
        // Removing the flag makes this a first run, so the hint dialog should appear.
        prefs.edit().remove("edgeslideup").commit();
        EdgeContactPagerActivity activity = open();
        CircleIndicator indicator = (CircleIndicator) activity.findViewById(R.id.indicator_default);
        // One indicator dot per page.
        assertEquals(2, indicator.getChildCount());
        assertNotNull(page(activity, EdgeContactsChooser.class));
        assertNotNull(page(activity, EdgeAppsChooser.class));
        setPage(activity, 1);
        assertEquals(1, indicator.getmCurrentPosition());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The flag is written once the hint shows, which is why the second open below creates no
        // new dialog.
        assertTrue(prefs.getBoolean("edgeslideup", false));
        // The edge tab is asked to hide while the pager shows.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(EdgeStarterService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("hide", false));

        open();
        // No new dialog was shown, so the latest one is still the first run's hint instance.
        assertSame(hint, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAndSlotButtonsGoToTheCurrentPage() throws Exception {
        // One filled contact slot and one filled app slot let both pages enter edit mode with a
        // delete button on slot 1.
        prefs.edit().putString("jcontact1", contact("Ana", "2", "+34600000002", "lkAna"))
                .putString("lkAna", "#0FAAE3").putString("appPkg1", "com.example.notes").commit();
        EdgeContactPagerActivity activity = open();
        View contacts = page(activity, EdgeContactsChooser.class);
        View apps = page(activity, EdgeAppsChooser.class);
        contacts.findViewById(R.id.edgeContactsSettings).performClick();
        apps.findViewById(R.id.edgeContactsSettings).performClick();

        // Page 0: Back leaves the contacts page's edit mode only.
        activity.onBackPressed();
        assertEquals(View.GONE, contacts.findViewById(R.id.delete1).getVisibility());
        assertEquals(View.VISIBLE, apps.findViewById(R.id.delete1).getVisibility());
        // Page 1: delete 1 removes the app slot, not the contact slot; Back leaves its edit mode.
        setPage(activity, 1);
        // Both pages have a view with id delete1; the handler picks the slot by the current page,
        // so only "appPkg1" goes.
        activity.delete(apps.findViewById(R.id.delete1));
        assertFalse(prefs.contains("appPkg1"));
        assertTrue(prefs.contains("jcontact1"));
        activity.onBackPressed();
        assertEquals(View.GONE, apps.findViewById(R.id.search1).getVisibility());
        // The contact actions belong to page 0 only.
        activity.doCall(button(contacts, R.id.extra1, 0));
        assertNull(nextStarted(activity));

        setPage(activity, 0);
        activity.delete(contacts.findViewById(R.id.delete1));
        assertFalse(prefs.contains("jcontact1"));
        // Back outside edit mode slides the page out and closes the pager.
        activity.onBackPressed();
        // The slide-out runs as an animation on the main looper, and two seconds are enough for it
        // to finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    private static void touch(View view, int action, float y) {
        // Down time 0, x 10 and meta state 0; only the action and the y coordinate vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void swipeUpInEditModeLeavesItAndTheNextSwipeClosesThePager() {
        prefs.edit().putString("appPkg1", "com.example.notes").commit();
        EdgeContactPagerActivity activity = open();
        // Swipe distance: 100 dp in pixels, so the gesture is screen-density independent.
        int far = Utils.dpToPixels(100, activity.getResources());
        View apps = page(activity, EdgeAppsChooser.class);
        apps.findViewById(R.id.edgeContactsSettings).performClick();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at y 1000 and MOVE and UP at 1000 - far is an upward swipe of 100 dp.
            touch(apps.findViewById(R.id.linearholder), action, action == MotionEvent.ACTION_DOWN ? 1000 : 1000 - far);
        }
        assertEquals(View.GONE, apps.findViewById(R.id.search1).getVisibility());
        assertFalse(activity.isFinishing());
        // The second swipe sends no UP, so the close already starts on the move.
        touch(apps.findViewById(R.id.linearholder), MotionEvent.ACTION_DOWN, 1000);
        touch(apps.findViewById(R.id.linearholder), MotionEvent.ACTION_MOVE, 1000 - far);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnAnEmptySlotOpensItsChooserOnce() {
        EdgeContactPagerActivity activity = open();
        for (Class<? extends Fragment> type : java.util.Arrays.asList(EdgeContactsChooser.class, EdgeAppsChooser.class)) {
            View slot = page(activity, type).findViewById(R.id.circularContactView1);
            touch(slot, MotionEvent.ACTION_DOWN, 10);
            // Held for a second, longer than the long-press timeout, so the press counts as a long
            // press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            touch(slot, MotionEvent.ACTION_UP, 10);
            idle();
            assertNotNull(nextStarted(activity));
            // Exactly one activity started, so the UP after a long press does not also count as a
            // click.
            assertNull(nextStarted(activity));
        }
    }

    @Test
    public void lockedSlotOffersPurchaseThatEndsNotBought() {
        EdgeContactPagerActivity activity = open();
        View contacts = page(activity, EdgeContactsChooser.class);
        for (int i = 0; i < 2; i++) {
            // Cleared each round so the latest toast comes from this tap, showing a second attempt
            // answers the same way.
            ShadowToast.reset();
            contacts.findViewById(R.id.circularContactView3).performClick();
            idle();
            assertEquals(activity.getString(R.string.people_edge_premium_canceled_or_already_purchased),
                    ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextStarted(activity));
        // Neither the device key nor the account key received a flag after the unpaid purchase.
        assertFalse(prefs.getBoolean(premiumKey, false));
        assertFalse(prefs.getBoolean(Utils.encrypt(Utils.getEmail(activity)), false));
    }

    @Test
    public void purchaseFoundByTheDailyStoreCheckUnlocksSlots() {
        // Without today's "dayofyear", open() runs the store check.
        prefs.edit().remove("dayofyear").commit();
        Inventory inventory = new Inventory();
        // The payload names another account, yet the flag lands under the device key.
        inventory.addPurchase(new Purchase(Utils.PEOPLE_EDGE_CONTACT_SKU, "someone@else.es"));
        IabHelper.testInventory = inventory;
        open();
        assertTrue(prefs.getBoolean(premiumKey, false));

        // The first open stored the flag; this second open reads it, so slot 3 is unlocked and
        // opens the contact picker.
        EdgeContactPagerActivity activity = open();
        page(activity, EdgeContactsChooser.class).findViewById(R.id.circularContactView3).performClick();
        assertEquals(Intent.ACTION_PICK, nextStarted(activity).getAction());
    }

    // ---- 15: favourite contacts ----

    @Test
    public void pickedContactFillsSlotAndCallDialsIt() throws Exception {
        EdgeContactPagerActivity activity = open();
        View contacts = page(activity, EdgeContactsChooser.class);
        contacts.findViewById(R.id.circularContactView1).performClick();
        Intent pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // Phone row id 2 matches the first fake contact's id, which fills slot 1 with that
        // contact.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.contacts/data/phones/2")));

        JSONObject saved = new JSONObject(prefs.getString("jcontact1", ""));
        assertEquals("Ana", saved.getString("nombre"));
        assertEquals("2", saved.getString("id"));
        assertEquals("+34600000002", saved.getString("telefono"));
        assertEquals("lkAna", saved.getString("lookup"));
        // Picking also gives the contact a colour under its lookup key and sets that key plus
        // "force".
        assertEquals("#0FAAE3", prefs.getString("lkAna", null));
        assertTrue(prefs.getBoolean("lkAnaforce", false));
        assertEquals("Ana", ((TextView) contacts.findViewById(R.id.name1)).getText().toString());

        // A tap on a filled slot outside edit mode opens its extras panel instead of the picker.
        contacts.findViewById(R.id.circularContactView1).performClick();
        View panel = contacts.findViewById(R.id.extra1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        button(contacts, R.id.extra1, 0).performClick();
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34600000002", call.getDataString());
        // Placing the call also closes the pager.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extrasPanelSendsSmsWhatsappAndEmail() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installed so the messaging action can target the package, which is checked on the intent
        // below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        prefs.edit().putString("jcontact1", contact("Ana", "2", "+34600000002", "lkAna"))
                .putString("jcontact2", contact("bob", "1", "+34600000001", "lkBob")).commit();
        EdgeContactPagerActivity activity = open();
        View contacts = page(activity, EdgeContactsChooser.class);

        // One address: straight to the mail chooser.
        contacts.findViewById(R.id.circularContactView1).performClick();
        button(contacts, R.id.extra1, 3).performClick();
        // The mail intent comes wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana@home.es", mail.getData().getSchemeSpecificPart());

        // Tapping slot 2 moves the panel there; two addresses open the picker first.
        contacts.findViewById(R.id.circularContactView2).performClick();
        assertEquals(View.GONE, contacts.findViewById(R.id.extra1).getVisibility());
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.wassap2).getVisibility());
        button(contacts, R.id.extra2, 3).performClick();
        idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView addresses = picker.getListView();
        assertEquals(2, addresses.getAdapter().getCount());
        // Position 1 picks the second of the contact's two addresses.
        addresses.performItemClick(null, 1, 1);
        idle();
        mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("bob@home.es", mail.getData().getSchemeSpecificPart());

        button(contacts, R.id.extra2, 2).performClick();
        Intent wassap = nextStarted(activity);
        assertEquals("smsto:+34600000001", wassap.getDataString());
        assertEquals("com.whatsapp", wassap.getPackage());
        button(contacts, R.id.extra2, 1).performClick();
        Intent sms = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getScheme());
        assertEquals("+34600000001", sms.getData().getSchemeSpecificPart());
    }

    @Test
    public void contactEditModeDeletesAndSearchesAndPremiumUnlocksSlots() throws Exception {
        // "missedCalldate1" is tied to slot 1 and must go with it on delete. Slot 3 holds a
        // contact that stays hidden while locked.
        prefs.edit().putString("jcontact1", contact("Ana", "2", "+34600000002", "lkAna"))
                .putString("lkAna", "#0FAAE3").putBoolean("lkAnaforce", true)
                .putLong("missedCalldate1", 5L)
                .putString("jcontact3", contact("bob", "1", "+34600000001", "lkBob")).commit();
        EdgeContactPagerActivity activity = open();
        View contacts = page(activity, EdgeContactsChooser.class);
        // Without premium the stored slot 3 is not shown.
        assertEquals("", ((TextView) contacts.findViewById(R.id.name3)).getText().toString());
        contacts.findViewById(R.id.edgeContactsSettings).performClick();
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.search1).getVisibility());
        // Delete buttons appear only on filled, unlocked slots: slot 2 is empty and slot 3 is
        // locked.
        assertEquals(View.GONE, contacts.findViewById(R.id.delete2).getVisibility());
        assertEquals(View.GONE, contacts.findViewById(R.id.delete3).getVisibility());

        activity.search(contacts.findViewById(R.id.search1));
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, search.intent.getAction());
        // Results for fragment-started activities carry the fragment's index in the upper 16 bits,
        // so the mask leaves the slot number.
        assertEquals(1, search.requestCode & 0xffff);
        activity.delete(contacts.findViewById(R.id.delete1));
        assertFalse(prefs.contains("jcontact1"));
        assertFalse(prefs.contains("lkAna"));
        // Deleting a slot also removes the contact's colour and "force" keys.
        assertFalse(prefs.contains("lkAnaforce"));
        assertFalse(prefs.contains("missedCalldate1"));

        // With the device flag set, the reopened pager shows slot 3 and lets empty slot 4 start a
        // pick with request code 4.
        prefs.edit().putBoolean(premiumKey, true).commit();
        activity = open();
        contacts = page(activity, EdgeContactsChooser.class);
        assertEquals("bob", ((TextView) contacts.findViewById(R.id.name3)).getText().toString());
        contacts.findViewById(R.id.circularContactView4).performClick();
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xffff);
    }

    // ---- 16: favourite apps ----

    @Test
    public void appChosenInAllAppsFillsSlotAndLaunches() {
        installNotes();
        EdgeContactPagerActivity activity = open();
        setPage(activity, 1);
        View apps = page(activity, EdgeAppsChooser.class);
        apps.findViewById(R.id.circularContactView1).performClick();
        Intent choose = nextStarted(activity);
        assertEquals(AllAppsActivity.class.getName(), choose.getComponent().getClassName());
        // The slot number travels as "position" and comes back to pick the "appPkgN" key.
        assertEquals(1, choose.getIntExtra("position", 0));

        AllAppsActivity all = Robolectric.buildActivity(AllAppsActivity.class, choose).setup().get();
        // AllAppsActivity's content is a single ListView; each row is a TextView showing the app
        // label.
        ListView list = (ListView) ((ViewGroup) all.findViewById(android.R.id.content)).getChildAt(0);
        int notes = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals("Notes")) notes = i;
        }
        list.performItemClick(null, notes, notes);
        assertTrue(all.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());
        // AllAppsActivity writes the chosen package itself before finishing.
        assertEquals("com.example.notes", prefs.getString("appPkg1", null));

        // Handing the result back makes the pager refresh the slot's icon.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, shadowOf(all).getResultIntent());
        ImageView slot = (ImageView) apps.findViewById(R.id.circularContactView1);
        assertEquals(0xFF123456, ((ColorDrawable) slot.getDrawable()).getColor());
        slot.performClick();
        assertEquals("com.example.notes", nextStarted(activity).getComponent().getPackageName());
    }

    @Test
    public void appEditModeAndLockedSlots() {
        installNotes();
        // Slot 3 also holds the app, but it stays locked until premium.
        prefs.edit().putString("appPkg1", "com.example.notes").putString("appPkg3", "com.example.notes").commit();
        EdgeContactPagerActivity activity = open();
        setPage(activity, 1);
        View apps = page(activity, EdgeAppsChooser.class);
        // Locked slot 3: its stored app is neither shown nor launched; a tap offers the purchase.
        apps.findViewById(R.id.circularContactView3).performClick();
        idle();
        assertNull(nextStarted(activity));
        assertEquals(activity.getString(R.string.people_edge_premium_canceled_or_already_purchased),
                ShadowToast.getTextOfLatestToast());

        apps.findViewById(R.id.edgeContactsSettings).performClick();
        assertEquals(View.VISIBLE, apps.findViewById(R.id.delete1).getVisibility());
        // No delete button on the locked slot even though it has a stored package.
        assertEquals(View.GONE, apps.findViewById(R.id.delete3).getVisibility());
        // In edit mode a tap on a filled slot launches nothing.
        apps.findViewById(R.id.circularContactView1).performClick();
        assertNull(nextStarted(activity));
        // Search on slot 1 opens the app list for that slot again.
        activity.search(apps.findViewById(R.id.search1));
        assertEquals(1, nextStarted(activity).getIntExtra("position", 0));

        prefs.edit().putBoolean(premiumKey, true).commit();
        activity = open();
        setPage(activity, 1);
        page(activity, EdgeAppsChooser.class).findViewById(R.id.circularContactView3).performClick();
        assertEquals("com.example.notes", nextStarted(activity).getComponent().getPackageName());
    }
}
