/*
 * Base for literal values whose MDX, stored and panel text are all the subclass's toString. A
 * literal adds nothing to the member range and has no validation of its own.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A literal of the formula (number, string, word). MDX, store and panel text are its toString();
 * it does not bound the range and needs no check.
 */
public abstract class LiteralExpr implements IExpress {

    @Override
    public String toMdx(Environment env) {
        return toString();
    }

    @Override
    public String toShrekString(Environment env) {
        return toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>(1);
        BinaryExpr.addText(env, panels, toString());
        return panels;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Null means the literal adds no range. ListFun, for one, skips null item ranges.
        return null;
    }

    /**
     * Left empty because a literal has no children to recurse into. Any type check on it is made
     * by its parent.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
    }
}
