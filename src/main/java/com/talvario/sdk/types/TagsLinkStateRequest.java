/*
 * A request that lists tag MAC addresses. It is built either from one MAC, placed in a new list,
 * or from a caller's list kept by reference.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class TagsLinkStateRequest {

    final List<String> tags;

    public TagsLinkStateRequest(String tagMAC) {
        this.tags = new ArrayList<String>();
        this.tags.add(tagMAC);
    }

    @Override
    public String
    toString() 
    {
        final StringBuilder sb = new StringBuilder("TagsLinkStateRequest{");
        sb.append("tags=").append(tags);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The list is not copied, so later changes by the caller appear in the request.
     */
    public TagsLinkStateRequest(List<String> tags) {
        this.tags = tags;
    }
}
