/*
 * Represents a Children set function over one nested set expression. It renders MDX text, builds
 * editor panels, checks nesting, and computes a member range made of direct children. For the
 * Account dimension, both toMdx and analyzeRange choose a dataset id. They first resolve it from
 * the rule function registered under getFunKey and otherwise use the rule's own dataset id. toMdx
 * stores its result in resolvedDatasetId, so getResolvedDatasetId reports the value from the last
 * toMdx call. doCheck makes this node the parent while setExpr is checked and clears the parent
 * afterwards.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class ChildrenFun extends SetFun {

    /**
     * The single operand. Its members are the parents whose direct children this function yields.
     */
    private SetFun setExpr;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setExpr);
    }

    public void setSetExpr(SetFun setExpr) {
        this.setExpr = setExpr;
    }

    public SetFun getSetExpr() {
        return setExpr;
    }

    /**
     * Starts at 0 and is written only by toMdx on the Account dimension. For any other dimension
     * it keeps its earlier value, and that value still goes into the MDX text.
     */
    private Long resolvedDatasetId = 0L;

    public Long getResolvedDatasetId() {
        return resolvedDatasetId;
    }


    // 会计科目  来源数据集
    @Override
    public String toMdx(Environment env) {
        // Only the Account dimension is filtered by a source dataset, so only it resolves an id.
        if (SysDimensionEnum.Account.getNumber().equals(getDimNumber())) {
            Map<String, RuleFunction> functionMap = env.getFunctionMap();
            if (functionMap != null && this.getFunKey() != null) {
                RuleFunction ruleFunction = functionMap.get(this.getFunKey());
                if (ruleFunction != null) {
                    // The relation settings of this function's own rule function decide the
                    // dataset.
                    resolvedDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(env.getModelCache(), ruleFunction);
                }
            }
            // fallback
            if (IDUtils.isEmptyLong(resolvedDatasetId) && env.getRuleDto() != null) {
                // Falls back to the rule's dataset when the relation function gave nothing usable.
                resolvedDatasetId = env.getRuleDto().getDataSetId();
            }
            // If no source gave a value, the id is forced to 0, so the text never reads 'null'.
            if (resolvedDatasetId == null) {
                resolvedDatasetId = 0L;
            }
        }
        // For example, a set rendered as X with dataset 123 gives Children(X,'123'). A non-Account
        // dimension with the field untouched gives Children(X,'0').
        return "Children(" + setExpr.toMdx(env) + ",'" + resolvedDatasetId + "')";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Builds three parts in order: an opening panel with seq 0, the panels of setExpr, and a
        // closing panel with seq 1. The panels share the function key so the editor can group
        // them.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        // Shows the dimension's display name, not its number, in the opening text.
        panel1.addShowStringAndValue("@Children(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(setExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }


    @Override
    public void doCheck(CheckEnvironment env) {
        // 检查作用范围
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }

        // 获取当前表达式,记录维度和表达式以及id
        final String currentFunDimNumber = this.getDimNumber();
        // Records this function's dimension under its key so that nested functions can later match
        // against it.
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

        // 检查自己和parent
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // A Children call nested in another function must stay on a dimension that matches its
            // parent; otherwise the check throws and names both dimensions.
            if (!ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension())) {
                String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
                ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, getDimNumber());
            }
        }

        // setExpr is checked with this node as parent. The parent is then set to null rather than
        // restored to its earlier value.
        env.setParentExpress(this);
        setExpr.doCheck(env);
        env.setParentExpress(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange,
                                                 Evaluator evaluator) {
        // Derives this node's left range first, then lets setExpr compute the parent members on
        // this dimension.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        String dimNumber = getDimNumber();
        Map<String, Set<String>> childMap = setExpr.analyzeRange(newLeftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);

        IModelCacheHelper modelCache = evaluator.getModelCache();
        // Uses the rule's view for this dimension, or view 0 when the rule maps none.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);

        // 取对应的数据集，获取账户
        Long filterDatasetId = null;
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
            if (functions != null) {
                // Loads the model's datasets once and passes them in, so resolving does not fetch
                // them again.
                List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
                for (RuleFunction fun : functions) {
                    // The first rule function whose key equals this function's key decides the
                    // dataset; later ones are ignored.
                    if (this.getFunKey() != null && this.getFunKey().equals(fun.getFunctionKey())) {
                        filterDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, fun, allDatasets);
                        break;
                    }
                }
            }
            // Same fallback as toMdx: the rule's own dataset when resolving gave an empty id.
            if (IDUtils.isEmptyLong(filterDatasetId)) {
                filterDatasetId = evaluator.getRuleDto().getDataSetId();
            }
        }

        // A linked set keeps the children in the order their parents were listed and drops
        // duplicates.
        Set<String> members = Sets.newLinkedHashSet();
        for (String childMember : childMembers) {
            // DIRECTSUB_EXCLUDE asks for direct children only, without the parent member itself.
            List<Member> directChildren = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            for (Member m : directChildren) {
                if (filterDatasetId != null) {
                    // A child is kept when it has no dataset id or its dataset equals the filter.
                    // For example, with filter 5, a child on dataset 7 is skipped and a child with
                    // an empty dataset id is kept.
                    if (IDUtils.isNotEmptyLong(m.getDatasetId()) && !filterDatasetId.equals(m.getDatasetId())) {
                        continue;
                    }
                }
                members.add(m.getNumber());
            }
        }
        // Only this dimension's entry is replaced by the children; the other entries from setExpr
        // pass through unchanged.
        childMap.put(dimNumber, members);
        return childMap;
    }

}
