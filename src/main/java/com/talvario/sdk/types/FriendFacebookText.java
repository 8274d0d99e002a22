/*
 * Holds the recipient and the post fields for one Facebook share text: name, description, picture,
 * caption and link. All fields are public and mutable, and toString prints every one.
 */
package com.talvario.sdk.types;

public class FriendFacebookText {
    public String to;
    public String name;
    public String description;
    public String picture;
    public String caption;
    public String link;

    public FriendFacebookText(String to, String name, String description, String picture, String caption, String link) {
        this.to = to;
        this.name = name;
        this.description = description;
        this.picture = picture;
        this.caption = caption;
        this.link = link;
    }

    @Override
    public String toString() {
        return "FriendFacebookText [to=" + to + ", name=" + name
                + ", description=" + description + ", picture=" + picture
                + ", caption=" + caption + ", link=" + link + "]";
    }
}
