/*
 * Immutable holder that pairs a dimension number with the members of one page.
 */
package kd.epm.eb.olap.entity;

import java.util.Collection;

/**
 * One page of one dimension: the dimension number and the members of that page.
 */
public class DimPage {

    private final String dimNumber;
    private final Collection<String> members;

    public DimPage(String dimNumber, Collection<String> members) {
        this.dimNumber = dimNumber;
        // The collection is stored as passed, not copied, so later changes made by the caller show
        // through getMembers.
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Collection<String> getMembers() {
        return members;
    }
}
