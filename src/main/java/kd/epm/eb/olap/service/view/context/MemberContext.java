/*
 * An immutable holder for a member edit. The constructor takes all five values and the getters
 * return them unchanged. Nothing is checked or defaulted, so a null passed in comes back as null,
 * and the cache helper is shared by reference.
 */
package kd.epm.eb.olap.service.view.context;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * What a member edit works on: the model, the dimension, the entity (tree model and table) holding its
 * members, and the edited view.
 */
public class MemberContext {

    private final IModelCacheHelper modelCache;
    private final String dimNumber;
    private final String memberModel;
    private final String memberTable;
    /**
     * Boxed, so it may be null; no getter replaces a null.
     */
    private final Long viewId;

    public MemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getMemberTable() {
        return memberTable;
    }

    public Long getViewId() {
        return viewId;
    }
}
