/*
 * Origin codes of view members, kept as text; ADD, with code "1", is the only one.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** Where a view member comes from. */
public enum ViewMemberSourceEnum {
    ADD("1");

    private final String index;

    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
