/*
 * Exercises the contacts colour screen, ContactosList, which is opened from the main activity's
 * navigation drawer. It runs against a fake contacts provider and a registered photo stream.
 * FakeContacts, which CallLightTest shares, answers queries from a static list of rows chosen by
 * URI path. setUp installs three contacts and a PNG photo for the second, and sets the flag
 * showing that the one-time settings wipe has already run before any activity launches.
 * openContactsColors clicks the drawer item, pumps the main looper until the fragment's list has
 * an adapter, and then lays the list out so that its rows exist as children. The tests then read
 * rows, swatches and stored preferences.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import lb.listviewvariants.utils.CircularContactView;
import lb.listviewvariants.utils.ContactsQuery;

/** Contacts colors (ContactosList), reached from the drawer's section 4. */
@RunWith(RobolectricTestRunner.class)
public class ContactColorsTest {

    /**
     * Fake contacts provider: each person is {id, lookup, name, number, photo uri, emails (comma
     * separated)}. Answers contacts, phone rows, phone lookup, lookup-key and email queries.
     */
    public static class FakeContacts extends ContentProvider {
        /**
         * The list is static so that tests can add rows directly and every provider instance
         * Robolectric creates sees the same people.
         */
        static final List<String[]> people = new ArrayList<String[]>();

        /**
         * Clearing first keeps rows from piling up across tests; registering under the authority
         * com.android.contacts routes ContactsContract URIs to this class.
         */
        static void install(String[]... rows) {
            people.clear();
            people.addAll(Arrays.asList(rows));
            Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        }
        /**
         * These are the columns used when a query passes no projection.
         */
        private static final String[] ALL = {"_id", "lookup", "display_name", "data1", "data4",
                "photo_thumb_uri"};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String order) {
            List<String> seg = uri.getPathSegments();
            String path = TextUtils.join("/", seg);
            // Joins the selection and its arguments with spaces and ends with a space, so the last
            // argument is also followed by whitespace for the id regex below. For example,
            // "contact_id = ?" with ["2"] gives "contact_id = ? 2 ".
            String where = selection + " " + (args == null ? "" : TextUtils.join(" ", args)) + " ";
            // The cursor takes the caller's projection, and any column this provider does not know
            // is filled with null.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : ALL);
            for (String[] p : people) {
                boolean match;
                // Routes on the path: phone_lookup/N matches the number, contacts/lookup/K matches
                // the lookup key, data/phones/I matches the id, and the bare data/phones and
                // data/emails paths match an id found as a whole word in the selection text. With
                // where "... 2 ", the regex \b2\s matches id 2, but it does not match inside "12",
                // because there is no word boundary between 1 and 2.
                if (path.equals("contacts")) match = true;
                else if (path.startsWith("phone_lookup/")) match = p[3].equals(seg.get(1));
                else if (path.startsWith("contacts/lookup/")) match = p[1].equals(seg.get(2));
                else if (path.startsWith("data/phones/")) match = p[0].equals(seg.get(2));
                else if (path.equals("data/phones") || path.equals("data/emails"))
                    match = where.matches(".*\\b" + p[0] + "\\s.*");
                else match = false;
                if (!match) continue;
                // Emails give one row per comma-separated address; every other path gives one row
                // holding the number.
                List<String> values = path.equals("data/emails")
                        ? Arrays.asList(p[5].split(",")) : Arrays.asList(p[3]);
                for (String value : values) {
                    // An empty string splits into [""], so this skip gives a person with no
                    // emails, or no number, no rows at all.
                    if (value.isEmpty()) continue;
                    Object[] row = new Object[c.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        String col = c.getColumnName(i);
                        // data1 carries the row's value, either the number or one email; data4
                        // always carries the number, and the other known columns come from the
                        // person.
                        row[i] = col.equals("data1") ? value : col.equals("data4") ? p[3]
                                : col.equals("_id") ? p[0] : col.equals("lookup") ? p[1]
                                : col.equals("display_name") ? p[2]
                                : col.equals("photo_thumb_uri") ? p[4] : null;
                    }
                    c.addRow(row);
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The same URI sits in the second contact's photo column, so the list opens this registered
     * stream for that contact's tile.
     */
    static final String PHOTO = "content://com.android.contacts/contacts/2/photo";
    private SharedPreferences prefs;
    /**
     * Set by the stream's close override, so a test can check that the list closed the photo
     * stream after reading it.
     */
    private boolean photoClosed;

    @Before
    public void setUp() throws Exception {
        FakeContacts.install(new String[]{"1", "lkBob", "bob", "+34600000001", "", ""},
                new String[]{"2", "lkAna", "Ana", "+34600000002", PHOTO, ""},
                new String[]{"3", "lkCarl", "Carl", "+34600000003", "", ""});
        // An 8×8 RGB image encoded as PNG gives bytes that a bitmap decoder can actually read.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The resolver hands out this stream when PHOTO is opened; its close override records that
        // it was closed.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse(PHOTO), new ByteArrayInputStream(png.toByteArray()) {
                    @Override public void close() { photoClosed = true; }
                });
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Home's one-time wipe of all settings has already run.
        prefs.edit().putBoolean("alert_reconfigure", true).commit();
    }

    /** Opens section 4 through the drawer and waits until the contacts are listed. */
    private ListView openContactsColors(MainActivity activity) throws Exception {
        ListView drawer = (ListView) activity.mNavigationDrawerFragment.getView();
        // Clicks position 4 with id 4, which selects the drawer's section 4.
        drawer.performItemClick(null, 4, 4);
        ListView list = null;
        // Up to 300 passes of about 10 ms each, roughly 3 s. The fragment is looked up again each
        // time, because it is attached and loaded asynchronously.
        for (int i = 0; i < 300 && (list == null || list.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ContactosList fragment = (ContactosList) activity.getSupportFragmentManager()
                    .findFragmentByTag(ContactosList.class.getName());
            if (fragment != null && fragment.getView() != null) {
                list = (ListView) fragment.getView().findViewById(android.R.id.list);
            }
            Thread.sleep(10);
        }
        // If the list never showed up, list is still null and this line fails.
        assertNotNull(list.getAdapter());
        // A ListView creates its child rows only during layout; a 720×1280 screen is tall enough
        // for all rows, so getChildAt(0..2) returns them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * The swatch's background is expected to be a ColorDrawable; any other drawable would make the
     * cast fail.
     */
    private static int swatchColor(View row) {
        return ((ColorDrawable) row.findViewById(R.id.contactColor).getBackground()).getColor();
    }

    /**
     * Searches depth-first in child order and returns the first SeekBar, or null; the colour
     * picker's hue bar is expected to be the first one it meets.
     */
    private static SeekBar firstSeekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = firstSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listsContactsAndStoresPickedColourUnderLookupKey() throws Exception {
        // An unparseable string stored under the third contact's key checks that the screen falls
        // back to the default colour.
        prefs.edit().putString("lkCarl", "not a colour").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = openContactsColors(activity);

        assertEquals(3, list.getAdapter().getCount());
        // After layout the children are in display order; comparing case-sensitively would give
        // Ana, Carl, bob because 'C' < 'b', while ignoring case gives Ana, bob, Carl.
        View ana = list.getChildAt(0), bob = list.getChildAt(1), carl = list.getChildAt(2);
        // Sorted by first letter regardless of case, section letter on each section's first row.
        assertEquals("Ana", ((TextView) ana.findViewById(R.id.listview_item__friendNameTextView)).getText().toString());
        assertEquals("bob", ((TextView) bob.findViewById(R.id.listview_item__friendNameTextView)).getText().toString());
        assertEquals("+34600000002", ((TextView) ana.findViewById(R.id.phoneNumber)).getText().toString());
        // The header shows the upper-case first letter even though the name starts lower-case.
        assertEquals("B", ((TextView) bob.findViewById(R.id.header_text)).getText().toString());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.header_text).getVisibility());
        // Photo tile for Ana, letter tile for bob.
        CircularContactView anaTile = (CircularContactView) ana.findViewById(R.id.listview_item__friendPhotoImageView);
        CircularContactView bobTile = (CircularContactView) bob.findViewById(R.id.listview_item__friendPhotoImageView);
        assertEquals(View.GONE, anaTile.getTextView().getVisibility());
        // The stream was closed after the tile decoded it.
        assertTrue(photoClosed);
        assertEquals("B", bobTile.getTextView().getText().toString());
        // No colour yet gives the default red; an unreadable stored colour falls back to it too.
        assertEquals(0xFFFF0000, swatchColor(ana));
        assertEquals(0xFFFF0000, swatchColor(carl));

        // Swatch -> picker -> hue 120 -> OK: green stored under Ana's lookup key.
        ana.findViewById(R.id.contactColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is the most recent dialog, opened by the swatch click.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Hue 120 at full saturation and value is pure green, which is stored as the ARGB string
        // "#FF00FF00".
        firstSeekBar(picker.getWindow().getDecorView()).setProgress(120);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#FF00FF00", prefs.getString("lkAna", null));
        assertEquals(0xFF00FF00, swatchColor(ana));
    }

    @Test
    public void rowsKeepTheirContactsWhileANewLoadIsSorted() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = openContactsColors(activity);
        // Collects AsyncTask work instead of running it, so the test decides exactly when the
        // background step runs.
        final List<Runnable> queued = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                queued.add(r);
            }
        });
        // A new contact that sorts first, its colour forced from People Edge.
        FakeContacts.people.add(new String[]{"4", "lkAaron", "Aaron", "+34600000004", "", ""});
        // A contact is forced by a flag stored under its lookup key followed by "force".
        prefs.edit().putBoolean("lkAaronforce", true).commit();
        ContactosList fragment = (ContactosList) activity.getSupportFragmentManager()
                .findFragmentByTag(ContactosList.class.getName());
        // Hands the fragment a fresh cursor from the fake provider, which now holds four people,
        // without waiting for the loader.
        fragment.onLoadFinished(null, activity.getContentResolver().query(
                android.provider.ContactsContract.Contacts.CONTENT_URI, ContactsQuery.PROJECTION, null, null, null));
        // Re-reads size on every pass, so any task queued while running another also runs; a
        // for-each loop would throw on such an addition.
        for (int i = 0; i < queued.size(); i++) queued.get(i).run();

        // Ana's swatch still belongs to Ana while the new list waits for the main thread.
        list.getChildAt(0).findViewById(R.id.contactColor).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Running the posted result swaps in the new sorted data, so the adapter now counts four.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void forcedColourIsRefusedAndKeptByResetAll() throws Exception {
        // The second contact gets a stored colour plus its force flag; the first gets an ordinary
        // picked colour.
        prefs.edit().putString("lkBob", "#0FAAE3").putBoolean("lkBobforce", true)
                .putString("lkAna", "#FF00FF00").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = openContactsColors(activity);
        // The dialog is kept so the identity check below can show that the click opened no picker.
        Dialog before = ShadowDialog.getLatestDialog();

        list.getChildAt(1).findViewById(R.id.contactColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.this_contact_has_the_color_set_from_people_edge_remove_from_people_edge_to_change_the_color_),
                ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
        // The six-digit string has no alpha, so the swatch is expected to be opaque, 0xFF0FAAE3.
        assertEquals(0xFF0FAAE3, swatchColor(list.getChildAt(1)));

        // The options menu as the activity builds it holds Reset all; choosing it clears the
        // colours picked here and keeps the forced one.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.reset_all));
        assertNull(prefs.getString("lkAna", null));
        assertEquals("#0FAAE3", prefs.getString("lkBob", null));
        // The third contact never had a colour written, so reset has nothing to keep for it
        // either.
        assertFalse(prefs.contains("lkCarl"));
    }
}
