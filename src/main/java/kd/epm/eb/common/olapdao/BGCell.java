/*
 * Mutable cube cell: the dimension-to-member map is fixed by reference and the value can be
 * replaced; toString prints map=value, e.g. {Account=A1}=5.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Map;

/**
 * One cube cell: dimension number to member number, and its value.
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, not copied, so later changes to the caller's map show here.
     */
    private final Map<String, String> memberMap;
    private Object value;

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
