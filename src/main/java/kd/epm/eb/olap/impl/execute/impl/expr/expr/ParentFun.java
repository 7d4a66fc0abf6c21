/*
 * Implements @Parent(dimension, member), which wraps a single-member expression and yields the
 * parent of each member it resolves to. toMdx appends .Parent to the inner MDX, and toPanel shows
 * the function with the dimension's display name. doCheck validates dimension nesting before
 * checking the inner expression. analyzeRange maps the inner members to their parents through the
 * model cache.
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

public class ParentFun extends SingleMemberExpr {
    private SingleMemberExpr memberExpr;

    /**
     * The inner expression takes this function's dimension number as it is at call time, so set
     * this function's dimension first if the inner one is to share it.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }


    @Override
    public String toMdx(Environment env) {

        return memberExpr.toMdx(env) + ".Parent";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // Two literal panels surround the inner panels: the opening one gets key suffix 0 and
        // back-stage seq 0, and the closing one gets suffix 1 and seq 1 after seq++.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Parent(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        List<ExprPanel> memberPanel = memberExpr.toPanel(env);

        panels.addAll(memberPanel);

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);

        return panels;
    }


    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.Parent.getName();
        checkRangeAndGetNumberGetNameContain(env, funcName);

        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

        // 外层表达式的维度与parent函数维度不匹配时抛出异常
        IExpress parentExpress = env.getParentExpress();
        // Inside another function, this dimension must match the enclosing one's; otherwise a
        // nested dimension mismatch is thrown naming both dimension numbers.
        if (parentExpress != null) {
            boolean checkResult = ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension());
            if (!checkResult) {
                String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
                ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, this.getDimNumber());
            }
        }

        // This function becomes the parent express while the inner member is checked, so the inner
        // member is matched against this dimension; afterwards it is reset to null, not to the
        // earlier parent.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        String dimNumber = getDimNumber();

        Map<String, Set<String>> childMap = memberExpr.analyzeRange(newLeftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);
        //将children转换成parent
        Set<String> members = Sets.newLinkedHashSet();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // Members are looked up in the view configured for this dimension in the rule, with 0 when
        // none is set.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        for (String memNum : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            Member parent = modelCache.getParent(viewId, member);

            // A member without a parent, such as a root, adds nothing, so the dimension's entry
            // can shrink or become empty.
            if (parent == null) {
                continue;
            }
            members.add(parent.getNumber());
        }
        // Only this dimension's entry is replaced; other dimensions keep the inner result.
        childMap.put(dimNumber, members);

        return childMap;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }
}
