package com.talvario.sdk.types;

import java.util.List;

/**
 * A contact from the address book with its e-mail addresses and phone numbers.
 */
public class SimpleContact {
    public final String name;
    public final String lookupKey;
    public final List<String> emails;
    public final List<PhoneNumber> phones;
    public final String last;

    public SimpleContact(String name, String lookupKey, List<String> emails,
            List<PhoneNumber> phones, String last) {
        this.name = name;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.last = last;
    }
}
