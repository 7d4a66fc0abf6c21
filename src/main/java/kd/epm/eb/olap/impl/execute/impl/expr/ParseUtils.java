/*
 * Helpers for the rule-expression parser: resolving which dimension or attribute a function node
 * works on, building back-quoted MDX member paths, classifying characters during scanning,
 * checking expression return types, and checking bracket nesting. All members are static and keep
 * no state. Dimension lookups take the functionRefDimension map as input, so XRangeFun nodes
 * resolve through the dimensions recorded for their function key and not only through their own
 * field. The type checks call getReturnType with a CheckEnvironment and throw ParseException with
 * a localized message on mismatch.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PriorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.XRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseUtils {

    /**
     * Resolves the dimension number an expression works on. Only the listed function types are
     * supported. Any other type goes to ParseExceptionCatcher.throwDimParseUnsupportedException
     * with its simple class name, and null comes back only if that call returns.
     */
    public static String getExpressDimNumber(IExpress iExpress, Map<String, Set<String>> functionRefDimension) {
        if(iExpress instanceof AttributeFun) {
            return ((AttributeFun) iExpress).getDimNumber();
        }else if (iExpress instanceof GetAttributeFun) {
            return ((GetAttributeFun) iExpress).getDimNumber();
        }else if (iExpress instanceof AncestorFun) {
            return ((AncestorFun) iExpress).getDimNumber();
        }else if (iExpress instanceof ParentFun) {
            return ((ParentFun) iExpress).getDimNumber();
        }else if (iExpress instanceof ChildrenFun) {
            return ((ChildrenFun) iExpress).getDimNumber();
        }else if (iExpress instanceof RelativeFun) {
            return ((RelativeFun) iExpress).getDimNumber();
        }else if (iExpress instanceof SiblingFun) {
            return ((SiblingFun) iExpress).getDimNumber();
        }else if (iExpress instanceof ListFun) {
            return ((ListFun) iExpress).getDimNumber();
        }else if (iExpress instanceof DateFun) {
            return ((DateFun) iExpress).getDimNumber();
        }else if (iExpress instanceof GetNumberFun) {
            return ((GetNumberFun) iExpress).getDimNumber();
        }else if (iExpress instanceof GetNameFun) {
            return ((GetNameFun) iExpress).getDimNumber();
        }else if (iExpress instanceof MemberFun) {
            return ((MemberFun) iExpress).getDimNumber();
        }else if (iExpress instanceof XRangeFun) {
            // For XRangeFun the dimensions recorded under its function key take priority over its
            // own field; when several are recorded, the set's iteration order decides which one is
            // returned.
            String funKey = ((XRangeFun) iExpress).getFunKey();
            String dimNumber = ((XRangeFun) iExpress).getDimNumber();
            Set<String> dims = functionRefDimension.get(funKey);
            if (dims != null && !dims.isEmpty()) {
                return dims.iterator().next();
            }
            // Reached when nothing is recorded for the key or the recorded set is empty.
            return dimNumber;
        }else if (iExpress instanceof PriorFun) {
            return ((PriorFun) iExpress).getDimNumber();
        }else {
            ParseExceptionCatcher.throwDimParseUnsupportedException(iExpress.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Tells whether a child's dimension fits its parent expression. For an XRangeFun parent the
     * child must be one of the dimensions recorded under the parent's function key, with no
     * fallback to the parent's own dimension field, so a key with no entry gives false. Any other
     * parent is resolved through getExpressDimNumber and compared for equality, so childDimNumber
     * must not be null.
     */
    public static boolean isChildDimMatchParent(String childDimNumber, IExpress parentExpress, Map<String, Set<String>> functionRefDimension) {
        if (parentExpress instanceof XRangeFun) {
            String funKey = ((XRangeFun) parentExpress).getFunKey();
            Set<String> parentDims = functionRefDimension.get(funKey);
            return parentDims != null && parentDims.contains(childDimNumber);
        }
        String parentDimNumber = getExpressDimNumber(parentExpress, functionRefDimension);
        return childDimNumber.equals(parentDimNumber);
    }

    /**
     * Only AttributeFun and GetAttributeFun carry an attribute; every other type goes to the
     * unsupported-dimension exception path.
     */
    public static String getExpressAttributeNumber(IExpress iExpress) {
        if(iExpress instanceof AttributeFun) {
            return ((AttributeFun) iExpress).getAttribute();
        }else if (iExpress instanceof GetAttributeFun) {
            return ((GetAttributeFun) iExpress).getAttribute();
        }else {
            ParseExceptionCatcher.throwDimParseUnsupportedException(iExpress.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Builds a back-quoted dotted path: dimension "D" with long number "A!B" gives `D`.`A`.`B`. An
     * empty long number still splits into one empty segment, giving `D`.``.
     */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

    
    /**
     * Never returns normally; every call throws ParseException with the given text after a fixed
     * prefix.
     */
    public static void expected(String errStr){
        throw new ParseException(" cannot Parse, sorry : " +errStr);
    }

    public static char toDBC(char look){
        // Fully qualified because the common utility class has the same simple name as this one.
        return kd.epm.eb.common.utils.ParseUtils.toDBC(look);
    }

    /**
     * The characters that isOperation treats as operators; the comma is included, so argument
     * separators count as operations too.
     */
    private final static char[] OPERATIONS = new char[]{
            '+', '-', '*', '/',
            '=', '<', '>',
            ','
    };
    private final static char TAB = '\t';
    private final static char ENTER = '\r';
    private final static char LINE_FEED = '\n';
    private final static char WHITE = ' ';

    public static boolean isOperation(char look){
        for(char tmpChar : OPERATIONS){
            if(tmpChar == look){
                return true;
            }
        }
        return false;
    }

    /**
     * Only these four characters count as white space; other Unicode spaces do not.
     */
    public static boolean isWhite(char look){
        return look == WHITE || look == TAB || look == ENTER || look == LINE_FEED;
    }

    /**
     * 校验表达式返回值为数值类型，否则抛出解析异常
     */
    public static void checkReturnIsNumber(IExpress left, CheckEnvironment env){
        // A null return type also fails, because it never equals Numeric.
        FunReturnType returnType = left.getReturnType(env);
        if(FunReturnType.Numeric != returnType){
            throw new ParseException(ResManager.loadKDString("返回值必须为数值类型", "RuleManagePlugin2_96", "epm-eb-formplugin"));
        }
    }

    public static void checkReturnIsDate(IExpress left, CheckEnvironment env){
        FunReturnType returnType = left.getReturnType(env);
        if(FunReturnType.Date != returnType){
            throw new ParseException(ResManager.loadKDString("返回值必须为日期类型", "RuleManagePlugin2_94", "epm-eb-formplugin"));
        }
    }

    /**
     * 校验表达式返回值为数值、空、字符串或日期类型，
     * 并按目标度量的数据类型（文本/枚举、日期）进一步校验
     */
    public static void checkReturnIsNumberOrNullOrStrOrDate(IExpress left, CheckEnvironment env){
        // Word, String and Date are accepted here as well as Numeric, but a failure still reports
        // the numeric-type message.
        FunReturnType returnType = left.getReturnType(env);
        if(FunReturnType.Numeric != returnType && FunReturnType.Word != returnType && FunReturnType.String != returnType && FunReturnType.Date != returnType){
            throw new ParseException(ResManager.loadKDString("返回值必须为数值类型", "RuleManagePlugin2_96", "epm-eb-formplugin"));
        }

        // For a text or enum target metric only String or Word passes, so a Numeric or Date result
        // that passed the first check fails here.
        if(env.isTextOrEnumMetricDataType() && FunReturnType.String != returnType && FunReturnType.Word != returnType){
            throw new ParseException(ResManager.loadKDString("文本或者枚举赋值的业务规则，IF输出表达式的返回值必须为文本类型。", "RuleManagePlugin2_138", "epm-eb-formplugin"));
        }

        // For a date target metric only Date or Word passes; a String result, for example, fails
        // here.
        if(env.isDateMetricDataType() && FunReturnType.Date != returnType && FunReturnType.Word != returnType){
            throw new ParseException(ResManager.loadKDString("日期赋值的业务规则，IF输出表达式的返回值必须为日期类型。", "RuleManagePlugin2_140", "epm-eb-formplugin"));
        }
    }

    /**
     * Checks nesting with a stack of open brackets; characters other than the six brackets are
     * skipped. "(a[b])" gives true, "(]" gives false on the mismatch, and "((" gives false because
     * the stack is not empty at the end.
     */
    public static boolean isBalanced(String brackets) {
        Stack<Character> stack = new Stack<>();
        for (char ch : brackets.toCharArray()) {
            switch (ch) {
                case '(':
                case '[':
                case '{':
                    stack.push(ch);
                    break;
                case ')':
                case ']':
                case '}':
                    // A closing bracket with nothing open means the string is unbalanced.
                    if (stack.isEmpty()) return false;
                    char top = stack.pop();
                    if (!matches(top, ch)) return false;
                    break;
            }
        }
        return stack.isEmpty();
    }

    private static boolean matches(char open, char close) {
        String opens = "([{";
        String closers = ")]}";
        // Pairs brackets by position in the two strings; open is always found because only opening
        // characters are pushed.
        return opens.indexOf(open) == closers.indexOf(close);
    }
}
