/*
 * Represents an explicit member set of one dimension, rendering its items in braces and checking
 * each item in turn. Range analysis gathers every item's members on the list's dimension into one
 * map entry. Any other dimensions the items report are dropped.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A written member set {a,b,...} of one dimension; the items are sets of that dimension, usually
 * single members. MDX: {<item>,<item>}.
 */
public class ListFun extends SetFun {

    private List<SetFun> items = new ArrayList<>();

    public void setItems(List<SetFun> items) {
        this.items = items;
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns a new list, so callers cannot change the items through it, and the element type
        // widens to IExpress.
        return new ArrayList<>(items);
    }

    @Override
    public String toMdx(Environment env) {
        return items.stream().map(item -> item.toMdx(env)).collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return BinaryExpr.listPanels(env, "{", items, "}");
    }

    /** The members of all items on this dimension. */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Set<String> members = new LinkedHashSet<>();
        for (SetFun item : items) {
            // Items receive leftRange itself, not a getNewLeftRange result as BinaryExpr and
            // IfExpr pass.
            Map<String, Set<String>> range = item.analyzeRange(leftRange, evaluator);
            // Items with no range, or with no entry for this dimension, contribute nothing.
            // Entries for other dimensions are ignored.
            if (range != null && range.get(getDimNumber()) != null) {
                members.addAll(range.get(getDimNumber()));
            }
        }
        // The result always holds exactly this dimension, possibly with an empty set. Example:
        // items giving [A01] and [A02,A01] produce {dim: [A01,A02]} in first-seen order.
        Map<String, Set<String>> result = new HashMap<>();
        result.put(getDimNumber(), members);
        return result;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        for (SetFun item : items) {
            item.doCheck(env);
        }
    }
}
