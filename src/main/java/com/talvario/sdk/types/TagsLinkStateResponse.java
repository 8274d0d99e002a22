/*
 * A server response that adds a per-tag link-state list to what AppServerResponse carries. Its
 * toString prints its own fields first, followed by the parent's string.
 */
package com.talvario.sdk.types;

import java.util.List;

public class TagsLinkStateResponse extends AppServerResponse {

    public List<TagLinkState> tags;

    /**
     * This is a non-static inner class, so creating it with new requires an enclosing
     * TagsLinkStateResponse instance.
     */
    public class TagLinkState {

        public String tagMacAddress;
        public boolean isLinked, canLink, supportsBlink, supportsBeep;

        @Override
        public String
        toString() 
        {
            final StringBuilder sb = new StringBuilder("TagLinkState{");
            sb.append("tagMacAddress='").append(tagMacAddress)
              .append('\'').append(", isLinked=").append(isLinked)
              .append(", canLink=").append(canLink)
              .append(", supportsBlink=").append(supportsBlink)
              .append(", supportsBeep=").append(supportsBeep)
              .append('}');
            return sb.toString();
        }

    }

    @Override
    public String
    toString() 
    {
        final StringBuilder sb = new StringBuilder("TagsLinkStateResponse{");
        sb.append("tags=").append(tags);
        // The parent's text is appended after the closing brace and a space.
        sb.append("} ").append(super.toString());
        return sb.toString();
    }

}
