/*
 * Resolves the dataset bound to an account member through the model cache.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class OlapUtils {

    /**
     * The dataset an account member is bound to.
     */
    public static Dataset getDatasetByAccountMember(Long modelId, String accountNumber) {
        // getOrCreate builds the model's cache when it is not already present.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The account number must name an existing member of the Account dimension, because the
        // member's dataset id is read without a null check.
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        return modelCache.getDataSet(account.getDatasetId());
    }
}
