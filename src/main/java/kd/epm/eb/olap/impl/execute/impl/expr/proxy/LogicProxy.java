/*
 * Recognizes AND(x,y) and OR(x,y) text and parses it into a BinaryExpr carrying an AndOper or
 * OrOper. The inside is split on its single comma outside nested brackets, and each side is parsed
 * through ExpressionBridgeReflector.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

public class LogicProxy {

	private static final String LOGIC_AND_TAG = "^(?i)AND\\(.*?\\)$";
	private static final String LOGIC_OR_TAG = "^(?i)OR\\(.*?\\)$";

	/**
	 * Matching ignores letter case, so "and(a,b)" qualifies; null or empty text gives false.
	 */
	public static boolean isLogic(String formulaStr) {
		if (StringUtils.isEmpty(formulaStr))
			return false;
		return formulaStr.trim().matches(LOGIC_AND_TAG) || formulaStr.trim().matches(LOGIC_OR_TAG);
	}

	/**
	 * The prefix is cut by fixed length from the trimmed string: 4 for "AND(" and 3 for "OR(".
	 * Anything else returns null.
	 */
	public static BinaryExpr parse(String formulaStr) {
		// Exactly one top-level comma is required. "AND(a>1,OR(b,c))" gives left a>1 and right
		// OR(b,c), because the inner comma sits at bracket depth 1. A second top-level comma, no
		// comma, or a stray ')' throws a ParseException. An empty side leaves that operand unset.
		BinaryExpr binaryExpr = null;
		formulaStr = formulaStr.trim();
		if (formulaStr.trim().matches(LOGIC_AND_TAG)) {
			binaryExpr = new BinaryExpr(new AndOper());
			formulaStr = formulaStr.substring(4, formulaStr.length() - 1);
		} else if (formulaStr.trim().matches(LOGIC_OR_TAG)) {
			binaryExpr = new BinaryExpr(new OrOper());
			formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
		} else {
			return null;
		}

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
							"LogicProxy_0", "epm-eb-olap", new Object[0]));
			}

			if (bracket == 0 && ch == ',') {
				if (conditionStr.length() > 0) {
					IExpress expr = ExpressionBridgeReflector.parse(conditionStr.toString());
					if (tag == 0) {
						binaryExpr.setLeft(expr);
					} else {
						throw new ParseException(
							ResManager.loadKDString("业务规则表达式解析错误，请检查。",
									"LogicProxy_0", "epm-eb-olap", new Object[0]));
					}
				}
				tag++;
				conditionStr.setLength(0);
				continue;
			}
			conditionStr.append(ch);
		}

		if (tag != 1) {
			throw new ParseException(
					ResManager.loadKDString("业务规则表达式解析错误，请检查。",
							"LogicProxy_0", "epm-eb-olap", new Object[0]));
		}
		if (conditionStr.length() > 0) {
			IExpress expr = ExpressionBridgeReflector.parse(conditionStr.toString());
			binaryExpr.setRight(expr);
		}

		return binaryExpr;
	}

}
