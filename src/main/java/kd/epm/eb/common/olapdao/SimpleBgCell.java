/*
 * Stores a cell as a dimension array and a member array matched by index, plus a mutable value;
 * toBgCell turns the pair into a map-based BGCell.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cube cell as two parallel arrays: dimension numbers and their member numbers.
 */
public class SimpleBgCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] dimNumber;
    private final String[] memberNumber;
    private Object value;

    /**
     * Keeps the given arrays, not copies, so index i of dimNumber must match index i of
     * memberNumber.
     */
    public SimpleBgCell(String[] dimNumber, String[] memberNumber, Object value) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.value = value;
    }

    public String[] getDimNumber() {
        return dimNumber;
    }

    public String[] getMemberNumber() {
        return memberNumber;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public BGCell toBgCell() {
        // LinkedHashMap keeps dimension order: dimensions [Entity, Metric] with members [E1, M1]
        // give {Entity=E1, Metric=M1}. A repeated dimension keeps its first slot but takes the
        // later member.
        Map<String, String> memberMap = new LinkedHashMap<>(dimNumber.length);
        for (int i = 0; i < dimNumber.length; i++) {
            memberMap.put(dimNumber[i], memberNumber[i]);
        }
        return new BGCell(memberMap, value);
    }

    @Override
    public String toString() {
        return Arrays.toString(dimNumber) + Arrays.toString(memberNumber) + "=" + value;
    }
}
