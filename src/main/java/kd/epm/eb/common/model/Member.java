/*
 * Request-side member tied at construction to its Dimension, with id, number and long number null
 * until set.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/** A member in a query request. */
public class Member implements Serializable {
    /**
     * Fixed at construction, but the member enters that dimension's list only through
     * Dimension.add.
     */
    private final Dimension dimension;
    private Long id;
    private String number;
    private String longNumber;

    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
