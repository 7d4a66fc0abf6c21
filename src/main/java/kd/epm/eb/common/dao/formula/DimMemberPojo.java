/*
 * Serializable bean holding a dimension number and a member's number and name; all fields start
 * null and are set through setters.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One member of a formula member tuple: the dimension and the chosen member.
 */
public class DimMemberPojo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String number;
    private String name;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
