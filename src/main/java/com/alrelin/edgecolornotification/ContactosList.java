/*
 * Lists the device's visible contacts, each with a colored swatch whose color is kept in the
 * default SharedPreferences under the contact's lookup key. A CursorLoader queries the contacts;
 * onLoadFinished stores the cursor and starts LoadContacts, which turns rows into Contact objects
 * on a background thread, runs one phone query per contact, and sorts the result. Its
 * onPostExecute then builds the searchable, pinned-header adapter and dismisses the progress
 * dialog opened in onCreateLoader. Tapping a swatch opens an HSLFragment color dialog unless the
 * key "<lookup>force" is set, and onColorConfirmed writes the chosen color back.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.moondroid.colormixer.HSLFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lb.library.PinnedHeaderListView;
import lb.library.SearchablePinnedHeaderListViewAdapter;
import lb.library.StringArrayAlphabetIndexer;
import lb.listviewvariants.utils.CircularContactView;
import lb.listviewvariants.utils.ContactsQuery;
import lb.listviewvariants.utils.async_task_thread_pool.AsyncTaskEx;
import lb.listviewvariants.utils.async_task_thread_pool.AsyncTaskThreadPool;

/**
 * Acts both as the loader's callback target and as the listener for the color dialog, so loading
 * and color editing meet in the same fields.
 */
public class ContactosList extends Fragment implements HSLFragment.OnColorChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreateView and used for content resolver access from both the UI thread and the
     * LoadContacts background thread.
     */
    Context context;
    /**
     * Latest cursor handed over by the loader; LoadContacts reads this field instead of receiving
     * the cursor as a parameter.
     */
    private Cursor cursor;
    /**
     * The sorted list shown on screen, null until the first LoadContacts finishes; getView and
     * onColorConfirmed index it by adapter position.
     */
    private ArrayList<Contact> contacts;

    private LayoutInflater mInflater;
    private ContactsAdapter mAdapter;
    private PinnedHeaderListView mListView;

    /**
     * Stores each contact's color as a "#..." string under its lookup key, plus an optional
     * boolean under lookup + "force".
     */
    private SharedPreferences defaultPrefs;
    private String defaultColor;

    /**
     * Opened in onCreateLoader and dismissed in LoadContacts.onPostExecute.
     */
    private ProgressDialog progress;
    /**
     * Only the most recent per-contact phone query is held, so onDetach can close it if loading
     * stops midway.
     */
    private Cursor phoneCursor;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contactos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears the stored color of every contact whose force flag is false; forced colors
        // survive. After the refresh, the cleared rows fall back to defaultColor.
        if (item.getItemId() == R.id.reset_all) {
            for (Contact contacto : contacts) {
                boolean manualColor = defaultPrefs.getBoolean(contacto.lookup + "force", false);
                if (!manualColor) defaultPrefs.edit().remove(contacto.lookup).commit();
            }

            mAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();

        setHasOptionsMenu(true);

        mInflater = LayoutInflater.from(getActivity());

        RelativeLayout fragmentLayout = (RelativeLayout) inflater
                .inflate(R.layout.activity_contacts_list, container, false);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Swatch color for contacts with no stored color; if no "color" preference exists, red
        // "#ff0000" is used.
        defaultColor = defaultPrefs.getString("color", "#ff0000");

        mListView = (PinnedHeaderListView) fragmentLayout
                .findViewById(android.R.id.list);

        // Starts the chain onCreateLoader, onLoadFinished, LoadContacts. The list gets no adapter
        // until that chain completes.
        getLoaderManager().initLoader(1, null, this);

        return fragmentLayout;
    }

    /**
     * Resolves a theme attribute, following references, to the resource id it points at. An attr
     * of 0 returns 0 without touching the theme, and an attribute that is not a resource reference
     * leaves resourceId at 0.
     */
    public static int getResIdFromAttribute(final Activity activity,
                                            final int attr) {
        if (attr == 0)
            return 0;
        final TypedValue typedvalueattr = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    /**
     * Wraps the sorted contacts for the pinned-header list. The section indexer built from their
     * names supplies headers, and doFilter decides which items survive a search.
     */
    private class ContactsAdapter extends
            SearchablePinnedHeaderListViewAdapter<Contact> {
        private final AsyncTaskThreadPool mAsyncTaskThreadPool = new AsyncTaskThreadPool(
                1, 2, 10);

        private ArrayList<Contact> mContacts;

        /**
         * Letter-tile background colors, picked by row position and reused in a cycle.
         */
        private final int[] PHOTO_TEXT_BACKGROUND_COLORS;
        private final int CONTACT_PHOTO_IMAGE_SIZE;

        public ContactsAdapter(ArrayList<Contact> contactEntries) {
            // Runs before the resource lookups. The indexer receives the names in list order, so
            // the list must already be sorted by name, which LoadContacts does.
            setData(contactEntries);

            PHOTO_TEXT_BACKGROUND_COLORS = getResources().getIntArray(
                    R.array.contacts_text_background_colors);

            CONTACT_PHOTO_IMAGE_SIZE = getResources().getDimensionPixelSize(
                    R.dimen.list_item__contact_imageview_size);
        }

        @Override
        public CharSequence getSectionTitle(int sectionIndex) {
            // Sections come from the StringArrayAlphabetIndexer set in setData, so each one can be
            // cast to its AlphaBetSection to get the header text.
            return ((StringArrayAlphabetIndexer.AlphaBetSection) getSections()[sectionIndex]).getName();
        }

        public void setData(ArrayList<Contact> contacts) {
            mContacts = contacts;

            String[] generatedContactNames = generateContactNames(contacts);

            setSectionIndexer(new StringArrayAlphabetIndexer(
                    generatedContactNames, true));
        }

        /**
         * A null list gives an empty array; a contact with a null name contributes a null entry,
         * which keeps the array aligned with the positions.
         */
        private String[] generateContactNames(List<Contact> contacts) {
            ArrayList<String> contactNames = new ArrayList<String>();

            if (contacts != null) {
                for (Contact contactEntity : contacts) {
                    contactNames.add(contactEntity.displayName);
                }
            }

            return contactNames.toArray(new String[contactNames.size()]);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder viewHolder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.listview_item, parent,
                        false);

                viewHolder.friendProfileCircularContactView = (CircularContactView) convertView
                        .findViewById(R.id.listview_item__friendPhotoImageView);

                viewHolder.friendProfileCircularContactView.getTextView()
                        .setTextColor(Color.WHITE);

                viewHolder.friendName = (TextView) convertView
                        .findViewById(R.id.listview_item__friendNameTextView);

                viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);

                viewHolder.headerView = (TextView) convertView
                        .findViewById(R.id.header_text);

                convertView.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Contact contact = (Contact) getItem(position);

            String displayName = contact.displayName;
            String phoneNumber = contact.phoneNumber;

            viewHolder.friendName.setText(displayName);

            viewHolder.phoneNumber.setText(phoneNumber);

            // photoId holds the PHOTO_THUMBNAIL_URI string read in getContacts, not a numeric id.
            boolean hasThumb = !TextUtils.isEmpty(contact.photoId);

            // Stop any previously running update
            if (viewHolder.updateTask != null
                    && !viewHolder.updateTask.isCancelled()) {
                viewHolder.updateTask.cancel(true);
            }

            // Load the thumbnail directly from its content URI.
            Bitmap bitmap = null;
            if (hasThumb) {
                try {
                    // Decodes the thumbnail on the UI thread each time a row is bound. An
                    // IOException, or a stream that decodeStream cannot decode, leaves bitmap
                    // null, so the letter tile is used.
                    InputStream photo_stream = context.getContentResolver()
                            .openInputStream(Uri.parse(contact.photoId));
                    bitmap = BitmapFactory.decodeStream(photo_stream);
                    photo_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {
                viewHolder.friendProfileCircularContactView.setImageBitmap(bitmap);
            } else {
                // Enable the text view for the default contact photo
                final int backgroundColorToUse = PHOTO_TEXT_BACKGROUND_COLORS[position % PHOTO_TEXT_BACKGROUND_COLORS.length];

                if (TextUtils.isEmpty(displayName)) {
                    // The display name is completely empty! Fall back to the
                    // generic person icon
                    viewHolder.friendProfileCircularContactView
                            .setImageResource(
                                    R.drawable.ic_person_white_120dp,
                                    backgroundColorToUse);
                } else {
                    // Otherwise draw a letter tile.

                    final String initial = TextUtils.isEmpty(displayName) ? ""
                            : displayName.substring(0, 1).toUpperCase(
                            Locale.getDefault());

                    // The tile shows the first character uppercased in the default locale, so
                    // "maria" gets "M".
                    viewHolder.friendProfileCircularContactView
                            .setTextAndBackgroundColor(initial,
                                    backgroundColorToUse);
                }
            }

            // Bind the section header
            bindSectionHeader(viewHolder.headerView, null, position);

            // parseColor throws on a malformed stored string; the catch falls back to
            // defaultColor. Values written by onColorConfirmed look like "#FFFF0000", which parses
            // as opaque red.
            int defColor;
            try {
                defColor = Color.parseColor(defaultPrefs.getString(contacts.get(position).lookup, defaultColor));
            } catch (Exception e) {
                defColor = Color.parseColor(defaultColor);
            }
            LinearLayout colorChooser = (LinearLayout) convertView.findViewById(R.id.contactColor);
            // The position is stored on the swatch so the click handler reads the position of the
            // row currently bound to this recycled view, not the one captured when the listener
            // was first created.
            colorChooser.setTag(position);

            colorChooser.setBackgroundColor(defColor);

            colorChooser.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A forced color can't be edited here; the user only gets a toast and no
                    // dialog.
                    boolean forced = defaultPrefs.getBoolean(contacts.get(position).lookup + "force", false);
                    if (forced) {
                        Toast.makeText(context, getActivity().getString(R.string.this_contact_has_the_color_set_from_people_edge_remove_from_people_edge_to_change_the_color_), Toast.LENGTH_LONG).show();
                    } else {
                        int position = (Integer) v.getTag();
                        int defColor = Color.parseColor(defaultPrefs.getString(contacts.get(position).lookup, defaultColor));

                        // The dialog gets the current color to start from and the row position;
                        // onColorConfirmed takes a position to find the row and the contact.
                        HSLFragment dialog = HSLFragment.newInstance(defColor, position);
                        dialog.show(getFragmentManager(), "dialog");
                    }
                }
            });

            return convertView;
        }

        @Override
        public boolean doFilter(Contact item, CharSequence constraint) {
            // An empty constraint lets every contact through. Otherwise the match is a
            // case-insensitive substring test in the default locale: "an" matches "Daniel", and
            // nameless contacts are dropped.
            if (!TextUtils.isEmpty(constraint)) {
                final String displayName = item.displayName;
                if (TextUtils.isEmpty(displayName)
                        || !displayName.toLowerCase(Locale.getDefault())
                        .contains(
                                constraint.toString().toLowerCase(
                                        Locale.getDefault()))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns the full, unfiltered list that filtering works from.
         */
        @Override
        public ArrayList<Contact> getOriginalList() {
            return mContacts;
        }

    }

    /**
     * One contact row. contactUri is built from the id and lookup key; phoneNumber stays null when
     * the contact has no phone rows.
     */
    private static class Contact {
        Uri contactUri;
        String lookup;
        long contactId;
        String displayName;
        String photoId;
        String phoneNumber;
    }

    private static class ViewHolder {
        public CircularContactView friendProfileCircularContactView;
        TextView friendName;
        TextView phoneNumber;
        TextView headerView;

        /**
         * Only touched by the cancel check in getView.
         */
        public AsyncTaskEx<Void, Void, Bitmap> updateTask;
    }

    /**
     * Reads ContactsQuery.PROJECTION columns by position: 0 is the id and 1 the lookup key, as
     * getLookupUri(long, String) takes them, and 2 the display name. The thumbnail column is found
     * by name. A null cursor gives null, and a row that throws is skipped with the rest kept.
     */
    private ArrayList<Contact> getContacts(Cursor cursor) {

        ArrayList<Contact> contacts = null;
        this.cursor = cursor;

        if (this.cursor != null) {
            contacts = new ArrayList<Contact>();

            // Stops early if the cursor is closed while this background loop is still reading it.
            while (!this.cursor.isClosed() && cursor.moveToNext()) {
                if (cursor.isAfterLast())
                    break;

                try {

                    Contact contact = new Contact();
                    contact.contactUri = ContactsContract.Contacts.getLookupUri(
                            cursor.getLong(0), cursor.getString(1));
                    contact.contactId = cursor.getLong(0);
                    contact.displayName = cursor.getString(2);
                    contact.photoId = cursor.getString(this.cursor
                            .getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    contact.lookup = cursor.getString(1);

                    try {
                        String id = String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                        // One query per contact, filtered by CONTACT_ID, so load time grows with
                        // the contact count.
                        phoneCursor = context.getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{id}, null);
                        // Each phone row overwrites the last, so the contact keeps the final row's
                        // normalized number, which may be null.
                        while (phoneCursor.moveToNext()) {
                            contact.phoneNumber = phoneCursor.getString(phoneCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        }
                        phoneCursor.close();
                    } catch (Exception exep) {
                        phoneCursor.close();
                        // A failed phone query leaves the contact in the list with an empty number
                        // rather than dropping it.
                        contact.phoneNumber = "";
                        exep.printStackTrace();
                    }
                    contacts.add(contact);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return contacts;
    }

    /**
     * Each cleanup step has its own try, so a failure in one step does not skip the next one or
     * super.onDetach; mAdapter, for one, is null if the fragment detaches before loading finishes.
     */
    @Override
    public void onDetach() {
        try {
            phoneCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mAdapter.mAsyncTaskThreadPool.cancelAllTasks(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    private class LoadContacts extends AsyncTask<Void, Void, Void> {
        // Built and sorted off the main thread, and handed to contacts only in onPostExecute,
        // since the rows on screen read contacts meanwhile.
        private ArrayList<Contact> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Uses the cursor field set by onLoadFinished just before this task was started.
            loaded = getContacts(cursor);

            if (loaded != null && !loaded.isEmpty()) {
                // Orders by uppercased first character, treating an empty name as a space so it
                // sorts first, then by case-sensitive compareTo. So "bob" follows "Alice" because
                // 'B' - 'A' = 1, and "Anna" precedes "anna". Two null names reach compareTo,
                // throw, and are treated as equal.
                Collections.sort(loaded, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        try {
                            char s1 = TextUtils.isEmpty(lhs.displayName) ? ' ' : lhs.displayName
                                    .charAt(0);
                            char s2 = TextUtils.isEmpty(rhs.displayName) ? ' ' : rhs.displayName
                                    .charAt(0);
                            int comp = Character.toUpperCase(s1) - Character.toUpperCase(s2);
                            if (comp != 0) {
                                return comp;
                            } else {
                                return lhs.displayName.compareTo(rhs.displayName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work if the fragment was detached during loading, since getResources
            // and getActivity need an attached fragment.
            if (isAdded()) {
                contacts = loaded;
                mAdapter = new ContactsAdapter(contacts);

                // Opaque light gray, used if resolving the theme's colorBackground fails with
                // NotFoundException.
                int pinnedHeaderBackgroundColor = 0xffeeeeee;
                try {
                    pinnedHeaderBackgroundColor = getResources().getColor(
                            getResIdFromAttribute(getActivity(),
                                    android.R.attr.colorBackground));
                } catch (Resources.NotFoundException e) {
                    // ignore
                }
                System.out.println("PINNED HEADER COLOR:" + pinnedHeaderBackgroundColor);
                mAdapter.setPinnedHeaderBackgroundColor(pinnedHeaderBackgroundColor);
                mAdapter.setPinnedHeaderTextColor(getResources().getColor(R.color.pinned_header_text));
                mListView.setPinnedHeaderView(mInflater.inflate(
                        R.layout.pinned_header_listview_side_header, mListView, false));

                mListView.setAdapter(mAdapter);

                // The adapter doubles as the scroll listener, which the pinned header needs to
                // follow scrolling.
                mListView.setOnScrollListener(mAdapter);
                mListView.setEnableHeaderTransparencyChanges(false);

                try {
                    // Wrapped in a try so a dialog that has already gone away cannot stop the rest
                    // of the method.
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                super.onPostExecute(result);
            }
        }
    }

    /**
     * Live previews from the dialog are ignored; only confirmed colors are stored.
     */
    @Override
    public void onColorChange(int color) {

    }

    @Override
    public void onColorConfirmed(int color, int position) {

        // Turns the adapter position into a child index, so with first visible position 10,
        // position 12 is child 2. If the row has scrolled off, v is null and nothing is saved.
        View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());

        if (v != null) {
            LinearLayout colorear = (LinearLayout) v.findViewById(R.id.contactColor);
            // A color of -10 is handled as a reset: the swatch returns to defaultColor and both
            // the contactId and lookup keys are removed.
            if (color == -10) {
                colorear.setBackgroundColor(Color.parseColor(defaultColor));
                defaultPrefs.edit().remove("" + contacts.get(position).contactId).commit();
                defaultPrefs.edit().remove(contacts.get(position).lookup).commit();
            } else {
                colorear.setBackgroundColor(color);
                // "%X" writes all eight hex digits with alpha for opaque colors, e.g. 0xFF00FF00
                // becomes "#FF00FF00", which getView parses back.
                defaultPrefs.edit().putString(contacts.get(position).lookup, String.format("#%X", color)).commit();
            }
        }
    }

    /**
     * A cancelled dialog leaves the stored color and swatch unchanged.
     */
    @Override
    public void onColorCancel(int color) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shown as an indeterminate dialog; LoadContacts.onPostExecute is what dismisses it.
        progress = ProgressDialog.show(getActivity(), getActivity().getString(R.string.loading),
                getActivity().getString(R.string.loading_contacts_info), true);
        // Returns only contacts in visible groups, with no sort order, since LoadContacts sorts
        // them afterwards.
        CursorLoader cursorLoader =
                new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI, ContactsQuery.PROJECTION,
                        "in_visible_group = '1'", null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader can deliver a cursor again when contacts data changes; each delivery starts a
        // fresh LoadContacts that rebuilds the adapter.
        cursor = data;
        new LoadContacts().execute();
    }

    /**
     * Nothing is released here; the cursor field keeps the last delivered cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
