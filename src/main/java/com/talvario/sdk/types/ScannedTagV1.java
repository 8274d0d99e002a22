package com.talvario.sdk.types;

/**
 * A tag seen by the legacy scan. isLinked, nickname and registration are null until the server
 * and the vehicle cache have been asked.
 */
public class ScannedTagV1 {
    public final String mac;
    public final boolean activated;
    public final Boolean isLinked;
    public final String nickname;
    public final String registration;

    public ScannedTagV1(String mac, boolean activated, Boolean isLinked, String nickname,
            String registration) {
        this.mac = mac;
        this.activated = activated;
        this.isLinked = isLinked;
        this.nickname = nickname;
        this.registration = registration;
    }

    @Override
    public String toString() {
        return "ScannedTagV1 [mac=" + mac + ", activated=" + activated + ", isLinked=" + isLinked
                + ", nickname=" + nickname + ", registration=" + registration + "]";
    }
}
