/*
 * Represents a Prior(dimension, offset, set) rule expression over one dimension and turns it into
 * MDX text, editor panels, validation checks and a member-range analysis. The optional set
 * expression in setFun supplies the candidate members. When setFun is absent, or is a range set
 * that yields no members, the rule's left-hand members for the same dimension are used instead.
 * doCheck validates the dimension against the dataset and the parent expression before recursing
 * into setFun. analyzeRange delegates to setFun and falls back to the adjusted left range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计算函数前一期成员或者前第N期成员.
 * 例如expr=Prior(Dim,offset,set)
 * offset=0 代表当期
 * offset=1 代表前一期
 * offset=2 代表前第二期
 */
public class PriorFun extends SingleMemberExpr {

    /**
     * 计算成员算式,先算出集合,再从集合中取对应offset的成员
     */
    private SetFun setFun;
    /**
     * 偏离量
     */
    private Integer offset;

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setSetExpr(SetFun setFun) {
        this.setFun = setFun;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        // Members are taken in pre-order from the view's root, so every emitted set follows the
        // tree order of the rule's view rather than the order in which members were chosen.
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();
        Dimension dimension = env.getModelCache().getDimension(dimNumber);
        RuleDto ruleDto = env.getRuleDto();
        //视图id
        Map<String, Long> viewMap = ruleDto.getViewMap();
        // A dimension missing from the view map gives a null view id, which is passed on to the
        // root lookup unchanged.
        Long viewId = viewMap.get(dimNumber);
        Member rootMember = modelCache.getRootMember(dimNumber, viewId);
        List<Member> allMemberSort = dimension.sortMembersPreOrder(rootMember);
        sb.append("Prior(");
        // With dimension short number P and offset 1, the text so far is
        // "Prior(`P`.CurrentMember,1,", and the set argument plus the closing bracket follow.
        sb.append('`').append(dimension.getShortNumber()).append("`.CurrentMember").append(',').append(offset).append(',');
        if (this.setFun == null) {
            doLeftMemRangeMdx(sb, dimNumber, dimension, ruleDto, allMemberSort);
        } else if (setFun instanceof RangeMemberSetFun) {
            // The range is resolved through the inherited getRangeMembers for this function key,
            // and an empty result falls back to the left-member set.
            Set<String> rangeMembers = this.getRangeMembers(env, this.getDimNumber(), this.getFunKey());
            if (CollectionUtils.isEmpty(rangeMembers)) {
                doLeftMemRangeMdx(sb, dimNumber, dimension, ruleDto, allMemberSort);
            } else {
                // The code filters the pre-ordered list instead of iterating rangeMembers, which
                // puts the members into tree order and drops numbers that are not under the view
                // root.
                List<Member> sortedRangeMembers = allMemberSort.stream().filter(item -> rangeMembers.contains(item.getNumber())).collect(Collectors.toList());
                String rangeMemberMdx = sortedRangeMembers.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber())).collect(Collectors.joining(",", "{", "}"));
                sb.append(rangeMemberMdx);
            }
        } else if (setFun instanceof SingleMemberExpr) {
            // A single member is wrapped in braces so that Prior always receives a set.
            String str = setFun.toMdx(env);
            sb.append('{').append(str).append('}');
        } else {
            // Other set functions already emit their own set text.
            sb.append(this.setFun.toMdx(env));
        }
        sb.append(')');
        return sb.toString();
    }

    private void doLeftMemRangeMdx(StringBuilder sb, String dimNumber, Dimension dimension, RuleDto ruleDto, List<Member> allMemberSort) {
        Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
        // Left members are matched by number against the pre-ordered tree, so the output set keeps
        // tree order and each member is written as a long-number reference.
        List<Member> leftMembers = allMemberSort.stream().filter(item -> leftMemSet.contains(item.getNumber())).collect(Collectors.toList());//同一树结构
        String leftMemberMdx = leftMembers.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber())).collect(Collectors.joining(",", "{", "}"));
        sb.append(leftMemberMdx);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        // seq numbers this function's own three text panels 0, 1 and 2 under the function key. For
        // example, dimension name Period and offset 2 give "@Prior(Period,", "2,", then the set's
        // panels, then ")".
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Prior(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(this.offset + ",", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel2);

        if (setFun != null) {
            // The set's panels sit between the offset and the closing bracket and keep their own
            // keys.
            panels.addAll(setFun.toPanel(env));
        }
        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Prior is only allowed inside a parent tool that accepts range functions; anywhere else
        // it raises a range error.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }

        // 在前面参数肯定存在,无需再判断
        String currentFunDimNumber = this.getDimNumber();
        //1. 校验维度是否在数据范围内
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwPriorDimNotInDatasetException();
        }
        // The dimension is recorded against the function key so that nested expressions can find
        // it when their own compatibility check runs.
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

        //2. 校验与父表达式之间的维度兼容性
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null && (!ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension()))) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
            // The mismatch error names the parent expression's dimension next to this function's
            // dimension.
            ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, this.getDimNumber());
        }

        if (this.setFun != null) {
            // The parent pointer is set to this expression only while the child is checked, and
            // afterwards it is cleared to null rather than restored to its earlier value.
            env.setParentExpress(this);
            this.setFun.doCheck(env);
            env.setParentExpress(null);
        }
        // The account dataset check runs only after the set expression has passed its own checks.
        if (SysDimensionEnum.Account.getNumber().equals(currentFunDimNumber) && this.setFun != null) {
            checkPriorAccountMemberDataset(env);
        }
    }

    /**
     * Works out the first account member the set refers to and rejects the rule if that member
     * belongs to a different dataset from the rule's own dataset.
     */
    private void checkPriorAccountMemberDataset(CheckEnvironment env) {
        Long leftDataSetId = env.getDataSetId();
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = SysDimensionEnum.Account.getNumber();
        String firstMemNumber = null;
        //计算单个成员
        if (setFun instanceof SingleMemberExpr) {
            SingleMemberExpr singleMemberExpr = (SingleMemberExpr) setFun;
            firstMemNumber = singleMemberExpr.getMemNumber();
        } else if (setFun instanceof SimpleMemberSetFun) {
            //函数选择
            IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
            if (ruleFunction != null) {
                String memberNumber = (String) ruleFunction.getValue("dimmember");
                if (memberNumber != null) {
                    // The stored value is a comma-separated list of member numbers, and only the
                    // first entry is checked.
                    firstMemNumber = memberNumber.split(",")[0];
                }
            }
        } else if (setFun instanceof RangeMemberSetFun) {
            //范围函数选择
            IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
            if (ruleFunction != null) {
                String memberRange = (String) ruleFunction.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
                if (memberRange != null) {
                    // The range is a Base64-serialized MemberCondition list, and only the first
                    // condition's member is checked.
                    List<MemberCondition> list = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberRange);
                    if (CollectionUtils.isNotEmpty(list)) {
                        firstMemNumber = list.get(0).getNumber();
                    }
                }
            }
        }

        if (firstMemNumber == null) {
            // If no member can be determined, no dataset check is done.
            return;
        }
        Member member = modelCache.getMember(dimNumber, null, firstMemNumber);
        //成员存在且不在左侧数据集中,则直接抛错
        if (member != null && !leftDataSetId.equals(member.getDatasetId())) {
            throw new KDBizException(ParseExceptionCatcher.loadPriorCrossDataset());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // getNewLeftRange is inherited and adjusts the incoming range before the set sees it.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        if (setFun != null) {
            Map<String, Set<String>> childResultMap = setFun.analyzeRange(newLeftRange, evaluator);
            // A non-null result from the set replaces the adjusted left range entirely.
            if (childResultMap != null) return childResultMap;
        }
        return newLeftRange;
    }

    @Override
    public List<IExpress> getChildren() {
        if (setFun != null) {
            return Lists.newArrayList(setFun);
        }
        // Returns null, not an empty list, when there is no set expression.
        return null;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Always returns a new empty set, so Prior adds no dimensions to the rule-enlarge check.
        return Sets.newLinkedHashSet();
    }
}
