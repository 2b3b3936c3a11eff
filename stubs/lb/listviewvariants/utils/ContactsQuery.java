// Stand-in for the list-variants sample's ContactsQuery: the contacts columns the contact list
// reads (0 _ID, 1 LOOKUP_KEY, 2 DISPLAY_NAME, then PHOTO_THUMBNAIL_URI read by name).
package lb.listviewvariants.utils;

import android.provider.ContactsContract.Contacts;

public final class ContactsQuery {

    public static final String[] PROJECTION = {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME,
            Contacts.PHOTO_THUMBNAIL_URI,
    };

    private ContactsQuery() {
    }
}
