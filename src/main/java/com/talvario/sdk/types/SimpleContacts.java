/*
 * Growable list of address-book contacts; add appends in call order and keeps duplicates.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class SimpleContacts {
    public final List<SimpleContact> contacts = new ArrayList<>();

    public void add(SimpleContact contact) {
        contacts.add(contact);
    }
}
