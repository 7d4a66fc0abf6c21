package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class OlapUtils {

    /**
     * The dataset an account member is bound to.
     */
    public static Dataset getDatasetByAccountMember(Long modelId, String accountNumber) {
        Member account = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        return DatasetServiceHelper.getInstance().getDataSet(account.getDatasetId());
    }
}
