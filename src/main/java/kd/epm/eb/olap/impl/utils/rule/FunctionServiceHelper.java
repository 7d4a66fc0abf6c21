/*
 * Replaces rule-function argument values that are keys of a formula-member map with that member
 * serialized to Base64, and tests whether a key has the function-key form.
 */
package kd.epm.eb.olap.impl.utils.rule;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * 函数服务类
 */
public class FunctionServiceHelper {

	public final static String FUNCTION_EXPR_TAG = "^F`[a-zA-Z]*`[0-9]*";

	/**
	 * 更新RuleFunction中的FormulaMemberPojo
	 * @param formulaMembs
	 * @param allFunctionInfo
	 */
	public static void fillFormulaMembToFunction(Map<String, FormulaMemberPojo> formulaMembs, Map<String, IRuleFunction> allFunctionInfo)  {

		allFunctionInfo.forEach((k, ruleFunction) ->{
			for (Map.Entry<String, Object> vals : ruleFunction.getAllVals().entrySet() ){
				// Only string values found as keys in formulaMembs are replaced; null, non-string
				// and unmatched values are left unchanged.
				if(vals.getValue() != null && vals.getValue() instanceof String){
					String memberKey = (String) vals.getValue();
					FormulaMemberPojo membInfo = formulaMembs.get(memberKey);
					if(membInfo != null){
						vals.setValue(SerializationUtils.serializeToBase64(membInfo));
					}
				}
			}
		});

	}


	/**
	 * 是否是函数key
	 * @param key
	 * @return
	 */
	public static boolean isFunctionKey(String key) {
		// String.matches needs the whole key to match, so "F`SUM`12" passes, "F`SUM`12x" fails,
		// and null returns false.
		if(key != null && key.matches(FUNCTION_EXPR_TAG)){
			return true;
		}
		return false;
	}
}
