/*
 * Plain id, number and name of the model, read from eb_model.
 */
package kd.epm.eb.common.cache.impl;

/** The model (one cube per dataset) the cache describes. */
public class Model extends BaseCache {
    public Model(Long id, String number, String name) {
        super(id, number, name);
    }
}
