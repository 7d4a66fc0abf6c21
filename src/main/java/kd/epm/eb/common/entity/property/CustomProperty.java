/*
 * Immutable cache entry for a custom property: BaseCache keeps the id, number and name, and this
 * class adds the owning dimension's id, fixed at construction.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/** A custom property (attribute) that members of a dimension can carry. */
public class CustomProperty extends BaseCache {
    private final Long dimensionId;

    public CustomProperty(Long id, String number, String name, Long dimensionId) {
        super(id, number, name);
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
