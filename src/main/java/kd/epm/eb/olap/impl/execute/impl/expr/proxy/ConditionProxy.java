/*
 * Recognizes IF(condition,left,right) text and parses it into an IfExpr, splitting on commas
 * outside nested brackets and parsing each part through ExpressionBridgeReflector.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

public class ConditionProxy {

	/**
	 * Matches trimmed text that starts with IF( in any letter case and ends with ')'; bracket
	 * balance is not checked here.
	 */
	private static final String CONDITION_TAG = "^(?i)IF\\(.*?\\)$";

	public static boolean check(String conditionStr) {
		if (StringUtils.isEmpty(conditionStr))
			return false;
		return conditionStr.trim().matches(CONDITION_TAG);
	}

	/**
	 * Cuts three leading characters and one trailing character without trimming, so the text must
	 * be exactly IF(...). Exactly two top-level commas are required: "IF(a>b,c,d)" gives condition
	 * a>b, left c and right d. An empty part leaves its slot unset but still counts. A stray ')'
	 * or a third top-level comma throws a ParseException.
	 */
	public static IfExpr parse(String formulaStr) {
		formulaStr = formulaStr.substring(3, formulaStr.length() - 1);

		IfExpr conexpr = new IfExpr();

		int count = formulaStr.length();
		int bracket = 0;
		StringBuilder conditionStr = new StringBuilder();

		int tag = 0;
		for (int index = 0; index < count; index++) {
			char ch = formulaStr.charAt(index);

			if (ch == '(') {
				bracket++;
			}
			if (ch == ')') {
				bracket--;
			}
			if (bracket < 0) {
				throw new ParseException(
					ResManager.loadKDString("业务规则表达式解析错误，请检查。",
							"ConditionProxy_0", "epm-eb-olap", new Object[0]));
			}

			if (bracket == 0 && ch == ',') {
				if (conditionStr.length() > 0) {
					IExpress expr = ExpressionBridgeReflector.parse(conditionStr.toString());
					if (tag == 0) {
						conexpr.setCondition(expr);
					} else if (tag == 1) {
						conexpr.setLeft(expr);
					} else {
						throw new ParseException(
							ResManager.loadKDString("业务规则表达式解析错误，请检查。",
									"ConditionProxy_0", "epm-eb-olap", new Object[0]));
					}
				}
				tag++;
				conditionStr.setLength(0);
				continue;
			}
			conditionStr.append(ch);
		}

		if (tag != 2) {
			throw new ParseException(
					ResManager.loadKDString("业务规则表达式解析错误，请检查。",
							"ConditionProxy_0", "epm-eb-olap", new Object[0]));
		}
		if (conditionStr.length() > 0) {
			IExpress expr = ExpressionBridgeReflector.parse(conditionStr.toString());
			conexpr.setRight(expr);
		}

		return conexpr;
	}

}
