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

    private String functionName;
    private String dimNumber;
    private List<IExpress> args = new ArrayList<>();

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<IExpress> getArgs() {
        return args;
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
        List<ExprPanel> panels = new ArrayList<>();
        BinaryExpr.addText(env, panels, "@" + functionName + "(");
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                BinaryExpr.addText(env, panels, ",");
            }
            panels.addAll(args.get(i).toPanel(env));
        }
        BinaryExpr.addText(env, panels, ")");
        return panels;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        for (IExpress arg : args) {
            arg.doCheck(env);
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return "Date".equals(functionName) ? FunReturnType.Date : FunReturnType.Numeric;
    }
}
