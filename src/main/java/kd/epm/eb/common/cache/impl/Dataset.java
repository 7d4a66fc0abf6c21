/*
 * Dataset value read from one eb_dataset row, carrying the business model it belongs to;
 * ModelCacheHelper keys datasets by id and groups them by that business model.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/** A dataset of the model; its number is also the cube name. */
public class Dataset extends BaseCache {
    private final Long busModelId;

    public Dataset(Long id, String number, String name, Long busModelId) {
        super(id, number, name);
        this.busModelId = busModelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    /** A dataset from its eb_dataset row. */
    public static Dataset of(DynamicObject row) {
        return new Dataset(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("busmodel"));
    }
}
