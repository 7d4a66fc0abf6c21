// Stand-in for the MDX engine's evaluation context (kd.epm.eb.algo.olap.mdx.Evaluator).
package kd.epm.eb.algo.olap.mdx;

import java.util.Arrays;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.ListFactory;
import kd.epm.eb.algo.olap.impl.Cube;
import kd.epm.eb.algo.olap.impl.FnCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * The current member of every dimension of the cube. While a scoped expression computes a cell,
 * a read of that same cell sees the value below this expression (rules added before it and the
 * loaded data), so "A = A * 2" reads the old A; reads of other cells see every expression.
 */
public class Evaluator {

    private final Cube cube;
    private final Member[] context;
    private final Member[] selfCell;
    private final int selfLimit;

    public Evaluator(Cube cube, Member[] context, Member[] selfCell, int selfLimit) {
        this.cube = cube;
        this.context = context;
        this.selfCell = selfCell;
        this.selfLimit = selfLimit;
    }

    /** A copy of this context, to change without touching this one. */
    public Evaluator push() {
        return new Evaluator(cube, context.clone(), selfCell, selfLimit);
    }

    public SchemaReader getSchemaReader() {
        return new SchemaReader(cube);
    }

    public Member getContext(Dimension dimension) {
        return context[dimension.getOrdinal()];
    }

    /** Makes member the current member of its dimension. */
    public void setContext(Member member) {
        context[member.getDimension().getOrdinal()] = member;
    }

    /** Makes each member of a set element (Member or Member[]) current. */
    public void setTuple(Object element) {
        for (Member m : ListFactory.tuple(element)) {
            setContext(m);
        }
    }

    /** The value of the cell at the current context changed by a set element (or null for none). */
    public Object evaluateCell(Object element) throws OlapException {
        Member[] cell = context.clone();
        if (element != null) {
            for (Member m : ListFactory.tuple(element)) {
                cell[m.getDimension().getOrdinal()] = m;
            }
        }
        return cube.value(cell, Arrays.equals(cell, selfCell) ? selfLimit : Integer.MAX_VALUE);
    }

    /**
     * The member of dimension dimName in the cell that calc reads, when calc is a cell reference
     * (a member, tuple or Value(..)); otherwise the current member of that dimension. Null when the
     * cube has no such dimension.
     */
    public Member getCellMember(Calc calc, String dimName) throws OlapException {
        Dimension d = cube.getDimension(dimName);
        if (d == null) {
            return null;
        }
        if (calc instanceof FnCalc && ((FnCalc) calc).getTuple() != null) {
            Object t = ((FnCalc) calc).getTuple().evaluate(this);
            for (Member m : ListFactory.tuple(t)) {
                if (m.getDimension() == d) {
                    return m;
                }
            }
        }
        return getContext(d);
    }
}
