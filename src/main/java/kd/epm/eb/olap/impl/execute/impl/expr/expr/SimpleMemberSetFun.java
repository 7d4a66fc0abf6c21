/*
 * Turns the comma-separated member numbers held in the "dimmember" value of the rule function
 * stored under functionKey into four forms: an MDX set literal, a display panel of member names, a
 * dataset consistency check and a range of detail members. toMdx, toPanel and doCheck read that
 * function from the environment's function map. analyzeRange instead searches the rule DTO's
 * function list by key. Members are looked up in a per-dimension view, except in doCheck, which
 * passes a null view.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 集合的简单函数 获取维度成员列表
 * 例如： <br/>
 * 维度 = A,B,C,...
 */
public class SimpleMemberSetFun extends SetFun {

    /**
     * Key used to find this set's rule function; the only per-instance state, fixed by the
     * constructor.
     */
    private String functionKey;

    @Override
    public List<IExpress> getChildren() {
        // A leaf expression with no child expressions, so callers get null rather than an empty
        // list.
        return null;
    }

    public SimpleMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();

        String dimNumber = getDimNumber();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        // View used to resolve members of this dimension, taken from the rule's view map; it is
        // null when the dimension has no entry there.
        Long viewId = viewMap.get(dimNumber);
        Dimension dimension = modelCache.getDimension(dimNumber);

        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberNumber = (String)ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");
        // Insertion-ordered set, so repeated numbers or numbers that resolve to the same long
        // number appear once, in first-seen order: "A,B,A" yields two entries.
        Set<String> longNumbers = Sets.newLinkedHashSet();
        for (String memNumber : split) {
            Member member = modelCache.getMember(dimNumber, viewId, memNumber);
            longNumbers.add(member.getLongNumber());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (String longNumber : longNumbers) {
            // Each element is an MDX reference built from the dimension's short number and the
            // member's long number.
            String mdxStr = ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
            stringBuilder.append(mdxStr).append(",");
        }
        // Removes the trailing comma, so members X and Y give "{mdxX,mdxY}".
        stringBuilder.setLength(stringBuilder.length() - 1);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();

        Dimension dimension = modelCache.getDimension(dimNumber);

        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberNumber = (String)ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");

        //拼接成员名称
        StringBuilder sb = new StringBuilder();
        // Defaults to 0 when the panel environment has no view map; a non-empty map replaces it
        // with the dimension's entry, which may be null.
        Long viewId =0L;
        Map<String, Long> viewMap = env.getViewMap();
        if (viewMap!=null && viewMap.size()>0){
            viewId = viewMap.get(dimNumber);
        }

        Map<String, Object> allValues = ruleFunction.getAllVals();
        // A view number stored in the function's own values takes precedence over the environment
        // view map and is resolved using the model id and dimension id.
        if (allValues.containsKey("allvals_view_number")){
            viewId = RuleFunctionUtils.getDimensionViewId(allValues,dimNumber,viewMap,"allvals_view_number",modelCache.getModelobj().getId(),dimension.getId());
        }

        for (String memNumber : split) {
            // Members are resolved through the Dimension object here, whereas toMdx goes through
            // the model cache.
            Member member = dimension.getMember(viewId,memNumber);
            sb.append(member.getName()).append(",");
        }
        // Removes the trailing comma, giving text such as "Name1,Name2", shown as a single string
        // panel with no value.
        sb.setLength(sb.length() - 1);
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
        return panels;

    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = this.getDimNumber();
        // Only the Account dimension is checked; members of other dimensions pass without any
        // lookup.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            IModelCacheHelper modelCache = env.getModelCache();
            Map<String, IRuleFunction> functionMap = env.getFunctionMap();
            IRuleFunction ruleFunction = functionMap.get(this.functionKey);
            String memberNumber = (String)ruleFunction.getValue("dimmember");
            String[] split = memberNumber.split(",");
            Long firstDataSetId = null;
            for (String memNumber : split) {
                // Looked up with a null view; member numbers that resolve to nothing are skipped
                // rather than reported.
                Member member = modelCache.getMember(dimNumber, null, memNumber);
                if (member != null) {
                    // The first member found fixes the dataset, and every later member found must
                    // share it: accounts in datasets 1, 1, 2 fail on the third.
                    if (firstDataSetId == null) {
                        firstDataSetId = member.getDatasetId();
                    } else if (!firstDataSetId.equals(member.getDatasetId())){
                        throw new KDBizException(ParseExceptionCatcher.loadSameFactorCrossDataset());
                    }
                }
            }
        }

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = this.getDimNumber();

        HashMap<String, Set<String>> resultMap = new HashMap<>();
        Set<String> members = Sets.newLinkedHashSet();
        resultMap.put(dimNumber, members);

        List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
        // Finds the function by key in the rule DTO; when none matches, the result still maps the
        // dimension to an empty set.
        Optional<RuleFunction> optional = functions.stream().filter(fun -> this.functionKey.equals(fun.getFunctionKey()))
            .findFirst();
        if (!optional.isPresent()) {
            return resultMap;
        }

        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleFunction ruleFunction = optional.get();
        String memberNumbers = (String)ruleFunction.getValue("dimmember");
        String[] split = memberNumbers.split(",");

        // Falls back to view 0 when the rule has no view for this dimension.
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        for (String memberNumber : split) {
            // Expands each listed member to all of its detail members, so a parent contributes the
            // numbers of its leaves; numbers shared by several listed members collapse in the
            // linked set.
            List<Member> detailMembers = modelCache.getMember(dimNumber, viewId, memberNumber,
                RangeEnum.ALL_DETAIL.getIndex());
            Set<String> detailNumbers = detailMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(detailNumbers);
        }

        return resultMap;
    }
}
