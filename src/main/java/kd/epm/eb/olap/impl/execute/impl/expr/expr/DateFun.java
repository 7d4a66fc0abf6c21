/*
 * Models the date functions as a name plus an argument list. It renders them for MDX, stored text
 * and the editor panel, and it checks their arguments recursively. The function name alone decides
 * the return type. The BinaryExpr assignment check uses that type to accept dates for date
 * metrics. The arguments play no part in the rule's member range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * The date functions @Year(d), @Month(d), @Date(y,m,d) and @DateDif(d1,d2). Date gives a date,
 * the others a number. MDX and store text: Name(<arg>,...).
 */
public class DateFun extends AbstractFun {

    /**
     * Held without the @ sign: the panel adds it, while MDX and stored text use the bare name.
     */
    private String functionName;
    /**
     * Starts as an empty list, so rendering a function with no arguments gives Name().
     */
    private List<IExpress> args = new ArrayList<>();

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /** A date function works on no dimension. */
    public String getDimNumber() {
        return null;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }

    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    @Override
    public String toMdx(Environment env) {
        return args.stream().map(arg -> arg.toMdx(env)).collect(Collectors.joining(",", functionName + "(", ")"));
    }

    @Override
    public String toShrekString(Environment env) {
        return args.stream().map(arg -> arg.toShrekString(env)).collect(Collectors.joining(",", functionName + "(", ")"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return BinaryExpr.listPanels(env, "@" + functionName + "(", args, ")");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Arguments are not analyzed. The incoming left range is returned through getNewLeftRange.
        return getNewLeftRange(leftRange);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Only the arguments' own checks run here. Their count and types are not compared against
        // what the named function takes.
        for (IExpress arg : args) {
            arg.doCheck(env);
        }
    }

    @Override
    public FunReturnType getReturnType() {
        // Only the exact name Date returns a date. Any other name, such as Year, or a null name
        // returns Numeric.
        return "Date".equals(functionName) ? FunReturnType.Date : FunReturnType.Numeric;
    }
}
