/*
 * Loads business rules from eb_bizrule and rebuilds each stored ruledto JSON as a RuleDto. The
 * public lookups build a filter, either by business model or by rule ids with an optional model,
 * and share queryRules, which sorts by seq when asked and then deserializes. getDirectRuleByTempId
 * reads the rule ids attached to a template, in the Set<Long> form that listRule's ruleIds
 * parameter takes.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Business rules from the entity store (eb_bizrule: bizmodel, seq, ruledto as JSON).
 */
public class RuleService {

    /**
     * Eager singleton holding no state.
     */
    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /**
     * The rules of a business model (their control range), in seq order.
     */
    public List<RuleDto> listRuleByBizModel(Long bizModelId) {
        // Rules for a business model are always sorted by seq here.
        return queryRules(new QFilter("bizmodel", "=", bizModelId), true);
    }

    /**
     * The ids of the rules set directly on a template (eb_template.rules, comma-separated ids);
     * empty for a null or unknown template.
     */
    public Set<Long> getDirectRuleByTempId(Long templateId) {
        Set<Long> ruleIds = new HashSet<>();
        DynamicObject template = templateId == null ? null
                : QueryServiceHelper.queryOne("eb_template", "rules", new QFilter("id", "=", templateId).toArray());
        // A missing template or a null rules value gives an empty set. Ids are trimmed, so "101,
        // 102" gives {101, 102}; repeated ids collapse, and a part that is not a number makes
        // Long.parseLong throw.
        if (template != null && template.getString("rules") != null) {
            for (String id : template.getString("rules").split(",")) {
                ruleIds.add(Long.parseLong(id.trim()));
            }
        }
        return ruleIds;
    }

    /**
     * The rules with the given ids, of the business model when bizModelId is set; in seq order
     * when bySeq. The list may be changed by the caller.
     */
    public List<RuleDto> listRule(Long bizModelId, boolean bySeq, Set<Long> ruleIds) {
        // ruleIds feed an "in" condition; the business-model condition is added only when
        // bizModelId is non-null.
        QFilter filter = new QFilter("id", "in", ruleIds);
        if (bizModelId != null) {
            filter.and("bizmodel", "=", bizModelId);
        }
        return queryRules(filter, bySeq);
    }

    private List<RuleDto> queryRules(QFilter filter, boolean bySeq) {
        // The result is copied into an ArrayList so that it can be sorted in place and returned as
        // a new list the caller may change.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("eb_bizrule", "seq,ruledto", filter.toArray()));
        if (bySeq) {
            // List.sort is stable, so rows with equal seq keep the order in which the query
            // returned them.
            rows.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
        }
        List<RuleDto> rules = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Each row becomes a separate RuleDto built from its own JSON.
            rules.add(SerializationUtils.fromJsonString(row.getString("ruledto"), RuleDto.class));
        }
        return rules;
    }
}
