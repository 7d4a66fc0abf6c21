/*
 * SaveMemberContext extends MemberContext with state used while saving members. It picks and
 * caches one MemberVoUtils variant the first time it is asked, based on the dimension number and
 * member model. It caches the shared MemberVOAssistUtils, whose sign sets
 * MemberExcelVO.transAggoprt reads. It also holds a read-only map from view group to views, and a
 * language-sync flag whose initial value comes from a parameter.
 */
package kd.epm.eb.olap.service.view.context;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.service.view.bean.utils.AccountMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.EntityMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.ICMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVOAssistUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.UserDefinedMemberVoUtils;

public class SaveMemberContext extends MemberContext {

    public SaveMemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        super(modelCache, dimNumber, memberModel, memberTable, viewId);
    }

    /**
     * This is read once per instance, with false passed as the default. setSyncLang can override
     * it afterwards.
     */
    private boolean syncLang = BgParamUtils.loadBooleanParam("SaveMemberContext_syncLang", false);

    private MemberVoUtils voUtils = null;

    public MemberVoUtils getVoUtils() {
        // The variant is built on first call and reused after that; each variant receives this
        // context. Entity, Account and InternalCompany get their own variants. Any other dimension
        // gets the user-defined variant only when the member model is epm_userdefinedmembertree,
        // and the base class otherwise. Because this is a switch on a String, a null dimension
        // number throws NullPointerException.
        if (voUtils == null) {
            switch (this.getDimNumber()) {
                case "Entity":
                    this.voUtils = new EntityMemberVoUtils(this);
                    break;
                case "Account":
                    voUtils = new AccountMemberVoUtils(this);
                    break;
                case "InternalCompany":
                    voUtils = new ICMemberVoUtils(this);
                    break;
                default:
                    if ("epm_userdefinedmembertree".equals(this.getMemberModel())) {
                        voUtils = new UserDefinedMemberVoUtils(this);
                    } else {
                        voUtils = new MemberVoUtils(this);
                    }

            }

        }
        return this.voUtils;
    }

    private MemberVOAssistUtils assistUtils = null;

    public MemberVOAssistUtils getVoAssistUtils() {
        if (assistUtils == null) {
            // The instance is fetched once and kept for the life of this context.
            assistUtils = MemberVOAssistUtils.get();
        }
        return assistUtils;
    }

    /**
     * 关联视图
     */
    private Map<Long, Set<Long>> viewGroupViewSet;


    /**
     * This returns null until setViewGroupViewSet has been called.
     */
    public Map<Long, Set<Long>> getViewGroupViewSet() {
        return viewGroupViewSet;
    }

    public void setViewGroupViewSet(Map<Long, Set<Long>> viewGroupViewSet) {
        // The outer map is copied and each set is wrapped unmodifiable. Groups the caller adds or
        // removes later do not show up here, but changes inside the caller's sets do, because the
        // wrappers wrap those same sets. A null argument throws NullPointerException.
        Map<Long, Set<Long>> _viewGroupViewSet = Maps.newHashMapWithExpectedSize(viewGroupViewSet.size());
        viewGroupViewSet.forEach((viewGroupId, viewSet) -> {
            _viewGroupViewSet.put(viewGroupId, Collections.unmodifiableSet(viewSet));
        });
        this.viewGroupViewSet = Collections.unmodifiableMap(_viewGroupViewSet);
    }

    /**
     * 是否同步修改展示语言
     */
    public boolean isSyncLang() {
        return syncLang;
    }

    public void setSyncLang(boolean syncLang) {
        this.syncLang = syncLang;
    }

}
