/*
 * Tests how MemberExcelVO judges an imported Entity row: whether it is new or changed in the
 * model, and whether it is new or changed in the entity view. A SaveMemberContext is built from
 * the stored model for the Entity dimension and view Example.ENTITY_VIEW_ID. Its MemberVoUtils
 * looks up the existing member, first outside any view and then inside the view. transAggoprt
 * turns the row's aggregation text into a sign before the judgment.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

class MemberExcelVOTest {

    /**
     * The field initializer calls storedModel, so the model is saved before its cache is fetched
     * for the context.
     */
    private final SaveMemberContext context = new SaveMemberContext(ModelCacheContext.getOrCreate(storedModel()), "Entity",
            "eb_member", "eb_member", Example.ENTITY_VIEW_ID);

    private static Long storedModel() {
        Example.storeModel();
        return Example.MODEL_ID;
    }

    /** "new, changed / new in view, changed in view" of an imported Entity row. */
    private String judge(String number, String aggText) {
        MemberExcelVO vo = new MemberExcelVO();
        vo.setNumber(number);
        vo.setName(number);
        vo.transAggoprt(aggText, context);
        MemberVoUtils utils = context.getVoUtils();
        // A null view id looks up the member outside any view.
        vo.checkAddNewOrUpdate(utils, utils.getMember(null, number));
        vo.checkAddNewOrUpdateByView(utils, utils.getMember(context.getViewId(), number));
        return vo.isAddNew() + "," + vo.isUpdate() + "/" + vo.isAddNewView() + "," + vo.isUpdateView();
    }

    @Test
    void importedRowJudgedNewOrChanged() {
        // E9 does not exist yet, so the row is new both in the model and in the view.
        assertEquals("true,false/true,false", judge("E9", ""));
        assertEquals("false,true/false,true", judge("E1", "减"));
        // EG with "+" is unchanged in the model but new in the view.
        assertEquals("false,false/true,false", judge("EG", "+"));
        assertEquals("false,false/false,false", judge("E2", null));
    }

    @Test
    void aggregationTextMapsToSkipAndUnknownTextKeepsTheSign() {
        MemberExcelVO vo = new MemberExcelVO();
        vo.transAggoprt("忽略", context);
        // This aggregation text maps to the sign "~".
        assertEquals("~", vo.getAggoprt());
        vo.transAggoprt("-", context);
        // "?" is not recognised, so the "-" set by the call before stays in place.
        vo.transAggoprt("?", context);
        assertEquals("-", vo.getAggoprt());
    }
}
