/*
 * Evaluates an Ancestor rule function: it wraps one single-member expression and a level, and
 * resolves each member that expression yields to the ancestor found at that level. setMemberExpr
 * copies this node's dimension number into the child, so the dimension must be set before the
 * child is attached. toMdx and toPanel place the child's output between this function's own
 * pieces. doCheck validates placement and dimension nesting and then checks the child.
 * analyzeRange runs the child's range and replaces its member set with the ancestors.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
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
 * description: Ancestor层次数据下找上级 <br>
 * Ancestor($维度, 源成员, 层级)
 *
 */
public class AncestorFun extends SingleMemberExpr {

    /**
     * Child expression whose members are walked upward; it carries the same dimension number as
     * this node.
     */
    private SingleMemberExpr memberExpr;
    /**
     * Used as a 1-based index into the parent list in analyzeRange, so it must be set before that
     * call, where it is unboxed.
     */
    private Integer level;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        // The dimension number is copied only at attach time, so a later setDimNumber on this node
        // does not reach the child.
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public String toMdx(Environment env) {
        // For a child rendered as X and level 2 this yields AncestorExcludeNull(X,2).
        return "AncestorExcludeNull(" + memberExpr.toMdx(env) + "," + level + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        // seq numbers only this function's three literal panels (0, 1, 2), and each panel key is
        // the function key plus seq. The child's panels sit between them without taking a number.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Ancestor(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue("," + level, null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        // The last panel uses seq without incrementing, because no panel follows it.
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;


    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.Ancestor.getName();
        this.checkRangeAndGetNumberGetNameContain(env,funcName);
        //校验函数引用的维度是否和当前维度一致
        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(getFunKey(),currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        // A nested Ancestor must share the dimension of the expression it is nested in, resolved
        // through the function-to-dimension map registered above; otherwise a mismatch exception
        // is thrown.
        if(parentExpress != null && !ParseUtils.isChildDimMatchParent(currentFunDimNumber,parentExpress,env.getFunctionRefDimension())){
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress,env.getFunctionRefDimension());
            ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber,getDimNumber());
        }
        // This node becomes the parent only while the child is checked, and afterwards the parent
        // is reset to null rather than restored to the previous value.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

    /**
     * 1、根据维度成员获取上级成员的种类
     * 2、返回结果集
     *
     * @param leftRange
     * @param evaluator
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // 只取维度成员
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

        String dimNumber = getDimNumber();

        // The child's result map is reused as this function's result; only this dimension's entry
        // is replaced below, and the other dimensions pass through unchanged.
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(newLeftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);
        Set<String> members = Sets.newLinkedHashSet();

        // With no view configured for the dimension, view id 0 is used.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        IModelCacheHelper modelCache = evaluator.getModelCache();

        for (String memNum : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            List<Member> parents = modelCache.getParents(viewId, member, false);
            // Members with fewer parents than the level are dropped. For example, with level 2 and
            // a three-entry parent list, parents.get(1) is taken, while a one-entry list adds
            // nothing. Because the result is a LinkedHashSet, duplicate ancestors collapse and
            // first-seen order is kept.
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= this.level) {
                members.add(parents.get(level - 1).getNumber());
            }
        }
        childMap.put(dimNumber, members);
        return childMap;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }
}
