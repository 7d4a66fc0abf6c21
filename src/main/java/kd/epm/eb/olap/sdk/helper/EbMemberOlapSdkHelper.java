/*
 * Bridges member maintenance to the extension plugins that are registered for member handling. It
 * runs their validation, collects the extra field numbers they declare, and turns imported Excel
 * cell text into values stored on the member entity. Each method except the proxy factory takes
 * the proxy from getMemberExtPluginProxyHelper. The three methods that read the plugin list return
 * early when no plugins are registered. cellToDbValue first fills the VO's value map through
 * setExtFieldValueMapIfNull and then copies that map onto the entity.
 */
package kd.epm.eb.olap.sdk.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sdk.helper.EbSdkHelper;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;
import kd.sdk.epm.eb.pojo.EbSdkHeader;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class EbMemberOlapSdkHelper {

	public static PluginProxyHelper<IEbMemberExtService> getMemberExtPluginProxyHelper() {
		return PluginProxyHelper.init(IEbMemberExtService.class, "EPM_EB_MEMBER_EXT");
	}

	/**
	 * 成员的插件校验，如有则执行所有插件的，无则不执行
	 */
	public static void valid(PluginProxyHelper<IEbMemberExtService> pluginProxyHelper, Long modelId, String modelNumber, String dimNumber, Long viewId, DynamicObject memberDynamicObject, boolean update) {
		if (CollectionUtils.isEmpty(pluginProxyHelper.getPlugins()) || memberDynamicObject == null) {
			return;
		}
		// Plugins are given a clone made by OrmUtils.clone, not the caller's own member object.
		final DynamicObject dynamicObject = (DynamicObject) OrmUtils.clone(memberDynamicObject, true, false);
		// Nothing comes back from this call, so any rejection has to be raised by the plugin calls
		// themselves.
		pluginProxyHelper.runReplace(item -> item.valid(modelId, modelNumber, dimNumber, viewId, dynamicObject, update));
	}

	public static List<String> getExtFieldStringList(PluginProxyHelper<IEbMemberExtService> pluginProxyHelper, Long modelId, String modelNumber, String dimNumber) {
		// callReplace yields one header list per plugin result, and any of them may be null or
		// empty.
		List<List<EbSdkHeader>> extFieldHeaderLists = pluginProxyHelper.callReplace(item -> item.getExtFieldPairList(modelId, modelNumber, dimNumber));
		if (CollectionUtils.isEmpty(extFieldHeaderLists)) {
			return Collections.emptyList();
		}
		// Flattens all plugins' headers, drops null headers and blank numbers, and removes
		// duplicates in first-seen order; for example [[a,b],[b,c]] gives [a,b,c].
		List<String> extFieldStringList = extFieldHeaderLists.stream()
				.filter(CollectionUtils::isNotEmpty)
				.flatMap(Collection::stream)
				.filter(item -> item != null && StringUtils.isNotBlank(item.getNumberString()))
				.map(EbSdkHeader::getNumberString)
				.distinct()
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(extFieldHeaderLists)) {
			return Collections.emptyList();
		}
		String treeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
		// The collected numbers are checked against the member tree model of this dimension before
		// they are returned.
		EbSdkHelper.checkExtField(extFieldStringList, treeModel);
		return extFieldStringList;
	}

	public static void cellToDbValue(PluginProxyHelper<IEbMemberExtService> pluginProxyHelper, Long modelId, String modelNumber, String dimNumber, Long viewId, MemberExcelVO memberExcelVO, DynamicObject memberDynamicObject) {

		if (CollectionUtils.isEmpty(pluginProxyHelper.getPlugins()) || MapUtils.isEmpty(memberExcelVO.getExtFieldMap()) || memberDynamicObject == null) {
			return;
		}

		// Conversion runs at most once per VO, and a value map that is already set is reused.
		setExtFieldValueMapIfNull(pluginProxyHelper, modelId, modelNumber, dimNumber, viewId, memberExcelVO);

		if (MapUtils.isNotEmpty(memberExcelVO.getExtFieldValueMap())) {
			// Each converted value is written onto the entity under the same key as the Excel
			// extra field.
			memberExcelVO.getExtFieldValueMap().forEach(memberDynamicObject::set);
		}
	}

	public static void setExtFieldValueMapIfNull(PluginProxyHelper<IEbMemberExtService> pluginProxyHelper, Long modelId, String modelNumber, String dimNumber, Long viewId,
												 MemberExcelVO memberExcelVO) {
		// Any non-null map counts as done, so a VO whose conversions produced an empty map is not
		// converted again.
		if (CollectionUtils.isEmpty(pluginProxyHelper.getPlugins()) || MapUtils.isEmpty(memberExcelVO.getExtFieldMap()) || memberExcelVO.getExtFieldValueMap() != null) {
			return;
		}
		Map<String, Object> extFieldValueMap = new HashMap<>(16);
		for (Map.Entry<String, String> entry : memberExcelVO.getExtFieldMap().entrySet()) {
			// Every plugin is asked to convert the raw cell text for this member number and field
			// key.
			List<Object> objectList = pluginProxyHelper.callReplace(item -> item.cellToDbValue(modelId, modelNumber, dimNumber, viewId, memberExcelVO.getNumber(),
					entry.getKey(), entry.getValue()));
			if (CollectionUtils.isNotEmpty(objectList)) {
				// When several results come back, the last one in the list wins, and a key with no
				// result is left out of the map.
				extFieldValueMap.put(entry.getKey(), objectList.get(objectList.size() - 1));
			}
		}
		memberExcelVO.setExtFieldValueMap(extFieldValueMap);
	}

	public static String getMergeExtFieldsString(PluginProxyHelper<IEbMemberExtService> pluginProxyHelper, String fields, Long modelId, String modelNumber, String dimNumber) {
		List<String> extFieldStringList = getExtFieldStringList(pluginProxyHelper, modelId, modelNumber, dimNumber);
		if (CollectionUtils.isNotEmpty(extFieldStringList)) {
			// For example, fields "id,number" with plugin numbers [a,b] gives "id,number,a,b";
			// with no plugin numbers, fields is returned unchanged.
			return fields + "," + String.join(",", extFieldStringList);
		}
		return fields;
	}

}
