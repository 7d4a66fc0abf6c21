/*
 * Name-to-value map of request properties.
 */
package kd.epm.eb.olap.impl.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values carried by a cube request, e.g. "REPORT_ID".
 */
public class KDProperties {

    private final Map<String, KDValue> values = new HashMap<>();

    public void setPropertyValue(String name, KDValue value) {
        // Setting a name again replaces the earlier value; a null value is accepted and then reads
        // back the same as unset.
        values.put(name, value);
    }

    /** The value, or null when none is set. */
    public KDValue getPropertyValue(String name) {
        return values.get(name);
    }
}
