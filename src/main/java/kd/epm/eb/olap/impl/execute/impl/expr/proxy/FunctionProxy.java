/*
 * Detects rule function text and parses it into an OtherFun. "@Name(...)" calls are parsed and
 * validated only for Round and the RoundUp code; other names give null. "MBR:[F`name`n](...)"
 * references have their key, name and parameters extracted without further checks.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

public class FunctionProxy {

	public static final String FUNCTION_EXPR_TAG1 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]\\(.*?\\)$";

	public static final String FUNCTION_EXPR_TAG2 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]$";

	public static final String FUNCTION_EXPR_TAG3 = "^F`[a-zA-Z]*`[0-9]*";

	/**
	 * Returns true when the text starts with "@" plus any RuleFunctionEnum name and "("; otherwise
	 * it falls back to the MBR pattern check. Null gives false.
	 */
	public static boolean check(String formulaStr) {
		if (null == formulaStr) {
			return false;
		}
		for (RuleFunctionEnum function : RuleFunctionEnum.values()) {
			if (formulaStr.startsWith("@" + function.getName() + "(")) {
				return true;
			}
		}
		return verify(formulaStr);
	}

	/**
	 * Accepts trimmed MBR reference text, with or without a bracketed argument list.
	 */
	public static boolean verify(String functionStr) {
		if (StringUtils.isEmpty(functionStr))
			return false;
		return functionStr.trim().matches(FUNCTION_EXPR_TAG1) || functionStr.trim().matches(FUNCTION_EXPR_TAG2);
	}

	public static OtherFun parse(String formulaStr) {
		OtherFun funcExpr = new OtherFun(formulaStr);
		if (formulaStr.startsWith("@")) {

			int startIndex = formulaStr.indexOf('@');
			int endIndex = formulaStr.indexOf('(');
			int lastIndex = formulaStr.lastIndexOf(')');
			String functionName = formulaStr.substring(startIndex + 1, endIndex);
			funcExpr.setFunctionName(functionName);
			funcExpr.setFunctionKey(functionName);
			funcExpr.setParams(new ArrayList<>());
			// The name has already been set on funcExpr, but only Round and RoundUp go on to
			// parameter parsing.
			if (!functionName.equals("Round") && !functionName.equals(ToolEnum.ROUNDUP.getCode())) {
				return null;
			}
			// 解析第二个参数
			int lastParamIndex = formulaStr.lastIndexOf(',');
			String lastPerm = formulaStr.substring(lastParamIndex + 1, lastIndex);
			if (lastPerm.trim().equals("")) {// 默认为0
				lastPerm = "0";
			}
			IExpress secondExpr = ExpressionBridgeReflector.parse(lastPerm);
			BigDecimal val;
			if (secondExpr instanceof NumberExpr) {
				val = ((NumberExpr) secondExpr).getNumber();
				// Any positive scale is rejected, so "2.0" fails as well as "2.5"; Round then
				// allows 0 to 10 inclusive.
				if (val.scale() > 0)
					throw new KDBizException(ResManager
							.loadResFormat("%1函数第二个参数只能是整数。", "FunctionProxy_0", "epm-eb-olap", new Object[] {
									functionName}));
				// 判断第二个参数是否在0到10的范围（包含0-10）
				if (functionName.equals("Round")) {
					if (val.compareTo(BigDecimal.ZERO) < 0 || val.compareTo(BigDecimal.TEN) > 0) {
						throw new KDBizException(ResManager
								.loadKDString("Round函数第二个参数的只能大于等于0且小于等于10。", "FunctionProxy_1",
										"epm-eb-olap", new Object[0]));
					}
				}
				// Inserted at index 0; the first parameter is later also inserted at index 0,
				// which leaves params ordered first, second.
				funcExpr.getParams().add(0, secondExpr);
			} else {
				throw new KDBizException(
						ResManager.loadResFormat("%1函数第二个参数类型错误。", "FunctionProxy_3", "epm-eb-olap", new Object[] {
								functionName}));
			}
			// 解析第一个参数
			String firstPerm = formulaStr.substring(endIndex + 1, lastParamIndex);
			if (StringUtils.isEmpty(firstPerm)) {
				throw new KDBizException(
						ResManager.loadResFormat("%1函数第一个参数不能为空。", "FunctionProxy_4", "epm-eb-olap", new Object[] {
								functionName}));
			}
			IExpress firstExpr = ExpressionBridgeReflector.parse(firstPerm);
			// The first parameter must have a numeric return type. RoundUp also limits the second
			// parameter to -10 through 10 and rejects a literal number as the first.
			if (FunReturnType.Numeric == firstExpr.getReturnType()) {
				funcExpr.getParams().add(0, firstExpr);
				if (functionName.equals(ToolEnum.ROUNDUP.getCode())) {
					if (val.compareTo(new BigDecimal("-10")) < 0 || val.compareTo(BigDecimal.TEN) > 0) {
						throw new KDBizException(ResManager
								.loadKDString("RoundUP函数第二个参数的只能大于等于-10且小于等于10。", "FunctionProxy_6",
										"epm-eb-olap", new Object[0]));
					}
					if (firstExpr instanceof NumberExpr) {
						throw new KDBizException(
								ResManager.loadResFormat("%1函数第一个参数类型错误。", "FunctionProxy_2", "epm-eb-olap",
										new Object[] {functionName}));
					}
				}
			} else {
				throw new KDBizException(
						ResManager.loadResFormat("%1函数第一个参数类型错误。", "FunctionProxy_2", "epm-eb-olap", new Object[] {
								functionName}));
			}
		} else {
			// The key is taken between the first '[' and the first ']'. For example,
			// "MBR:[F`Sum`3](a,b)" gives key "F`Sum`3", name "Sum" and params a, b. Params split
			// on top-level commas only, as in "MBR:[F`Round`1](IF(a>0,a,0),2)".
			String functionKey = null;
			if (!StringUtils.isEmpty(formulaStr)) {
				int index1 = formulaStr.indexOf('[') + 1;
				int index2 = formulaStr.indexOf(']');
				functionKey = formulaStr.substring(index1, index2);
				funcExpr.setFunctionKey(functionKey);
				funcExpr.setFunctionName(getFunctionNameFromKey(functionKey));

				index1 = formulaStr.indexOf('(') + 1;
				index2 = formulaStr.lastIndexOf(')');
				// With no '(' index1 is 0, so a reference without an argument list keeps an empty
				// param list.
				if (index1 > 1 && index2 > 0) {
					formulaStr = formulaStr.substring(index1, index2);
					List<String> params = FunctionExprProxy.parse2Strings("(" + formulaStr + ")");
					for (String param : params) {
						IExpress iExpre = ExpressionBridgeReflector.parse(param);
						funcExpr.getParams().add(iExpre);
					}
				}
			}
		}
		return funcExpr;
	}

	/**
	 * Returns the characters between the first and second backtick: "F`Sum`3" gives "Sum". With no
	 * backtick it returns an empty string, and with one backtick it returns everything after it.
	 */
	private static String getFunctionNameFromKey(String functionKey) {
		StringBuilder sb = new StringBuilder();
		boolean findFirstSign = false;
		for (char word : functionKey.toCharArray()) {
			if (!findFirstSign) {
				if (word == '`') {
					findFirstSign = true;
				}
			} else {
				if (word == '`') {
					break;
				} else {
					sb.append(word);
				}
			}
		}
		return sb.toString();
	}
}
