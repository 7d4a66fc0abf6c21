package kd.epm.eb.common.sdk.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EbSdkHelper {

    /**
     * Checks that each extension field a plugin declares is a field of the member entity, that
     * is, is carried by its stored rows. Throws for the first unknown field.
     */
    public static void checkExtField(List<String> fieldNames, String treeModel) {
        List<DynamicObject> rows = SaveServiceHelper.rows(treeModel);
        for (String field : fieldNames) {
            if (rows.stream().noneMatch(row -> row.getValues().containsKey(field))) {
                throw new KDBizException(ResManager.loadResFormat("扩展字段%1不是%2的字段。", "EbSdkHelper_0", "epm-eb-common", field, treeModel));
            }
        }
    }
}
