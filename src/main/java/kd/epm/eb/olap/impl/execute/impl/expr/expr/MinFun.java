/*
 * Numeric Min function over a list of argument expressions. toMdx emits Min(a,b,...), and toPanel
 * builds '@Min(' ... ')' panels with comma separators, showing a mock-calculated value on the
 * opening one. Range analysis and rule-enlarge checks combine the results of the arguments, and
 * toShrekString throws because there is no Shrek form.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class MinFun extends AbstractFun
{
	/**
	 * Must be set through setArgs before any other method runs, since all of them read it
	 * directly.
	 */
	private List<IExpress> args;

	@Override
	public List<IExpress> getChildren()
	{
		// Returns a copy, so changing the returned list leaves args unchanged.
		return Lists.newArrayList(args);
	}

	/**
	 * Min(target1, target2)
	 */
	@Override
	public String toMdx(Environment env)
	{

		StringBuilder sb = new StringBuilder("Min(");

		for (IExpress arg : args)
		{
			sb.append(arg.toMdx(env)).append(",");
		}

		// Removes the comma after the last argument, e.g. args a and b give Min(a,b).
		sb.setLength(sb.length() - 1);

		sb.append(")");

		return sb.toString();
	}

	@Override
	public FunReturnType getReturnType()
	{
		return FunReturnType.Numeric;
	}


	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env)
	{
		// The mock-calculated value is passed to handleFuncValueMap under this function key and
		// also shown on the opening panel.
		String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
		handleFuncValueMap(env, getFunKey(), funcValue, "@Min(");

		List<ExprPanel> exprPanelList = Lists.newLinkedList();

		AtomicInteger seq = new AtomicInteger(0);

		LambdaUtils.run( ()->{
			// seq advances twice per boundary panel; with two args, the opening panel gets key
			// suffix 0 and seq 1, the separator gets suffix 2, and the closing panel gets suffix 3
			// and seq 4.
			ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue("@Min(", funcValue);
			exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
			exprPanelList.add(exprPanel);
		} );

		for (int i = 0; i < args.size(); i++){
			IExpress arg = args.get(i);
			exprPanelList.addAll(arg.toPanel(env));

			if(i < args.size() - 1){
				// Separator keys come from env.createKey rather than the function key and carry no
				// back-stage entry.
				ExprPanel splitPanel = new ExprPanel(env.createKey() + seq.getAndIncrement(), ExprPanelType.String, false);
				splitPanel.addShowStringAndValue(",", null);
				exprPanelList.add(splitPanel);
			}
		}

		LambdaUtils.run( ()->{
			ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue(")", null);
			exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
			exprPanelList.add(exprPanel);
		} );

		return exprPanelList;
	}

	@Override
	public String toShrekString(Environment env)
	{
		throw new KDBizException("unsupported toShrek");
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator)
	{
		// Every argument is analyzed and the ranges are joined; at least two are required.
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		Map<String, Set<String>> range = args.get(0).analyzeRange(newLeftRange, evaluator);
		for (int i = 1; i < args.size(); i++) {
			// Each argument is analyzed against the same newLeftRange, not the accumulated range.
			range = RangeMapUtils.union(evaluator.getDimensionNum(), range, args.get(i).analyzeRange(newLeftRange, evaluator));
		}
		return range;
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator)
	{
		// Every argument takes part in this check.
		Set<String> enlargeDims = args.get(0).checkRuleEnlarge(evaluator);
		for (int i = 1; i < args.size(); i++) {
			// getRuleEnlarge folds each further argument's set into the running result, starting
			// from the first argument's set.
			enlargeDims = getRuleEnlarge(enlargeDims, args.get(i).checkRuleEnlarge(evaluator));
		}
		return enlargeDims;
	}

	@Override
	public void doCheck(CheckEnvironment env)
	{
		// Every argument must return a number before their own checks run.
		for (IExpress arg : args) {
			ParseUtils.checkReturnIsNumber(arg, env);
		}
		for (IExpress arg : args) {
			arg.doCheck(env);
		}
	}

	public List<IExpress> getArgs()
	{
		return args;
	}

	public void setArgs(List<IExpress> args)
	{
		this.args = args;
	}

	@Override
	public boolean checkRightHasNumber()
	{
		// True when the first or the second argument reports a number.
		boolean leftHave = args.get(0).checkRightHasNumber();
		boolean rightHave = args.get(1).checkRightHasNumber();
		return leftHave || rightHave;
	}
}
