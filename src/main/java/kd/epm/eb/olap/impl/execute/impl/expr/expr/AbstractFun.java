/*
 * Gives the dedicated rule functions their shared state and helpers. Each function keeps its
 * formula text and the key under which the rule's function map stores its settings. Subclasses
 * call the check helpers during validation to reject misplaced functions or bad dimension groups.
 * They call the enlarge helpers to report which dimensions widen the rule. They call
 * getRangeMembers to expand a stored member range into member numbers. The helpers that read
 * stored values look them up in the environment's function map by a key passed in.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * Base of the dedicated rule functions. funKey is the function's key in the rule's function map
 * (F`Name`n); its stored values (member ranges, dimension groups) are read under that key.
 */
public abstract class AbstractFun implements IExpress {

    /**
     * Key into the environment's function map under which this function's stored settings are
     * found.
     */
    private String funKey;
    /** The function's text in the formula. */
    private String baseStr;

    public String getBaseStr() {
        return baseStr;
    }

    public void setBaseStr(String baseStr) {
        this.baseStr = baseStr;
    }

    public String getFunKey() {
        return funKey;
    }

    public void setFunKey(String funKey) {
        this.funKey = funKey;
    }

    public abstract List<IExpress> getChildren();

    /** Union of two enlarge sets; null counts as empty. */
    protected Set<String> getRuleEnlarge(Set<String> a, Set<String> b) {
        // Insertion order keeps a's entries first and then b's new ones, and duplicates collapse.
        // For example, {Account,Entity} and {Entity,Period} give {Account,Entity,Period}.
        Set<String> result = new LinkedHashSet<>();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.addAll(b);
        }
        return result;
    }

    /**
     * A string function needs no enlargement (null) when the left side has exactly one member of
     * its dimension; otherwise it enlarges on that dimension.
     */
    protected Set<String> getStrFuncRuleEnlarge(Map<String, Set<String>> leftMembers, String dimNumber) {
        // A null map or a missing entry for dimNumber does not count as a single member, so the
        // dimension is enlarged.
        Set<String> leftMember = leftMembers == null ? null : leftMembers.get(dimNumber);
        // Example: left members {Entity: [E01]} with dimNumber Entity return null. {Entity:
        // [E01,E02]}, or no Entity entry at all, return {Entity}.
        if (leftMember != null && leftMember.size() == 1) {
            return null;
        }
        Set<String> dims = new LinkedHashSet<>();
        dims.add(dimNumber);
        return dims;
    }

    /** The dataset of the rule item memberKey. */
    protected Long getRangeDatasetId(CheckEnvironment env, String memberKey) {
        return env.getItemDataSetId(memberKey);
    }

    /**
     * CurrMBR, Parent and Ancestor may only sit inside a range function or inside GetName or
     * GetNumber.
     */
    protected void checkRangeAndGetNumberGetNameContain(CheckEnvironment env, String funcName) {
        // Two parents are consulted. The range test uses getParentToolEnum, while the
        // GetName/GetNumber test uses getSpParentToolEnum.
        ToolEnum sp = env.getSpParentToolEnum();
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum()) && sp != ToolEnum.GetName && sp != ToolEnum.GetNumber) {
            ParseExceptionCatcher.throwRangeOrGetNameException(funcName);
        }
    }

    /**
     * A text-returning function may only sit inside Concat, Right or Member, in a comparison, or
     * be assigned to a text or enum metric.
     */
    protected void checkStrFuncUsage(CheckEnvironment env, String funcName) {
        ToolEnum sp = env.getSpParentToolEnum();
        // The call passes if any one of the five conditions holds. The usage exception is thrown
        // only when none holds.
        if (sp != ToolEnum.Concat && sp != ToolEnum.Right && !(env.getParentExpress() instanceof MemberFun)
                && !env.isCompare() && !env.isTextOrEnumMetricDataType()) {
            ParseExceptionCatcher.throwStrFuncUsageException(funcName);
        }
    }

    /**
     * The dimension group stored under item must be present and name existing members.
     */
    protected void checkDimGroup(CheckEnvironment env, String funcName, FunctionItemEnum item, String funKey) {
        IRuleFunction function = env.getFunctionMap().get(funKey);
        Object value = function == null ? null : function.getValue(item.getKey());
        // A missing function, a missing item value and empty text all raise the same dimension
        // group exception.
        if (value == null || StringUtils.isEmpty(value.toString())) {
            ParseExceptionCatcher.throwDimGroupException(funcName);
        }
        // The stored value is JSON read as FormulaMemberPojo, and its referenced dimension members
        // are what get validated.
        FormulaMemberPojo pojo = JsonUtils.readValue(value.toString(), FormulaMemberPojo.class);
        List<DimMemberPojo> members = pojo == null ? null : pojo.getRefDimMembers();
        if (members == null || members.isEmpty()) {
            ParseExceptionCatcher.throwDimGroupException(funcName);
        }
        for (DimMemberPojo member : members) {
            // Entries with an empty number are skipped. A non-empty number must resolve in the
            // model cache for its own dimension, looked up with a null second argument.
            if (!StringUtils.isEmpty(member.getNumber())
                    && env.getModelCache().getMember(member.getDimNumber(), null, member.getNumber()) == null) {
                ParseExceptionCatcher.throwDimGroupException(funcName);
            }
        }
    }

    /**
     * The member numbers of the range stored under funKey ("dimmemberrange", a Base64 list of
     * MemberCondition): the included members less the removed ones.
     */
    protected Set<String> getRangeMembers(Environment env, String dimNumber, String funKey) {
        RuleFunction function = env.getFunctionMap().get(funKey);
        String range = function == null ? null : (String) function.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        // With no function or an empty range, Collections.emptySet is returned, which is
        // immutable, so callers must not add to it.
        if (StringUtils.isEmpty(range)) {
            return Collections.emptySet();
        }
        IModelCacheHelper modelCache = env.getModelCache();
        // The view for this dimension comes from the rule's view map, and 0L is used when the
        // dimension has no entry.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Set<String> members = new LinkedHashSet<>();
        Set<String> removed = new LinkedHashSet<>();
        // Each condition adds the members found by its number and its range code, which is parsed
        // with Integer.parseInt. Conditions flagged remove fill the removed set instead of the
        // result.
        for (MemberCondition condition : (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(range)) {
            Set<String> target = Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : members;
            for (Member member : modelCache.getMember(dimNumber, viewId, condition.getNumber(), Integer.parseInt(condition.getRange()))) {
                target.add(member.getNumber());
            }
        }
        // Removal runs after all conditions are read, so a member removed by any condition is
        // excluded even if another includes it. Example: an include condition yielding
        // {A01,A011,A012} and a remove condition yielding {A012} give {A01,A011}.
        members.removeAll(removed);
        return members;
    }
}
