/*
 * Represents the current member of one dimension. It renders as `short number`.CurrentMember in
 * MDX, as a single @CurrMBR(name) panel in the editor, and it is checked for usage and nesting. It
 * adds nothing to range analysis or rule enlargement and always rejects the toShrek string form.
 * Since it has no operands, doCheck only compares it with its parent and does not become a parent
 * itself.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class CurrentMemberFun extends SingleMemberExpr {

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper cacheHelper = env.getModelCache();
        Dimension dimension = cacheHelper.getDimension(this.getDimNumber());
        // Backticks wrap the dimension's short number. For example, short number ACC gives
        // `ACC`.CurrentMember.
        return '`' + dimension.getShortNumber() + '`' + ".CurrentMember";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // A single panel with seq 0 carries the whole text, using the dimension's display name.
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@CurrMBR(" + dimension.getName() + ")", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel1);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // This function has no toShrek form, so the call always throws.
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(
            Map<String, Set<String>> leftRange,
            Evaluator evaluator) {
        // The left range passes through with no members added for this function.
        return getNewLeftRange(leftRange);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Contributes no enlargement members, so callers get an empty set.
        return Sets.newLinkedHashSet();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        final String funcName = RuleFunctionEnum.CurrMBR.getName();
        // Checks the allowed range and the containing-function rules before anything is recorded.
        checkRangeAndGetNumberGetNameContain(env, funcName);

        // 获取当前表达式,记录维度和表达式以及id
        final String currentFunDimNumber = this.getDimNumber();
        // Records the dimension under this function's key so that a parent check can resolve it.
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // When nested, the dimension must match the parent's; otherwise the check throws and
            // names both dimensions.
            if (!ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension())) {
                String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
                ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, getDimNumber());
            }
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }

}
