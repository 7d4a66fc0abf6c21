/*
 * A mutable, serializable bean with two properties, both null until set; the map is stored and
 * returned as the same instance, not copied.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * One cell for display: its members by dimension number and its value as text.
 */
public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dimensionAndMemberStringMap;
    /**
     * The value already as text, so no number or date conversion happens in this class.
     */
    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
