// Stand-in for the MDX engine's in-memory cube (part of kd.epm.eb.algo.olap.impl).
package kd.epm.eb.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunDef;

/**
 * Dimensions, loaded cells, registered functions, scopes and scoped expressions (rules) of one
 * connection. The value of a cell is, in this order: the last rule that covers it; the loaded
 * value; for a cell with a non-leaf member, the sum of the BigDecimal values of the leaf cells
 * below it (loaded or computed by a rule); else empty (null). Values are memoised until the
 * next load or rule.
 */
public class Cube {

    private static final int ALL = Integer.MAX_VALUE;

    private static class Rule {
        LeafFeature leaf;
        FnCalc calc;
        final Map<Integer, Set<Member>> scope = new HashMap<>();
        int[] leftDims;
        final Set<List<Member>> left = new HashSet<>();
        final Map<Integer, Set<Member>> leftByDim = new HashMap<>();
    }

    private final String name;
    private final List<Dimension> dimensions = new ArrayList<>();
    private final Map<String, Dimension> dimensionMap = new HashMap<>();
    private final Map<List<Member>, Object> cells = new HashMap<>();
    private final Map<String, List<FunDef>> funDefs = new HashMap<>();
    private final Map<String, MemberScope> scopes = new HashMap<>();
    private final List<Rule> rules = new ArrayList<>();
    private final Map<List<Object>, Object> memo = new HashMap<>();

    public Cube(String name) {
        this.name = name;
    }

    public Dimension addDimension(String name, String caption) {
        Dimension d = new Dimension(name, caption, dimensions.size());
        dimensions.add(d);
        dimensionMap.put(name, d);
        return d;
    }

    public Dimension getDimension(String name) {
        return dimensionMap.get(name);
    }

    public void addCell(Object value, String... memberNames) throws OlapException {
        if (memberNames.length != dimensions.size()) {
            throw new OlapException("A cell needs " + dimensions.size() + " members: " + Arrays.toString(memberNames));
        }
        Member[] cell = new Member[memberNames.length];
        for (int i = 0; i < cell.length; i++) {
            cell[i] = dimensions.get(i).getMember(memberNames[i]);
            if (cell[i] == null) {
                throw new OlapException("Member '" + memberNames[i] + "' not found in dimension '" + dimensions.get(i).getName() + "'");
            }
        }
        cells.put(Arrays.asList(cell), value instanceof Number ? FnCalc.toNumber(value) : value);
        memo.clear();
    }

    /** Appends an overload; the same instance twice is kept once. */
    public void addFunDef(FunDef def) {
        List<FunDef> list = funDefs.computeIfAbsent(def.getName().toUpperCase(), k -> new ArrayList<>());
        if (!list.contains(def)) {
            list.add(def);
        }
    }

    public List<FunDef> getFunDefs(String name, char syntax) {
        List<FunDef> result = new ArrayList<>();
        for (FunDef def : funDefs.getOrDefault(name.toUpperCase(), new ArrayList<>())) {
            if (def.getFlags().charAt(0) == syntax) {
                result.add(def);
            }
        }
        return result;
    }

    /** A scope of the same name is replaced. */
    public void addScope(MemberScope scope) {
        scopes.put(scope.getName(), scope);
    }

    /**
     * Adds a rule: the cells of the scope that match a member or tuple of the left MDX, and that
     * the leaf feature admits, take the value of the right MDX evaluated at that cell.
     */
    public void addRule(String leftMdx, String scopeName, String rightMdx, LeafFeature leaf) throws OlapException {
        MemberScope scope = scopes.get(scopeName);
        if (scope == null) {
            throw new OlapException("Member scope '" + scopeName + "' not found");
        }
        Compiler compiler = new Compiler(this);
        Evaluator ev = defaultEvaluator();
        Rule r = new Rule();
        r.leaf = leaf == null ? LeafFeature.ALL : leaf;
        for (Map.Entry<String, String> e : scope.getMemberExpressions()) {
            Dimension d = getDimension(e.getKey());
            if (d == null) {
                throw new OlapException("Dimension '" + e.getKey() + "' of scope '" + scopeName + "' not found");
            }
            Set<Member> members = new HashSet<>();
            for (Object m : compiler.set(new MdxParser(e.getValue()).parseExpression()).evaluateList(ev)) {
                if (!(m instanceof Member) || ((Member) m).getDimension() != d) {
                    throw new OlapException("Scope '" + scopeName + "' has '" + m + "' in dimension '" + d + "'");
                }
                members.add((Member) m);
            }
            r.scope.put(d.getOrdinal(), members);
        }
        for (Object t : compiler.set(new MdxParser(leftMdx).parseExpression()).evaluateList(ev)) {
            Member[] tuple = ListFactory.tuple(t);
            int[] dims = new int[tuple.length];
            for (int i = 0; i < tuple.length; i++) {
                dims[i] = tuple[i].getDimension().getOrdinal();
                r.leftByDim.computeIfAbsent(dims[i], k -> new HashSet<>()).add(tuple[i]);
            }
            if (r.leftDims != null && !Arrays.equals(r.leftDims, dims)) {
                throw new OlapException("The left side mixes dimensions: " + leftMdx);
            }
            r.leftDims = dims;
            r.left.add(Arrays.asList(tuple));
        }
        r.calc = compiler.scalar(new MdxParser(rightMdx).parseExpression());
        rules.add(r);
        memo.clear();
    }

    /** Runs SELECT [NON EMPTY] set ON axis, ... FROM cube [WHERE tuple]; NON EMPTY drops empty cells. */
    public MdxResult execute(String mdx) throws OlapException {
        MdxParser.Query q = new MdxParser(mdx).parseQuery();
        if (name != null && !name.equals(q.cube)) {
            throw new OlapException("Cube '" + q.cube + "' not found");
        }
        Compiler compiler = new Compiler(this);
        Evaluator ev = defaultEvaluator();
        if (q.slicer != null) {
            for (Object t : compiler.set(q.slicer).evaluateList(ev)) {
                ev.setTuple(t);
            }
        }
        List<IList> axes = new ArrayList<>();
        for (kd.epm.eb.algo.olap.mdx.Exp axis : q.axes) {
            axes.add(compiler.set(axis).evaluateList(ev));
        }
        List<Cell> result = new ArrayList<>();
        positions(axes, 0, ev, result, q.nonEmpty);
        return new MdxResult(result);
    }

    private void positions(List<IList> axes, int i, Evaluator ev, List<Cell> out, boolean nonEmpty) throws OlapException {
        if (i == axes.size()) {
            Object v = ev.evaluateCell(null);
            if (v != null || !nonEmpty) {
                Member[] context = new Member[dimensions.size()];
                for (Dimension d : dimensions) {
                    context[d.getOrdinal()] = ev.getContext(d);
                }
                out.add(new Cell(context, v));
            }
            return;
        }
        for (Object t : axes.get(i)) {
            Evaluator e2 = ev.push();
            e2.setTuple(t);
            positions(axes, i + 1, e2, out, nonEmpty);
        }
    }

    /** Each dimension at its default member, else at its first root member. */
    public Evaluator defaultEvaluator() {
        Member[] context = new Member[dimensions.size()];
        for (Dimension d : dimensions) {
            context[d.getOrdinal()] = d.getDefaultMember() != null ? d.getDefaultMember()
                    : d.getRootMembers().isEmpty() ? d.getNullMember() : d.getRootMembers().get(0);
        }
        return new Evaluator(this, context, null, ALL);
    }

    /** The value of a cell (one member per dimension) seen by rules up to index limit. */
    public Object value(Member[] cell, int limit) throws OlapException {
        for (Member m : cell) {
            if (m.isNull()) {
                return null;
            }
        }
        Object[] k = Arrays.copyOf(cell, cell.length + 1, Object[].class);
        k[cell.length] = limit;
        List<Object> key = Arrays.asList(k);
        if (memo.containsKey(key)) {
            return memo.get(key);
        }
        Object v = null;
        int r = Math.min(limit, rules.size() - 1);
        while (r >= 0 && !covers(rules.get(r), cell)) {
            r--;
        }
        if (r >= 0) {
            v = rules.get(r).calc.evaluate(new Evaluator(this, cell.clone(), cell, r - 1));
            v = v instanceof Number ? FnCalc.toNumber(v) : v;
        } else if (cells.containsKey(Arrays.asList(cell))) {
            v = cells.get(Arrays.asList(cell));
        } else if (!allLeaf(cell)) {
            v = aggregate(cell, limit);
        }
        memo.put(key, v);
        return v;
    }

    private Object aggregate(Member[] cell, int limit) throws OlapException {
        Set<List<Member>> leafCells = new LinkedHashSet<>();
        for (List<Member> k : cells.keySet()) {
            Member[] c = k.toArray(new Member[0]);
            if (allLeaf(c) && under(c, cell)) {
                leafCells.add(k);
            }
        }
        for (int r = 0; r < rules.size() && r <= limit; r++) {
            if (rules.get(r).leaf != LeafFeature.NOTLEAF) {
                ruleCells(rules.get(r), cell, 0, new Member[cell.length], leafCells);
            }
        }
        BigDecimal sum = null;
        for (List<Member> k : leafCells) {
            Object v = value(k.toArray(new Member[0]), limit);
            if (v instanceof BigDecimal) {
                sum = sum == null ? (BigDecimal) v : sum.add((BigDecimal) v);
            }
        }
        return sum;
    }

    /** Adds the leaf cells below cell that rule r covers. */
    private void ruleCells(Rule r, Member[] cell, int i, Member[] t, Set<List<Member>> out) {
        if (i == cell.length) {
            if (covers(r, t)) {
                out.add(Arrays.asList(t.clone()));
            }
            return;
        }
        Set<Member> scope = r.scope.get(i);
        Set<Member> left = r.leftByDim.get(i);
        for (Member m : leaves(cell[i])) {
            if ((scope == null || scope.contains(m)) && (left == null || left.contains(m))) {
                t[i] = m;
                ruleCells(r, cell, i + 1, t, out);
            }
        }
    }

    private static boolean covers(Rule r, Member[] cell) {
        if (r.leaf != LeafFeature.ALL && allLeaf(cell) != (r.leaf == LeafFeature.LEAF)) {
            return false;
        }
        for (Map.Entry<Integer, Set<Member>> e : r.scope.entrySet()) {
            if (!e.getValue().contains(cell[e.getKey()])) {
                return false;
            }
        }
        if (r.leftDims == null) {
            return false;
        }
        Member[] p = new Member[r.leftDims.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = cell[r.leftDims[i]];
        }
        return r.left.contains(Arrays.asList(p));
    }

    private static boolean allLeaf(Member[] cell) {
        for (Member m : cell) {
            if (!m.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    private static boolean under(Member[] c, Member[] cell) {
        for (int i = 0; i < c.length; i++) {
            if (c[i] != cell[i] && !cell[i].isAncestorOf(c[i])) {
                return false;
            }
        }
        return true;
    }

    /** The leaf members at or below m. */
    public static List<Member> leaves(Member m) {
        List<Member> result = new ArrayList<>();
        if (m.isLeaf()) {
            result.add(m);
        } else {
            for (Member c : m.getChildren()) {
                result.addAll(leaves(c));
            }
        }
        return result;
    }
}
