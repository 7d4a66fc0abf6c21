/*
 * Request-side dimension with a fixed id, number and name, a settable short number and field
 * mapping, and the members asked for.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A dimension in a query request, holding the members asked for. */
public class Dimension implements Serializable {
    private final Long id;
    private final String number;
    private final String name;
    private String shortNumber;
    private String fieldMapped;
    /**
     * Keeps insertion order and duplicates.
     */
    private final List<Member> members = new ArrayList<>();

    public Dimension(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    /**
     * Creating a Member does not add it here; only this call fills the list.
     */
    public void add(Member member) {
        members.add(member);
    }

    /**
     * Hands out the backing list itself, so changes made through it change this dimension.
     */
    public Collection<Member> getMembers() {
        return members;
    }
}
