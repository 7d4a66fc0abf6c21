/*
 * Six ranges, each with the index that is stored and a label; a lookup goes from index to
 * constant.
 */
package kd.epm.eb.common.enums;

/**
 * A member range: which members around a given member are meant. The index is what rules store.
 */
public enum RangeEnum {
    /** the member itself */
    ONLY(1, "Self"),
    /** the member and its children */
    DIRECTSUB(2, "IChildren"),
    /** the children of the member */
    DIRECTSUB_EXCLUDE(3, "Children"),
    /** the member and all its descendants */
    ALL(4, "IDescendants"),
    /** all descendants of the member */
    ALL_EXCLUDE(5, "Descendants"),
    /** the leaves under the member; the member itself when it is a leaf */
    ALL_DETAIL(6, "Leaves");

    private final int index;
    /**
     * getName returns this label, e.g. "IChildren" for DIRECTSUB, while the inherited name() still
     * gives "DIRECTSUB".
     */
    private final String name;

    RangeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * The range with the given index, or null.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }
}
