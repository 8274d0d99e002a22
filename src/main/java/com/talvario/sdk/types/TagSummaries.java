/*
 * Holds a list of TagSummary by reference; if the list is null, toString prints "null".
 */
package com.talvario.sdk.types;

import java.util.List;

public class TagSummaries {
    
    public List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }

    @Override
    public String
    toString() 
    {
        return new StringBuilder().append("TagSummaries{tags=").append(tags).append("}").toString();
    }
    
}
