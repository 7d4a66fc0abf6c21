/*
 * Holds three sets of accepted texts, one per roll-up sign, built once when the single shared
 * instance is created. A text stands for a sign when the matching set contains it.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * The texts an imported row may use for each roll-up sign: the sign itself or its word.
 */
public class MemberVOAssistUtils {

    private static final MemberVOAssistUtils INSTANCE = new MemberVOAssistUtils();

    /**
     * Each set holds the enum's sign and a localized word loaded from the epm-eb-olap resources.
     * The words are loaded once, when the class is first loaded, and are not reloaded afterwards.
     */
    private final Collection<String> addSign = new HashSet<>(Arrays.asList(AggOprtEnum.ADD.getSign(),
            ResManager.loadKDString("加", "MemberVOAssistUtils_0", "epm-eb-olap")));
    private final Collection<String> subSign = new HashSet<>(Arrays.asList(AggOprtEnum.SUBSTRACT.getSign(),
            ResManager.loadKDString("减", "MemberVOAssistUtils_1", "epm-eb-olap")));
    private final Collection<String> skipSign = new HashSet<>(Arrays.asList(AggOprtEnum.SKIP.getSign(),
            ResManager.loadKDString("忽略", "MemberVOAssistUtils_2", "epm-eb-olap")));

    public static MemberVOAssistUtils get() {
        return INSTANCE;
    }

    /**
     * The getters hand out the sets themselves, not copies, so a change made through one is seen
     * by every caller.
     */
    public Collection<String> getADDSign() {
        return addSign;
    }

    public Collection<String> getSubSign() {
        return subSign;
    }

    public Collection<String> getSkipSign() {
        return skipSign;
    }
}
