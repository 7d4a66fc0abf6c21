/*
 * Turns a formula string into an IExpress, first by invoking the "parse" method of
 * ExpressionService in the epm/eb business service. Any failure other than a VirtualMachineError,
 * including a result that fails the IExpress cast, is logged as a warning and handled by local
 * parsing: Parse2RPN tokenizes the formula and ExprParse builds the expression from those tokens.
 * A ParseException from local parsing is rethrown as an unchecked RuntimeException carrying the
 * formula.
 */
package kd.epm.eb.olap.impl.utils.expr;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.ExprParse;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 表达式微服务桥接器
 *
 * 通过业务微服务解析表达式，调用失败时降级到本地解析。
 */
public final class ExpressionBridgeReflector {

	private static final Log log = LogFactory.getLog(ExpressionBridgeReflector.class);

	private static final String APP_ID = "eb";
	private static final String PRODUCT_NAME = "epm";
	private static final String SERVICE_NAME = "ExpressionService";
	private static final String METHOD_NAME = "parse";

	private ExpressionBridgeReflector() {
		// Utility class
	}

	/**
	 * 解析表达式（调用微服务接口，失败时降级到本地解析）
	 *
	 * @param formulaString 公式字符串
	 * @return IExpress 表达式对象
	 */
	public static IExpress parse(String formulaString) {
		try {
			return (IExpress) DispatchServiceHelper.invokeBizService(PRODUCT_NAME, APP_ID, SERVICE_NAME, METHOD_NAME, new Object[]{formulaString});
		} catch (Throwable e) {
			// JVM errors such as OutOfMemoryError are rethrown so the fallback never hides them.
			if (e instanceof VirtualMachineError) {
				throw (VirtualMachineError) e;
			}
			// 微服务调用失败 降级到本地 parser
			log.warn("ExpressionService microservice call failed, falling back to legacy parser. formula: "
					+ formulaString + ", error: " + e.getMessage());
			return parseFallback(formulaString);
		}
	}

	/**
	 * 降级到本地 ExprParse 解析
	 *
	 * @param formulaString 公式字符串
	 * @return IExpress 表达式对象
	 */
	private static IExpress parseFallback(String formulaString) {
		try {
			Parse2RPN p = new Parse2RPN(formulaString);
			// parse() must run before getTokens(), which reads the token list it builds.
			p.parse();
			List<Object> tokens = p.getTokens();
			ExprParse parse = new ExprParse(tokens);
			return parse.parse();
		} catch (ParseException e) {
			throw new RuntimeException("Legacy parser failed for: " + formulaString, e);
		}
	}
}
