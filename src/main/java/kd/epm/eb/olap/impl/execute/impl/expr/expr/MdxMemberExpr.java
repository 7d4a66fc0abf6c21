/*
 * Renders one rule item in three forms, reading everything from the Environment. The item is
 * looked up by name in the right-item map, and getItemMembers gives its dimension-to-member pairs.
 * memberMdx then resolves each member to a long-number path. toMdx filters those pairs and shifts
 * the period before joining them; toLeftMdx and toLeftShrekString use the rule's left members
 * instead, and toShrekString keeps raw numbers. memberMdx writes back into the environment:
 * resolving a view member sets its hasVirMember flag, so that flag only reflects members rendered
 * so far.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A rule item MBR:[name]; name is the member key of its RuleRightItemDto.
 *
 * MDX (right side): the item's members, in formula-member order, as `S`.`a`.`b` paths (S the
 * dimension short number, a!b the long number), then the fill-in (none) members of the item's
 * dataset for dimensions it does not name. One member is written bare, several as a tuple
 * (m1,m2,...). Variable members and fixed dimensions (not in the cube) are left out. The budget period is
 * shifted as PeriodOffset(<bp>,<n>,'<modelNumber>','') for an item period offset n,
 * PeriodYearOffset(<bp>,<n>,'<definePeriod>','<modelNumber>') for a year-offset variable, and
 * PeriodOffset(<bp>,(0-<shift>),'<modelNumber>','') inside @PeriodShift (shift 3 = three periods
 * back); <bp> is the item's period or `BP`.CurrentMember. With excludeCovered the dimensions of the
 * enclosing range function are left out, and nothing left gives "".
 * MDX (left side): the calculated dimension's left member `S`.`a`.`b`, a set {m1,m2} for several,
 * or ${account} when Account is calculated for a rule of another main dimension.
 * Store text: [Dim:member,Dim:member] with dimension and member numbers, item members then
 * fill-in members, one entry per dimension (the last wins); the left side lists the left
 * dimensions that have exactly one member.
 */
public class MdxMemberExpr implements IExpress {

    /**
     * Member key of the item; the same key finds the item in the right-item map and the traced
     * value in ruleMemberMap, and toString prints it.
     */
    private final String name;

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toMdx(Environment env) {
        return toMdx(env, false);
    }

    /**
     * Parts are kept in a LinkedHashMap by dimension number, so they follow getItemMembers order.
     * A later put of the budget period replaces its entry in place rather than moving it to the
     * end.
     */
    public String toMdx(Environment env, boolean excludeCovered) {
        Set<String> covered = excludeCovered && env.getSetFunCoveredDimensions() != null
                ? env.getSetFunCoveredDimensions() : Collections.emptySet();
        IModelCacheHelper modelCache = env.getModelCache();
        RuleRightItemDto item = env.getRuleRightItemDtoMap().get(name);
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Map<String, String> parts = new LinkedHashMap<>();
        Set<String> fixed = env.getFixDimension() == null ? Collections.emptySet() : env.getFixDimension();
        getItemMembers(env, item).forEach((dim, member) -> {
            // A dimension is dropped when the enclosing range function covers it or when it is
            // fixed. Every other dimension must be known to the model cache, since memberMdx reads
            // the dimension without a null check.
            if (!covered.contains(dim) && !fixed.contains(dim)) {
                parts.put(dim, memberMdx(env, modelCache.getDimension(dim), member));
            }
        });
        boolean offset = item != null && item.getPeriodOffset() != null;
        // Only the covered set is tested here, so a fixed budget period is still written when an
        // offset or shift applies; a covered one gets no offset at all.
        if (!covered.contains(bpNumber) && (offset || env.getPeriodShift() != null)) {
            String modelNumber = modelCache.getModelobj().getNumber();
            // An item that names the budget period shifts its resolved path; otherwise the shift
            // starts from `S`.CurrentMember, S being the short number.
            String bp = parts.containsKey(bpNumber) ? parts.get(bpNumber)
                    : '`' + modelCache.getDimension(bpNumber).getShortNumber() + "`.CurrentMember";
            // The year-offset form takes precedence over the plain one; without it, offset -1 and
            // model M give PeriodOffset(`S`.CurrentMember,-1,'M','').
            if (offset && item.isYearOffsetVar()) {
                bp = "PeriodYearOffset(" + bp + ',' + item.getPeriodOffset() + ",'" + item.getDefinePeriod() + "','" + modelNumber + "')";
            } else if (offset) {
                bp = "PeriodOffset(" + bp + ',' + item.getPeriodOffset() + ",'" + modelNumber + "','')";
            }
            // The environment's shift wraps whatever is already built, so both compose: shift 3 on
            // the example above gives
            // PeriodOffset(PeriodOffset(`S`.CurrentMember,-1,'M',''),(0-3),'M','').
            if (env.getPeriodShift() != null) {
                bp = "PeriodOffset(" + bp + ",(0-" + env.getPeriodShift() + "),'" + modelNumber + "','')";
            }
            parts.put(bpNumber, bp);
        }
        // One part is written bare and several as a tuple such as (`A`.`x`,`B`.`y`); with no
        // parts, tuple returns an empty string.
        return parts.size() == 1 ? parts.values().iterator().next() : tuple(parts.values(), "(", ")");
    }

    public String toLeftMdx(Environment env) {
        String calcDim = env.getCalcDimNumber() != null ? env.getCalcDimNumber() : env.getMainDimNumber();
        // Account calculated under another main dimension gives a placeholder instead of member
        // paths.
        if (SysDimensionEnum.Account.getNumber().equals(calcDim) && !calcDim.equals(env.getMainDimNumber())) {
            return "${account}";
        }
        Dimension dimension = env.getModelCache().getDimension(calcDim);
        // The calculated dimension must have an entry in the left members, as get is dereferenced
        // directly; each member passes through memberMdx and may set the view-member flag.
        List<String> members = env.getLeftMembers().get(calcDim).stream()
                .map(number -> memberMdx(env, dimension, number)).collect(Collectors.toList());
        return members.size() == 1 ? members.get(0) : tuple(members, "{", "}");
    }

    public String toLeftShrekString(Environment env) {
        Map<String, String> parts = new LinkedHashMap<>();
        env.getLeftMembers().forEach((dim, members) -> {
            // Dimensions with several or no left members are skipped, so the result is an empty
            // string when none has exactly one.
            if (members != null && members.size() == 1) {
                parts.put(dim, dim + ':' + members.iterator().next());
            }
        });
        return tuple(parts.values(), "[", "]");
    }

    @Override
    public String toShrekString(Environment env) {
        Map<String, String> parts = new LinkedHashMap<>();
        // Nothing is filtered or shifted here, unlike toMdx: every pair from getItemMembers is
        // written with raw numbers, e.g. [D1:x,D2:y].
        getItemMembers(env, env.getRuleRightItemDtoMap().get(name)).forEach((dim, member) -> parts.put(dim, dim + ':' + member));
        return tuple(parts.values(), "[", "]");
    }

    /**
     * dimension -> member number: the item's non-variable members, then the none members its
     * dataset is filled in with.
     */
    private Map<String, String> getItemMembers(Environment env, RuleRightItemDto item) {
        Map<String, String> members = new LinkedHashMap<>();
        // A missing item yields no pairs, so toShrekString gives an empty string, and so does
        // toMdx unless a period shift adds the budget period.
        if (item == null) {
            return members;
        }
        for (FormulaMemberDto member : item.getFormulaMemberList()) {
            if (!member.isVariable()) {
                members.put(member.getDimNumber(), member.getNumber());
            }
        }
        Map<Long, Map<String, Member>> fillIn = env.getFillInDefaultMap();
        if (fillIn != null && fillIn.get(item.getDataSetId()) != null) {
            // Fill-in members are keyed by the item's dataset id and added with putIfAbsent, so a
            // dimension the item names keeps the item's own member.
            fillIn.get(item.getDataSetId()).forEach((dim, member) -> members.putIfAbsent(dim, member.getNumber()));
        }
        return members;
    }

    /** The member's path; a member of the dimension's view members marks the rule. */
    private String memberMdx(Environment env, Dimension dimension, String number) {
        // The rule's view for this dimension selects the member tree for the long number; it is
        // null when there is no rule or no entry.
        Long viewId = env.getRuleDto() == null ? null : env.getRuleDto().getViewMap().get(dimension.getNumber());
        Member member = env.getModelCache().getMember(dimension.getNumber(), viewId, number);
        // Matching is by number against the dimension's view members; the flag is only ever set
        // here, never cleared.
        if (dimension.getViewMember().stream().anyMatch(m -> m.getNumber().equals(number))) {
            env.setHasVirMember(true);
        }
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member == null ? number : member.getLongNumber());
    }

    private static String tuple(java.util.Collection<String> parts, String open, String close) {
        return parts.isEmpty() ? "" : parts.stream().collect(Collectors.joining(",", open, close));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(name, ExprPanelType.Member, true);
        ReportShowBizRuleMemberBo bo = env.getRuleMemberMap().get(name);
        // A traced value from ruleMemberMap wins; its value is shown as text, or null when absent.
        if (bo != null) {
            panel.addShowStringAndValue(bo.getName(), bo.getValue() == null ? null : bo.getValue().toString());
        } else {
            // Otherwise the rule's items are searched for the first with this member key; this
            // path needs a rule in the environment.
            RuleRightItemDto item = env.getRuleDto().getRuleRightItemDto().stream()
                    .filter(i -> name.equals(i.getMemberKey())).findFirst().orElse(null);
            // Untraced items show their member names joined by dots, or MBR:[name] when no item
            // matches, always with a null value.
            panel.addShowStringAndValue(item == null ? toString() : item.getFormulaMemberList().stream()
                    .map(FormulaMemberDto::getName).collect(Collectors.joining(".")), null);
        }
        return Lists.newArrayList(panel);
    }

    /** An item does not narrow the range. */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    /** The type of the item's metric; Numeric when it names none. */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        RuleRightItemDto item = env.getRightItem(name);
        String metric = SysDimensionEnum.Metric.getNumber();
        if (item != null) {
            for (FormulaMemberDto member : item.getFormulaMemberList()) {
                // The first Metric member decides; it is looked up without a view, and an unknown
                // member falls back to Numeric.
                if (metric.equals(member.getDimNumber())) {
                    Member m = env.getModelCache().getMember(metric, null, member.getNumber());
                    return m == null ? FunReturnType.Numeric : FunReturnType.getType(m.getDatatype());
                }
            }
        }
        return FunReturnType.Numeric;
    }

    @Override
    public String toString() {
        return "MBR:[" + name + "]";
    }
}
