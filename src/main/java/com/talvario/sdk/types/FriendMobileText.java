/*
 * Pairs a mobile number with the text to send to it; both fields are public, mutable and printed
 * by toString.
 */
package com.talvario.sdk.types;

public class FriendMobileText {
    public String mobile;
    public String text;

    public FriendMobileText(String mobile, String text) {
        this.mobile = mobile;
        this.text = text;
    }

    @Override
    public String toString() {
        return "FriendMobileText [mobile=" + mobile + ", text=" + text + "]";
    }
}
