/*
 * Loads the device contacts on a background thread and groups their e-mail addresses and phone
 * numbers into SimpleContact entries. loadContacts starts a new thread running ContactsQueryTask,
 * which picks the Email, Phone or generic Data provider table from the two include flags, then
 * walks the cursor and closes a contact whenever CONTACT_ID changes. Each row's value is
 * classified as e-mail or phone by the platform Patterns regexes, filtered by the excluded
 * substring and deduplicated, and addContactIfValid decides whether the finished contact is kept.
 * The resulting SimpleContacts is stored in the contacts field under the manager's monitor, posted
 * on the bus and handed to the optional callback.
 */
package com.talvario.sdk;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Patterns;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.PhoneNumber;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Loads the device's contacts with their e-mail addresses and phone numbers.
 */
public class ContactsManager extends AbstractManager {

    /**
     * Projection for the single-kind queries on the Email or Phone tables; columns are later
     * looked up by name, not by the index noted beside each entry.
     */
    static final String[] CONTACT_PROJECTION =
            new String[]{
                    ContactsContract.Data.CONTACT_ID, // 0
                    ContactsContract.Contacts.DISPLAY_NAME, // 1
                    ContactsContract.Contacts.LOOKUP_KEY, //2
                    Email.ADDRESS, // 3
                    Email.ADDRESS, // 4
                    Email.TYPE, // 5
                    "data7" // 6
            };
    SimpleContacts contacts = null;
    /**
     * Projection for the generic Data table query used when both kinds or neither are requested;
     * it includes MIMETYPE so the selection below can filter on it.
     */
    String[] dataProjection = new String[]{
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            Email.ADDRESS, // 3
            Email.TYPE, // 4
            "data7", // 5
            ContactsContract.Data.LOOKUP_KEY
    };

    ContactsManager(Model model) {
        super(model);
    }

    class ContactsQueryTask
            implements Runnable {
        /**
         * Restricts Data rows to the e-mail and phone MIME types given in selectionArgs.
         */
        String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        final boolean includeEmail;
        final boolean includePhone;
        /**
         * do not include an phone or email  that contains this substring
         */
        final String excludedSubstring;
        final Callback<SimpleContacts> callback;

        ContactsQueryTask(boolean includeEmail, boolean includePhone, String excludedSubstring, Callback<SimpleContacts> callback) {
            this.includeEmail = includeEmail;
            this.includePhone = includePhone;
            this.excludedSubstring = excludedSubstring;
            this.callback = callback;
        }

        @Override
        public void run() {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            ContentResolver cr =
                    model.getContext().getContentResolver();
            Cursor cur;

            // Asking only for e-mail or only for phone queries that kind's table and skips rows
            // with a null or empty display name; both flags true or both false fall through to the
            // Data query.
            if (includeEmail && !includePhone) {
                cur = cr.query(Email.CONTENT_URI,
                        CONTACT_PROJECTION,
                        ("((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
                                ContactsContract.Contacts.DISPLAY_NAME + " != '' ))"),
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME);
            } else if (!includeEmail && includePhone) {
                cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        CONTACT_PROJECTION,
                        ("((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
                                ContactsContract.Contacts.DISPLAY_NAME + " != '' ))"),
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME);
            } else {
                cur = cr.query(ContactsContract.Data.CONTENT_URI, dataProjection, selection,
                        selectionArgs,
                        ContactsContract.Data.DISPLAY_NAME);
            }

            // Spans the whole run, so an e-mail address shared by several contacts is kept only on
            // the first of them in display-name order.
            HashSet<String> contactsSeen = new HashSet<>();
            SimpleContacts contacts = new SimpleContacts();
            if (cur != null) {
                try {
                    // -1 means no contact has been read yet, so the first row does not flush an
                    // empty contact.
                    int currentId = -1;
                    List<String> emails = new ArrayList<>();
                    List<PhoneNumber> phones = new ArrayList<>();
                    List<String> phoneValues = new ArrayList<>();
                    String name = "";
                    String lookupKey = "";
                    String last = "";
                    int idColumnIndex = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                    int emailDisplayNameColumnIndex = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    int emailAddressColumnIndex = cur.getColumnIndex(Email.ADDRESS);
                    int phoneDisplayNameColumnIndex = cur.getColumnIndex(Email.ADDRESS);
                    int typeColumnIndex = cur.getColumnIndex(Email.TYPE);
                    int data7ColumnIndex = cur.getColumnIndex("data7");
                    int lookupColumnIndex = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                    while (cur.moveToNext()) {
                        int id = cur.getInt(idColumnIndex);
                        // data1 holds either an e-mail address or a phone number
                        String value = cur.getString(emailAddressColumnIndex);
                        String currentLast = cur.getString(data7ColumnIndex);
                        boolean isPhone = false;
                        boolean isEmail = false;
                        boolean shouldAdd = true;
                        if (value != null) {
                            isEmail = Patterns.EMAIL_ADDRESS.matcher(value).matches();
                            isPhone = Patterns.PHONE.matcher(value).matches();
                        }
                        // The type is read from the Email.TYPE column and is kept only with phone
                        // numbers.
                        int type = cur.getInt(typeColumnIndex);
                        String firstLast = cur.getString(lookupColumnIndex);

                        String currentDisplayName = cur.getString(emailDisplayNameColumnIndex);
                        // The flush runs before name, lookupKey and last are overwritten below, so
                        // the contact being closed keeps the values from its own last row. Rows of
                        // one contact are joined only while they arrive consecutively.
                        if (currentId != id && currentId != -1) {
                            addContactIfValid(emails, phones, includeEmail, includePhone, name, lookupKey, last,
                                    contacts);
                            phoneValues.clear();
                        }
                        // Values that are empty after removing spaces are skipped; other
                        // whitespace such as tabs is not removed.
                        if ((value != null) && (value.replace(" ", "").length() != 0)) {
                            if (excludedSubstring != null && value.contains(excludedSubstring)) {
                                shouldAdd = false;
                            }

                            // An e-mail match takes precedence over a phone match; phone numbers
                            // are deduplicated only within the current contact through
                            // phoneValues, which is cleared at each flush.
                            if (shouldAdd && isEmail && !emails.contains(value)) {
                                if (!contactsSeen.contains(value)) {
                                    emails.add(value);
                                    contactsSeen.add(value);
                                }
                            } else if (shouldAdd && isPhone && !phoneValues.contains(value)) {
                                phones.add(new PhoneNumber(value, type));
                                phoneValues.add(value);
                            }
                        }
                        name = currentDisplayName;
                        currentId = id;
                        lookupKey = firstLast;
                        last = currentLast;
                    }
                    // Flushes the final contact; with no rows the lists are empty and nothing is
                    // added.
                    addContactIfValid(emails, phones, includeEmail, includePhone, name, lookupKey, last,
                            contacts);
                } finally {
                    // The cursor is closed even if reading a column throws.
                    cur.close();
                }
            }

            // Locks on the manager instance while replacing the field; a null cursor still stores
            // and delivers an empty SimpleContacts.
            synchronized (ContactsManager.this) {
                ContactsManager.this.contacts = contacts;
            }

            BusProvider.getInstance().post(contacts);
            // The callback runs on this worker thread, after the bus post.
            if (callback != null) {
                callback.post(contacts);
            }
        }
    }

    /**
     * Keeps a contact only if it has at least one item of a requested kind: e-mail-only needs an
     * e-mail, phone-only needs a phone, both or neither need either. Example: includeEmail true,
     * includePhone false, one phone and no e-mail is rejected. The lists are always cleared for
     * the next contact, whether or not one was added.
     */
    private void addContactIfValid(List<String> emails,
                                   List<PhoneNumber> phones, boolean includeEmail, boolean includePhone,
                                   String name,
                                   String lookupKey,
                                   String last,
                                   SimpleContacts contacts) {
        boolean shouldAddContact = (!emails.isEmpty() || !phones.isEmpty())
                && (!includeEmail || includePhone || !emails.isEmpty())
                && (!includePhone || includeEmail || !phones.isEmpty())
                && (!includePhone || !includeEmail || !phones.isEmpty() || !emails.isEmpty());
        if (shouldAddContact) {
            contacts.add(new SimpleContact(name, lookupKey, new ArrayList<>(emails), new ArrayList<>(phones), last));
        }
        emails.clear();
        phones.clear();
    }

    /**
     * Same load without a callback; results still arrive on the bus and in the contacts field.
     */
    public void loadContacts(boolean fetch_emails, boolean fetch_phone, String exclude_filter) {
        loadContacts(fetch_emails, fetch_phone, exclude_filter, null);
    }

    /**
     * Each call starts its own thread, so overlapping calls run in parallel.
     */
    public void loadContacts(boolean fetch_emails, boolean fetch_phone, String exclude_filter, Callback<SimpleContacts> callback) {
        //does not have to be on the main thread
        new Thread(new ContactsQueryTask(fetch_emails, fetch_phone, exclude_filter, callback)).start();
    }

}
