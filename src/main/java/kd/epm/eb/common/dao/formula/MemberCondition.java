/*
 * Plain serializable bean for one member-range condition, storing the member number, range code,
 * view id and removal flag behind unchecked getters and setters.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One condition of a member range: a member and a range code ({@code RangeEnum} value, as text)
 * read in a view. A condition with removeBoolean TRUE takes its members out of the range.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * Kept as text, so a RangeEnum index such as 2 arrives as "2" and must be parsed before
     * getRangeByVal can use it.
     */
    private String range;
    private String viewId;
    /**
     * Boxed, so it is null until set, and unboxing an unset flag into a boolean throws
     * NullPointerException.
     */
    private Boolean removeBoolean;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }
}
