/*
 * List of the user's badges from the app server.
 */
package com.talvario.sdk.types;

import java.util.List;

public class BadgesResponse extends AppServerResponse {
    public List<Badge> badges;

    @Override
    public String toString() {
        return "BadgesResponse{badges=" + badges + "} " + super.toString();
    }
}
