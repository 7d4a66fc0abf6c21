/*
 * Immutable cache entry for one value of a custom property, holding a link to its owning property
 * and an integer order fixed at construction.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/** One value of a custom property; its global order is the value the MDX engine compares. */
public class CustomPropertyValue extends BaseCache {
    private final CustomProperty prop;
    private final int globalOrder;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop, int globalOrder) {
        super(id, number, name);
        this.prop = prop;
        this.globalOrder = globalOrder;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public int getGlobalOrder() {
        return globalOrder;
    }
}
