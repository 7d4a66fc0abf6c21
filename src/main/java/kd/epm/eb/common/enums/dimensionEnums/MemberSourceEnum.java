/*
 * Member origin codes held as strings, so compare them with equals, not as integers.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** Where a member comes from. */
public enum MemberSourceEnum {
    CUSTOM("0"), COSMIC_INVISIBLE("1");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
