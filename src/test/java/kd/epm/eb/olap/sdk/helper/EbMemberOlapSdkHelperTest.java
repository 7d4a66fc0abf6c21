package kd.epm.eb.olap.sdk.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

class EbMemberOlapSdkHelperTest {

    @Test
    void pluginValidatesMemberAndConvertsExtField() {
        Example.storeModel();
        PluginProxyHelper.register("EPM_EB_MEMBER_EXT", new IEbMemberExtService() {
            @Override
            public void valid(Long modelId, String modelNumber, String dimNumber, Long viewId, DynamicObject member, boolean update) {
                if (member.getString("number").startsWith("E")) {
                    throw new KDBizException(dimNumber + " member " + member.getString("number") + " is locked");
                }
            }

            @Override
            public Object cellToDbValue(Long modelId, String modelNumber, String dimNumber, Long viewId, String memberNumber, String fieldKey, String cellValue) {
                return memberNumber + ":" + cellValue;
            }
        });
        PluginProxyHelper<IEbMemberExtService> plugins = EbMemberOlapSdkHelper.getMemberExtPluginProxyHelper();
        DynamicObject e1 = QueryServiceHelper.queryOne("eb_member", "id,number,name", new QFilter("number", "=", "E1").toArray());

        KDBizException e = assertThrows(KDBizException.class,
                () -> EbMemberOlapSdkHelper.valid(plugins, Example.MODEL_ID, "M1", "Entity", null, e1, true));
        assertEquals("Entity member E1 is locked", e.getMessage());

        MemberExcelVO vo = new MemberExcelVO();
        vo.setNumber("E1");
        vo.setExtFieldMap(Collections.singletonMap("remark", "north"));
        EbMemberOlapSdkHelper.cellToDbValue(plugins, Example.MODEL_ID, "M1", "Entity", null, vo, e1);
        assertEquals("E1:north", e1.getString("remark"));
    }
}
