// Stand-in for the template module's TemplateService, reached through DispatchServiceHelper under
// "TemplateService": getMemberRel answers from the template rows of the entity store.
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.template.TemplateMemberModel;

public class TemplateService {

    /** The members and row relations of a template: eb_template for the page/view/variable part, eb_templatearea per area. */
    public TemplateMemberModel getMemberRel(Long modelId, Long templateId) {
        TemplateMemberModel model = new TemplateMemberModel();
        DynamicObject template = QueryServiceHelper.queryOne("eb_template", "pagemember,viewmember,vardims",
                new QFilter("id", "=", templateId).and("model", "=", modelId).toArray());
        if (template != null) {
            model.setPageMember(members(template.getString("pagemember")));
            model.setViewMember(members(template.getString("viewmember")));
            model.setVarDimSet(new LinkedHashSet<>(split(template.getString("vardims"), ",")));
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_templatearea", "areaindex,floatonwhere,rowcolmember,reldims,relrows",
                new QFilter("template", "=", templateId).toArray())) {
            TemplateMemberModel.AreaMemberRel area = new TemplateMemberModel.AreaMemberRel();
            area.setAreaIndex(row.getInt("areaindex"));
            area.setFloatOnWhere(row.get("floatonwhere") == null ? -1 : row.getInt("floatonwhere"));
            area.setRowColMember(members(row.getString("rowcolmember")));
            area.setRowMemberRelDims(split(row.getString("reldims"), ","));
            List<String[]> rel = new ArrayList<>();
            for (String r : split(row.getString("relrows"), ";")) {
                rel.add(r.split(","));
            }
            area.setRowMemberRelList(rel);
            model.getAreaMemberRelList().add(area);
        }
        return model;
    }

    /** "Dim:m1,m2;Dim2:m3" as a map of dimension to members. */
    private static Map<String, Set<String>> members(String text) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String part : split(text, ";")) {
            String[] kv = part.split(":", 2);
            map.put(kv[0], new LinkedHashSet<>(split(kv[1], ",")));
        }
        return map;
    }

    private static List<String> split(String text, String sep) {
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(sep)));
    }
}
