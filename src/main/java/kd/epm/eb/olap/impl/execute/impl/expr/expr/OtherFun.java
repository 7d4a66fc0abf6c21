/*
 * Represents one parsed rule function call and turns it into MDX, Shrek text or editor display
 * panels. Round and RoundUP wrap an inner expression and a digit count held in params, and most
 * checks and conversions simply recurse into that inner expression. The configured functions
 * (RecognitionP, RecognitionSP, RecognitionPC, Count, IsChild) ignore params and instead look up
 * their argument map by functionKey in the environment's function map. toMdx and toPanel share
 * this two-way dispatch. Callers set functionName, functionKey and params before calling any
 * conversion, since every method reads them without null checks.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;

public class OtherFun implements IExpress {

    /**
     * Compared against literal names such as "Round", "Count" and "RecognitionP" and against the
     * RoundUP code, so it decides which branch every check and conversion takes.
     */
    private String functionName = null;
    /**
     * Lookup key into the environment's function map for the configured functions; IsChild panels
     * also use it as their key prefix and back-stage key.
     */
    private String functionKey = null;
    /**
     * For Round and RoundUP, index 0 holds the inner IExpress and index 1 the NumberExpr digit
     * count; the configured functions never read this list.
     */
    private List<Object> params = new ArrayList<>();
    /**
     * Returned unchanged, wrapped in a FormulaVisitResult, by formulaVisit.
     */
    private String baseStr;

    public OtherFun() {

    }

    public OtherFun(String baseStr) {
        this.baseStr = baseStr;
    }


    public String getBaseStr() {
        return baseStr;
    }

    public void setBaseStr(String baseStr) {
        this.baseStr = baseStr;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toShrekString(Environment env) {
        // Only Round has a Shrek form; RoundUP and every configured function end in the
        // KDBizException below.
        if ("Round".equals(functionName)) {
            return roundFunToShrek(env);
        } else {
            throw new KDBizException("unsupported toShrek");
        }
    }

    @Override
    public boolean checkRightHasNumber() {
        // Round and RoundUP defer to their inner expression; Count and the three Recognition
        // functions always count as numeric; every other name gives false.
        if (this.isRoundOrRoundUPFunc()) {
            return ((IExpress) this.params.get(0)).checkRightHasNumber();
        }
        if ("Count".equals(this.functionName)) {
            return true;
        }
        if (!"RecognitionP".equals(this.functionName)
                && !"RecognitionPC".equals(this.functionName)
                && !"RecognitionSP".equals(this.functionName)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // Only IsChild yields a calculated function value on the right-hand side.
        if (RuleFunctionEnum.IsChild.getName().equals(this.functionName)) {
            return true;
        }
        return false;
    }

    @Override
    public String toMdx(Environment env) {

        // Round and RoundUP are handled before the map lookup because their arguments live in
        // params, not in the function map; Round emits the literal "ROUND" while RoundUP passes
        // its tool code as the MDX name.
        if ("Round".equals(functionName)) {
            return roundOrRoundUPFunToMdx(env, "ROUND");
        }
        if (ToolEnum.ROUNDUP.getCode().equals(functionName)) {
            return roundOrRoundUPFunToMdx(env, ToolEnum.ROUNDUP.getCode());
        }

        StringBuilder stringBuilder = new StringBuilder();
        // When the key has no entry the builder stays empty and an empty string is returned; a
        // name that is not a RuleFunctionEnum constant makes valueOf throw
        // IllegalArgumentException.
        RuleFunction ruleFunction = env.getFunctionMap().get(functionKey);

        if (ruleFunction != null) {
            Map<String, Object> allVal = ruleFunction.getAllVals();
            String name = ruleFunction.getFunctionName();
            RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(name);
            switch (ruleFunctionEnum) {
                case RecognitionP:
                    rpFuncToMdx(stringBuilder, allVal, env);
                    break;
                case RecognitionSP:
                    rspFuncToMdx(stringBuilder, allVal, env);
                    break;
                case Count:
                    countFuncToMdx(stringBuilder, allVal, env);
                    break;
                case RecognitionPC:
                    rpcFuncToMdx(stringBuilder, allVal, env);
                    break;
                case IsChild:
                    isChildFunToMdx(stringBuilder, allVal, env);
                    break;
                // Any other enum constant also leaves the builder empty.
                default:
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Builds "ROUND(<inner Shrek>,<digits>)", where the digit count is appended through the
     * NumberExpr's string form; a non-NumberExpr second param fails with ClassCastException.
     */
    private String roundFunToShrek(Environment env) {
        Object firstParam = params.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("ROUND").append('(');
        if (firstParam instanceof IExpress) {
            IExpress iExpress = (IExpress) firstParam;
            sb.append(iExpress.toShrekString(env));
            sb.append(',');
            NumberExpr numberExpr = (NumberExpr) this.params.get(1);
            sb.append(numberExpr).append(')');
            return sb.toString();
        } else {
            throw new KDBizException(ResManager.loadKDString("Round函数参数错误。", "FunctionExpr_0", "epm-eb-olap", new Object[0]));
        }

    }


    /**
     * Same shape as roundFunToShrek but recurses with toMdx, so nested expressions inside the
     * rounding are converted to MDX too.
     */
    private String roundOrRoundUPFunToMdx(Environment env,
                                          String mdxFuncName) {
        Object firstParam = this.params.get(0);

        StringBuilder sb = new StringBuilder();
        sb.append(mdxFuncName).append('(');
        if (firstParam instanceof IExpress) {
            IExpress iExpress = (IExpress) firstParam;
            sb.append(iExpress.toMdx(env));
            sb.append(',');
            NumberExpr numberExpr = (NumberExpr) this.params.get(1);

            sb.append(numberExpr).append(')');
            return sb.toString();
        } else {
            throw new KDBizException(
                    ResManager.loadResFormat("%1函数参数错误。",
                            "FunctionProxy_5", "epm-eb-olap",
                            new Object[]{this.functionName}));

        }
    }

    /**
     * rp函数转成mdx
     * 参数1:科目范围
     * 参数2:返利周期
     * 参数3:兑现周期点（第几个周期算起）
     * 参数4:税率
     */
    private void rpFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {

        // The account range is joined with '*' so it can be cross-joined with the period set built
        // below.
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), '*', false, env);
        // Casting Object to int unboxes an Integer; a missing key throws NullPointerException and
        // a non-Integer value throws ClassCastException.
        int returnPeriodNum = (int) allVal.get(FunctionItemEnum.RETURNPERIODNUM.getKey());
        int confirmPeriodNum = (int) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        // Clears the builder so the result starts cleanly with "Sum(" whatever the caller passed
        // in.
        stringBuilder.setLength(0);
        stringBuilder.append("Sum(");
        // A zero rate divides by 1 rather than 1+0, giving the same value; otherwise the divisor
        // is 1+rate.
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = BigDecimal.ONE;
        } else {
            tax = tax.add(BigDecimal.ONE);
        }
        // The divisor is scaled by the number of periods, turning the sum into a per-period net
        // amount; for example rate 0.13 and 3 periods gives 1.13*3 = 3.39.
        tax = tax.multiply(new BigDecimal(returnPeriodNum));
        stringBuilder.append('{').append('{');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        // The set runs from Lag(confirm+return-1) back to Lag(confirm), covering exactly
        // returnPeriodNum periods; with confirm 1 and return 3 the output is
        // "Sum({{`BP`.CurrentMember.Lag(3):`BP`.CurrentMember.Lag(1)}*acct})/3.39".
        stringBuilder.append(confirmPeriodNum + returnPeriodNum - 1);
        stringBuilder.append(')').append(':');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum).append(')').append('}').append('*');
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append('}').append(')');
        stringBuilder.append('/');
        stringBuilder.append(tax);
    }

    /**
     * rsp函数转成mdx
     * 参数1:科目范围
     * 参数2:税率
     * 参数3:实体、返利周期、返利比例
     */
    private void rspFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {

        // Here the account range is joined with ',' because each row below forms a tuple of
        // account and lagged period.
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), ',', false, env);
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        // The builder is used first to assemble the shared prefix "acct,`BP`.CurrentMember.Lag(",
        // copied to preMembStr and then cleared for the real output; this relies on the builder
        // being empty on entry, as toMdx passes a fresh one.
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append(",`BP`.CurrentMember.Lag(");
        String preMembStr = stringBuilder.toString();
        stringBuilder.setLength(0);
        stringBuilder.append('(');
        List<Map<String, Object>> returnEntityRows = SerializationUtils.fromJsonString((String) allVal.get(FunctionItemEnum.RETURNENTITY.getKey()), List.class);

        // Each row adds "(prefix<cycle>))*<scale>+"; rows {cycle 1, scale 0.5} and {cycle 2, scale
        // 0.3} give "((acct,`BP`.CurrentMember.Lag(1))*0.5+(acct,`BP`.CurrentMember.Lag(2))*0.3+".
        for (Map<String, Object> returnEntityRow : returnEntityRows) {
            stringBuilder.append('(');
            stringBuilder.append(preMembStr);
            stringBuilder.append(returnEntityRow.get(FunctionItemEnum.RETURNCYCLE.getKey()));
            stringBuilder.append("))*");
            stringBuilder.append(returnEntityRow.get(FunctionItemEnum.RETURNSCALE.getKey()));
            stringBuilder.append('+');
        }
        // Swaps the trailing '+' for the closing bracket, so with rate 0.13 the example ends
        // "...*0.3)/1.13"; unlike RecognitionP the divisor is not multiplied by a period count.
        stringBuilder.setCharAt(stringBuilder.length() - 1, ')');
        stringBuilder.append('/');
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = BigDecimal.ONE;
        } else {
            tax = tax.add(BigDecimal.ONE);
        }
        stringBuilder.append(tax);
    }

    /**
     * count函数转成mdx：统计维度成员范围内的成员数量
     */
    private void countFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        // The member range is a Base64-serialised list of MemberCondition, each pairing a member
        // number with a numeric range code.
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String membRange = (String) allVal.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        List<MemberCondition> memberConditions =
                (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(membRange);

        IModelCacheHelper modelCache = env.getModelCache();
        // A dimension with no entry in the rule's view map falls back to view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);

        // The count is computed now from the model cache and emitted as a plain number, not as an
        // MDX expression evaluated later.
        int count = 0;
        for (MemberCondition condition : memberConditions) {
            String membNum = condition.getNumber();
            String range = condition.getRange();
            // Sizes are added per condition, so a member matched by two conditions counts twice;
            // conditions giving 4 and 1 members emit "5", and an empty list emits "0".
            count += modelCache.getMember(dimNumber, viewId, membNum, Integer.parseInt(range)).size();
        }
        stringBuilder.append(count);
    }

    /**
     * rpc函数转成mdx
     */
    private void rpcFuncToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {

        // Account range joined with '*' for the cross-join; the return-period range is passed with
        // ',' and the extra true flag, and is used twice below: inside the lag and as the final
        // divisor.
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), '*', false, env);
        int confirmPeriodNum = (int) allVal.get(FunctionItemEnum.CONFIRMPERIOD.getKey());
        String backPeriodRangeMembStr =
                getDimRangeInfoToString(allVal, FunctionItemEnum.RETURNPERIOD.getKey(), ',', true, env);
        BigDecimal tax = (BigDecimal) allVal.get(FunctionItemEnum.TAXRATE.getKey());
        stringBuilder.setLength(0);
        stringBuilder.append("Sum(");
        // Same rate rule as RecognitionP: 0 stays 1, otherwise 1+rate, but without the period
        // multiplication because the divisor is applied separately.
        if (tax.compareTo(BigDecimal.ZERO) == 0) {
            tax = BigDecimal.ONE;
        } else {
            tax = tax.add(BigDecimal.ONE);
        }
        stringBuilder.append('{').append('{');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        // The start lag is (confirm-1) plus the return-period value, with CoalesceEmpty
        // substituting 1 when that value is empty; for confirm 2 and rate 0.13 the output is
        // "Sum({{`BP`.CurrentMember.Lag(1+CoalesceEmpty(R,1)):`BP`.CurrentMember.Lag(2)}*acct})/1.13/R".
        stringBuilder.append(confirmPeriodNum - 1).append('+');
        stringBuilder.append("CoalesceEmpty(");
        stringBuilder.append(backPeriodRangeMembStr).append(",1)");
        stringBuilder.append(')').append(':');
        stringBuilder.append("`BP`.CurrentMember.Lag(");
        stringBuilder.append(confirmPeriodNum).append(')').append('}').append('*');
        stringBuilder.append(accountRangeMembStr);
        stringBuilder.append('}').append(')');
        stringBuilder.append('/');
        stringBuilder.append(tax);
        stringBuilder.append('/');
        stringBuilder.append(backPeriodRangeMembStr);
    }

    /**
     * isChild函数转成mdx
     */
    private void isChildFunToMdx(StringBuilder stringBuilder, Map<String, Object> allVal, Environment env) {
        String dimNumber = (String) allVal.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String memberNum = (String) allVal.get(FunctionItemEnum.DIMEMBER.getKey());

        // View id stays 0 unless the argument map carries "allvals_view_number", in which case
        // RuleFunctionUtils resolves it for this model and dimension.
        Long viewId = 0L;
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (allVal.containsKey("allvals_view_number")) {
            viewId = RuleFunctionUtils.getDimensionViewId(allVal, dimNumber, Collections.emptyMap(),
                    "allvals_view_number",
                    modelCache.getModelobj().getId(), dimension.getId());
        }

        // Builds "(IsAncestor(`S`.M,`S`.CurrentMember) OR `S`.M=`S`.CurrentMember)" from the
        // dimension short number S and the MDX form of the member's long number M, so the result
        // is true for M itself and for every member below it.
        stringBuilder.append("(IsAncestor(");
        String shortNum = dimension.getShortNumber();
        String membLongNum = modelCache.getMember(dimNumber, viewId, memberNum).getLongNumber();
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append(MemberServiceHelper.getMdx(membLongNum)).append(',');
        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append("CurrentMember").append(')').append(" OR ");

        stringBuilder.append('`').append(shortNum).append('`').append('.');
        stringBuilder.append(MemberServiceHelper.getMdx(membLongNum)).append('=');
        stringBuilder.append('`').append(shortNum).append('`').append('.').append("CurrentMember");
        stringBuilder.append(')');

    }


    /**
     * 分析范围
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The incoming range is first replaced by getNewLeftRange before any delegation.
        leftRange = getNewLeftRange(leftRange);
        // Only Round and RoundUP with an expression first param delegate; all other cases return
        // createIgnoreRange.
        if (isRoundOrRoundUPFunc()) {
            Object p0 = params.get(0);
            if (p0 instanceof IExpress)
                return ((IExpress) p0).analyzeRange(leftRange, evaluator);
        }
        return createIgnoreRange();
    }

    /**
     * Reads through the getter rather than the field; both names are matched case-sensitively.
     */
    private boolean isRoundOrRoundUPFunc() {
        String functionName = getFunctionName();
        return "Round".equals(functionName) || ToolEnum.ROUNDUP.getCode().equals(functionName);
    }

    /**
     * 放大检查
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Configured functions and a non-expression first param contribute an empty
        // insertion-ordered set.
        if (isRoundOrRoundUPFunc()) {
            Object p0 = params.get(0);
            if (p0 instanceof IExpress)
                return ((IExpress) p0).checkRuleEnlarge(evaluator);
        }
        return Sets.newLinkedHashSet();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Only Round and RoundUP are validated here: the first param must return a number and is
        // then checked recursively; the configured functions pass without checks.
        if (isRoundOrRoundUPFunc()) {
            IExpress firstExpress = (IExpress) this.getParams().get(0);
            ParseUtils.checkReturnIsNumber(firstExpress, env);
            firstExpress.doCheck(env);
        }
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // The NoError lookup returns null for names like "Round" that are not rule functions,
        // which falls through to Numeric; only functions of Bool type, such as IsChild, report
        // Boolean.
        RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.getFunctionEnumByNameNoError(this.getFunctionName());
        if (ruleFunctionEnum != null) {
            if (ruleFunctionEnum.getFunctionType() == RuleFunctionTypeEnum.Bool) {
                return FunReturnType.Boolean;
            }
        }
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        if (isRoundOrRoundUPFunc()) {
            roundOrRoundUPFunToPanel(env, panels);
        } else {
            // An unknown functionKey leaves the panel list empty, mirroring toMdx.
            IRuleFunction ruleFunction = env.getFunctionMap().get(this.functionKey);
            if (ruleFunction != null) {
                Map<String, Object> allVal = ruleFunction.getAllVals();
                String name = ruleFunction.getFunctionName();
                RuleFunctionEnum ruleFunctionEnum = RuleFunctionEnum.valueOf(name);
                switch (ruleFunctionEnum) {
                    case RecognitionP:
                        rpFuncToPanel(env, panels, allVal);
                        break;
                    case RecognitionSP:
                        rspFuncToPanel(env, panels, allVal);
                        break;
                    case Count:
                        countFuncToPanel(env, panels, allVal);
                        break;
                    case RecognitionPC:
                        rpcFuncToPanel(env, panels, allVal);
                        break;
                    case IsChild:
                        isChildFunToPanel(env, panels, allVal);
                        break;
                    default:
                        break;
                }
            }
        }
        return panels;
    }

    private void roundOrRoundUPFunToPanel(PanelEnvironment env, List<ExprPanel> panels) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        String functionName = getFunctionName();
        panel.addShowStringAndValue("@" + functionName + "(", null);
        panels.add(panel);
        Object firstParam = params.get(0);
        IExpress express = null;
        if (firstParam instanceof IExpress) {
            express = (IExpress) firstParam;
            panels.addAll(express.toPanel(env));

            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue(",", null);
            panels.add(panel);

            express = (NumberExpr) this.params.get(1);
            panels.addAll(express.toPanel(env));

            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue(")", null);
            panels.add(panel);
        } else {
            throw new KDBizException(ResManager.loadResFormat("%1函数参数错误。", "FunctionProxy_5", "epm-eb-olap", new Object[]{functionName}));
        }

    }


    private void rpFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionP(", null);
        panels.add(panel);

        addAccountPanel(env, panels, allVal);

        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get("taxrate"));
        Integer returnperiodnum = (Integer) allVal.get("returnperiodnum");
        Integer confirmperiod = (Integer) allVal.get("confirmperiod");

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // With 3 return periods, confirm period 1 and rate 0.13 the text is ",3,1,13.00%)".
        String showString = "," + returnperiodnum + "," + confirmperiod + "," + dealTaxRate(taxrate) + ")";
        panel.addShowStringAndValue(showString, null);
        panels.add(panel);

    }

    /**
     * Shows the rate as a percentage with two decimals, rounding half up: 0.13 gives "13.00%" and
     * 0.12345 gives "12.35%".
     */
    private String dealTaxRate(BigDecimal taxrate) {
        return taxrate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toString() + '%';
    }


    /**
     * The account argument is JSON read into a FormulaMemberPojo, and the panel key comes from the
     * separate "accountmemberkey" entry.
     */
    private void addAccountPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        String key = (String) allVal.get("accountmemberkey");
        addAccountPanel(env, key, panels, formulaMemberPojo);
    }

    /**
     * Emits at most one Member panel, only when the pojo references the Account dimension, and
     * stops at the first match; the panel reuses memberKey as its key and takes name and value
     * from the environment's rule member map. The same Account test applies when rpcFuncToPanel
     * passes the return-period pojo.
     */
    private void addAccountPanel(PanelEnvironment env, String memberKey, List<ExprPanel> panels, FormulaMemberPojo formulaMemberPojo) {
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();

        for (DimMemberPojo refDimMember : refDimMembers) {
            String dimNumber = refDimMember.getDimNumber();
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber))
                continue;
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            ExprPanel panel = new ExprPanel(memberKey, ExprPanelType.Member, true);

            // A null value is kept as null rather than turned into the string "null".
            String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
            panel.addShowStringAndValue(ruleMemberBo.getName(), val);
            panels.add(panel);
            break;
        }
    }

    private void rspFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionSP(", null);
        panels.add(panel);

        addAccountPanel(env, panels, allVal);

        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get("taxrate"));
        String returnentity = (String) allVal.get("returnentity");

        StringBuilder sb = new StringBuilder();
        sb.append(dealTaxRate(taxrate)).append(",");
        List<Map<String, String>> returnentityList = JsonUtils.readValue(returnentity, List.class);
        // Scales are read as strings and shown as percentages; rate 0.13 with rows {returncycle
        // "1", returnscale "0.5"} and {"2", "0.3"} builds "13.00%,1|50.00%,2|30.00%,".
        for (Map<String, String> map : returnentityList) {
            String returnscale = map.get("returnscale");
            String returncycle = map.get("returncycle");
            BigDecimal rate = new BigDecimal(returnscale).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
            sb.append(returncycle).append('|').append(rate.toString()).append('%').append(",");
        }
        // Drops the trailing comma before closing, giving "13.00%,1|50.00%,2|30.00%)"; with no
        // rows it removes the comma after the rate, giving "13.00%)".
        sb.setLength(sb.length() - 1);
        sb.append(")");

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
    }

    private void rpcFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@RecognitionPC(", null);
        panels.add(panel);

        // 科目
        addAccountPanel(env, panels, allVal);

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);

        // 返利期间
        String returnperiod = (String) allVal.get("returnperiod");
        FormulaMemberPojo periodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
        String returnperiodmemberkey = (String) allVal.get("returnperiodmemberkey");
        addAccountPanel(env, returnperiodmemberkey, panels, periodMemberPojo);

        BigDecimal taxrate = ConvertUtils.toDecimal(allVal.get("taxrate"));
        Integer confirmperiod = (Integer) allVal.get("confirmperiod");

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        String showString = "," + confirmperiod + "," + dealTaxRate(taxrate) + ")";
        panel.addShowStringAndValue(showString, null);
        panels.add(panel);

    }

    private void countFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        StringBuilder sb = new StringBuilder();
        String dimNumber = (String) allVal.get("dimensionlist");
        sb.append("@Count(").append(env.getModelCache().getDimension(dimNumber).getName()).append(",");

        String memberRange = (String) allVal.get("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberRange);
        for (MemberCondition memberCondition : memberConditionList) {
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
            sb.append(memberCondition.getNumber()).append(".").append(rangeEnum.getName()).append(",");
        }

        // Replaces the last comma with ')'; with no conditions that comma is the one after the
        // dimension name, giving "@Count(Name)".
        sb.setCharAt(sb.length() - 1, ')');

        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
    }

    /**
     * Unlike the other functions, the four IsChild panels use keys functionKey+0 to functionKey+3
     * and carry functionKey with a sequence number, so they stay tied to one call; the opening
     * panel also carries the mock calculated value.
     */
    private void isChildFunToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));

        String funKey = functionKey;
        // Registers the mock value under this function key together with the "@IsChild(" opener
        // before the panels are built.
        handleFuncValueMap(env, funKey, funcValue, "@IsChild(");

        int seq = 0;
        ExprPanel panel = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@IsChild(", funcValue);
        panel.addBackStageKeyAndSeq(funKey, seq++);
        panels.add(panel);

        String dimNumber = (String) allVal.get("dimensionlist");
        ExprPanel panel1 = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(dimNumber);
        panel1.addShowStringAndValue(dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(funKey, seq++);
        panels.add(panel1);

        String memberNumber = (String) allVal.get("dimmember");
        Long viewId = 0L;
        // Same view-id rule as isChildFunToMdx, so the displayed member is resolved in the same
        // view as the MDX member.
        if (allVal.containsKey("allvals_view_number")) {
            viewId = RuleFunctionUtils.getDimensionViewId(allVal, dimNumber, Collections.emptyMap(),
                    "allvals_view_number",
                    modelCache.getModelobj().getId(), dimension.getId());
        }
        Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
        ExprPanel panel2 = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(member.getName(), null);
        panel2.addBackStageKeyAndSeq(funKey, seq++);
        panels.add(panel2);

        ExprPanel panel3 = new ExprPanel(funKey + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        // The last panel keeps sequence 3 without incrementing, since no panel follows.
        panel3.addBackStageKeyAndSeq(funKey, seq);

        panels.add(panel3);
    }


    public FormulaVisitResult formulaVisit(FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(this.baseStr);
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public List<Object> getParams() {
        return params;
    }

    /**
     * Replaces the list reference itself; later changes to the passed list are seen by this
     * object.
     */
    public void setParams(List<Object> params) {
        this.params = params;
    }
}
