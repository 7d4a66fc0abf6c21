/*
 * Turns each rule-check failure into a ParseException whose message is looked up through
 * ResManager by resource key under the PROJECT name, with the given fallback text. loadResFormat
 * fills %1 and %2 with the arguments in the order passed. The throw methods never return normally,
 * while the two load methods only return the message text and leave reporting to the caller.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * The rule check's error messages. Every throw method throws a ParseException.
 */
public class ParseExceptionCatcher {

    /**
     * Resource project under which every key below is looked up; a message is found only when both
     * the key and this project match.
     */
    private static final String PROJECT = "epm-eb-olap";

    /**
     * The argument is the simple class name of the expression that could not give its dimensions.
     */
    public static void throwDimParseUnsupportedException(String exprSimpleClassName) {
        throw new ParseException(ResManager.loadResFormat("表达式%1不支持维度解析。", "ParseExceptionCatcher_1", PROJECT, exprSimpleClassName));
    }

    /**
     * Takes the outer function's dimension number first and the nested one's second, matching %1
     * and %2.
     */
    public static void throwNestedDimMismatchException(String parentDimNumber, String childDimNumber) {
        throw new ParseException(ResManager.loadResFormat("函数维度%1与嵌套函数维度%2不一致。", "ParseExceptionCatcher_2", PROJECT, parentDimNumber, childDimNumber));
    }

    public static void throwPriorDimNotInDatasetException() {
        throw new ParseException(ResManager.loadKDString("Prior函数的维度不在规则数据集的维度范围内。", "ParseExceptionCatcher_4", PROJECT));
    }

    public static void throwRangeException() {
        throw new ParseException(ResManager.loadKDString("成员集合函数只能在范围函数中使用。", "ParseExceptionCatcher_5", PROJECT));
    }

    public static void throwMathException(String funcName) {
        throw new ParseException(ResManager.loadResFormat("%1函数只能在数学函数中使用。", "ParseExceptionCatcher_6", PROJECT, funcName));
    }

    public static void throwXRangeSameDimensionException() {
        throw new ParseException(ResManager.loadKDString("XRange函数的两个维度不能相同。", "ParseExceptionCatcher_7", PROJECT));
    }

    /**
     * funcName fills %1 and dimName fills %2.
     */
    public static void throwFuncDimNoInDatasetException(String funcName, String dimName) {
        throw new ParseException(ResManager.loadResFormat("%1函数的维度%2不在数据集中。", "ParseExceptionCatcher_8", PROJECT, funcName, dimName));
    }

    public static void throwGetAttributeNotInAttributeException() {
        throw new ParseException(ResManager.loadKDString("GetAttribute函数只能在Attribute函数中使用。", "ParseExceptionCatcher_9", PROJECT));
    }

    public static void throwGetAttributeNotEqualsAttributeException(String parentAttr, String childAttr) {
        throw new ParseException(ResManager.loadResFormat("Attribute函数的属性%1与GetAttribute函数的属性%2不一致。", "ParseExceptionCatcher_10", PROJECT, parentAttr, childAttr));
    }

    public static void throwStrFuncUsageException(String funcName) {
        throw new ParseException(ResManager.loadResFormat("%1函数返回文本，只能在Concat、Right、Member函数、IF条件或文本度量的规则中使用。", "ParseExceptionCatcher_11", PROJECT, funcName));
    }

    public static void throwRangeOrGetNameException(String funcName) {
        throw new ParseException(ResManager.loadResFormat("%1函数只能在范围函数或GetName、GetNumber函数中使用。", "ParseExceptionCatcher_12", PROJECT, funcName));
    }

    public static void throwDimGroupException(String funcName) {
        throw new ParseException(ResManager.loadResFormat("%1函数的维度组合不能为空。", "ParseExceptionCatcher_13", PROJECT, funcName));
    }

    /**
     * CheckEnvironment passes the dimension's name, or its number when the cache has no such
     * dimension.
     */
    public static void throwFunRefDimException(String dimName) {
        throw new ParseException(ResManager.loadResFormat("函数的维度%1不在取数表达式的数据集中。", "ParseExceptionCatcher_14", PROJECT, dimName));
    }

    /**
     * Returns the text instead of throwing, so the caller can collect it or wrap it in its own
     * error.
     */
    public static String loadSameFactorCrossDataset() {
        return ResManager.loadKDString("同一取数因子的科目不能跨数据集。", "ParseExceptionCatcher_20", PROJECT);
    }

    public static String loadPriorCrossDataset() {
        return ResManager.loadKDString("Prior函数的成员不能跨数据集。", "ParseExceptionCatcher_21", PROJECT);
    }
}
