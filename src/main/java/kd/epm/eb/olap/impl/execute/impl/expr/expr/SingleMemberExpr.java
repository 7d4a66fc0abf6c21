/*
 * An expression for one named member of a dimension, given as memNumber through the constructor or
 * setter. It renders that member as an MDX long-number reference. Its panel is a single string
 * showing the member's name, or the variable's name when the number is a period variable. It
 * checks Account members against the range dataset set by an enclosing function, and its range is
 * just that member number.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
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

import org.apache.commons.lang3.StringUtils;

/**
 * 单个成员公式
 */
public class SingleMemberExpr extends SetFun {
    /**
     * The member number as written in the rule; toPanel recognizes when it names a period
     * variable.
     */
    private String memNumber;

    @Override
    public List<IExpress> getChildren() {
        // Leaf expression: it holds no child expressions and returns null.
        return null;
    }

    public SingleMemberExpr() {
    }

    public SingleMemberExpr(String memNumber) {
        this.memNumber = memNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(this.getDimNumber());
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        // The view is keyed by the dimension's own number and is null when the rule has no entry
        // for it.
        Long viewId = viewMap.get(dimension.getNumber());
        Member member = modelCache.getMember(this.getDimNumber(), viewId, this.getMemNumber());
        // Produces a bare member reference without braces; SumFun wraps it in braces when it uses
        // it as a set.
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Only one panel is built, keyed by the fun key followed by "0".
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);

        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(this.getDimNumber());
        Long bizCtrlRangeId = env.getRuleDto().getBizCtrlRangeId();

        // A variable is fetched by number from eb_periodvariable within the current model and
        // shown by its name; any other number is resolved through any view within the rule's
        // business-control range.
        if (TemplateVarCommonUtil.checkIsVar(this.getMemNumber(), this.getDimNumber())){
            DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,name",
                    new QFilter("model", "=", modelCache.getModelobj().getId())
                            .and("number", "=", this.getMemNumber()).toArray());
            panel1.addShowStringAndValue(variable.getString("name"), null);
        }else {
            Member member = modelCache.getMemberByAnyView(bizCtrlRangeId,dimension.getNumber(), this.getMemNumber());
            panel1.addShowStringAndValue(member.getName(), null);
        }

        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel1);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Runs only for Account, only when an enclosing function has set a non-empty range dataset
        // id (SumFun sets it before checking its set), and only when a member number is present.
        if (SysDimensionEnum.Account.getNumber().equals(this.getDimNumber())
                && IDUtils.isNotEmptyLong(env.getRangeDataSetId())
                && StringUtils.isNotEmpty(this.getMemNumber())){
            IModelCacheHelper modelCache = env.getModelCache();
            Member member = modelCache.getMember(this.getDimNumber(), null, this.getMemNumber());
            // Members that are not found, or that have no dataset, pass; otherwise the datasets
            // must match: range 5 with member dataset 7 throws.
            if (member!=null && IDUtils.isNotEmptyLong(member.getDatasetId())){
                if (!env.getRangeDataSetId().equals(member.getDatasetId())){
                    throw new KDBizException(ParseExceptionCatcher.loadSameFactorCrossDataset());
                }
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The range is exactly the written member number, not expanded to detail members as in
        // SimpleMemberSetFun.
        HashMap<String, Set<String>> map = new HashMap<>(16);
        map.put(this.getDimNumber(), Sets.newHashSet(this.getMemNumber()));
        return map;
    }
}
