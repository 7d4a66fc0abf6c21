/*
 * Serializable bean for one member referenced on a rule's right side. It holds the member's id,
 * number, long number and name, the number and short number of its dimension, and a variable flag.
 * The setters store values without any check.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * One explicit member of a right item.
 */
public class FormulaMemberDto implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable for as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Member id. */
    private Long id;
    private String number;
    private String longNumber;
    private String name;
    private String dimNumber;
    private String dimShortNumber;
    /**
     * Stays false until setVariable is called.
     */
    private boolean variable;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
