/*
 * Registers member extension plugins with PluginProxyHelper under a key and runs
 * EbMemberOlapSdkHelper over them. A plugin's KDBizException from valid reaches the caller
 * unchanged, and cellToDbValue passes each extension cell of a MemberExcelVO through the plugin
 * and sets the result on the member under that field key. When several plugins share a key, their
 * extension fields are merged without repeats and the last one registered decides the converted
 * value.
 */
package kd.epm.eb.olap.sdk.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;
import kd.sdk.epm.eb.pojo.EbSdkHeader;

class EbMemberOlapSdkHelperTest {

    @Test
    void pluginValidatesMemberAndConvertsExtField() {
        Example.storeModel();
        // This plugin rejects every member whose number starts with E and converts a cell to
        // "number:text"; registering it under EPM_EB_MEMBER_EXT makes
        // getMemberExtPluginProxyHelper return it.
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
        // E1 is read from the stored model and gets the remark field set below.
        DynamicObject e1 = QueryServiceHelper.queryOne("eb_member", "id,number,name", new QFilter("number", "=", "E1").toArray());

        KDBizException e = assertThrows(KDBizException.class,
                () -> EbMemberOlapSdkHelper.valid(plugins, Example.MODEL_ID, "M1", "Entity", null, e1, true));
        assertEquals("Entity member E1 is locked", e.getMessage());

        MemberExcelVO vo = new MemberExcelVO();
        vo.setNumber("E1");
        vo.setExtFieldMap(Collections.singletonMap("remark", "north"));
        // The plugin gets E1 as the member number from vo and "north" as the cell, and returns
        // "E1:north", which lands in e1's remark.
        EbMemberOlapSdkHelper.cellToDbValue(plugins, Example.MODEL_ID, "M1", "Entity", null, vo, e1);
        assertEquals("E1:north", e1.getString("remark"));
    }

    /** Plugins under a key of their own: the fields of all are merged, and the last plugin's conversion wins. */
    @Test
    void extFieldsOfAllPluginsMergedAndLastConversionWins() {
        Example.storeModel();
        PluginProxyHelper.register("EXT_MERGE", plugin("parent", "dseq"));
        // A second plugin under the same key; its field list repeats dseq and adds " ".
        PluginProxyHelper.register("EXT_MERGE", plugin("dseq", " "));
        PluginProxyHelper<IEbMemberExtService> plugins = PluginProxyHelper.init(IEbMemberExtService.class, "EXT_MERGE");
        // The result shows dseq only once and no blank entry, after the two given fields.
        assertEquals("id,number,parent,dseq", EbMemberOlapSdkHelper.getMergeExtFieldsString(plugins, "id,number", Example.MODEL_ID, "M1", "Entity"));
        MemberExcelVO vo = new MemberExcelVO();
        vo.setExtFieldMap(Collections.singletonMap("remark", "x"));
        DynamicObject member = new DynamicObject("eb_member");
        // The second plugin's fields[0] is dseq, so "dseq" + "x" = "dseqx": the plugin registered
        // last wins.
        EbMemberOlapSdkHelper.cellToDbValue(plugins, Example.MODEL_ID, "M1", "Entity", null, vo, member);
        assertEquals("dseqx", member.getString("remark"));
    }

    /** Declares the fields and converts a cell to its first field's name followed by the text. */
    private static IEbMemberExtService plugin(String... fields) {
        // Only these two methods are overridden; the others come from IEbMemberExtService itself.
        return new IEbMemberExtService() {
            @Override
            public List<EbSdkHeader> getExtFieldPairList(Long modelId, String modelNumber, String dimNumber) {
                // One header per field name, in the given order.
                return Arrays.stream(fields).map(EbSdkHeader::new).collect(Collectors.toList());
            }

            @Override
            public Object cellToDbValue(Long modelId, String modelNumber, String dimNumber, Long viewId, String memberNumber, String fieldKey, String cellValue) {
                return fields[0] + cellValue;
            }
        };
    }
}
