/*
 * A contract for member-maintenance plugins in which every method defaults to doing nothing or
 * answering null, so a plugin overrides only what it needs. The null default is the answer that
 * PluginProxyHelper.callReplace leaves out.
 */
package kd.sdk.epm.eb.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.epm.eb.pojo.EbSdkHeader;

/**
 * Plugin for member maintenance, registered under "EPM_EB_MEMBER_EXT". A plugin implements what it
 * needs; a null answer means it has nothing to add.
 */
public interface IEbMemberExtService {

    /**
     * Checks a member (a copy) before it is saved; throws to reject it.
     */
    default void valid(Long modelId, String modelNumber, String dimNumber, Long viewId, DynamicObject member, boolean update) {
    }

    /**
     * The extension fields of the dimension's members.
     */
    default List<EbSdkHeader> getExtFieldPairList(Long modelId, String modelNumber, String dimNumber) {
        // Null rather than an empty list, so callReplace adds nothing from this plugin.
        return null;
    }

    /**
     * The value to store in an extension field for the text of an imported cell.
     */
    default Object cellToDbValue(Long modelId, String modelNumber, String dimNumber, Long viewId, String memberNumber,
                                 String fieldKey, String cellValue) {
        // Null means this plugin does no conversion, and callReplace drops the answer.
        return null;
    }
}
