// Stand-in for the MDX engine's compiled built-in expression (part of kd.epm.eb.algo.olap.impl).
package kd.epm.eb.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.ArrayIList;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc;

/**
 * Every compiled expression: a function of the evaluator, its category letter (see FunDefBase)
 * and, for cell reads, the calc of the tuple read. The typed methods convert the raw result.
 */
public class FnCalc extends AbstractCalc implements StringCalc, IntegerCalc, BigDecimalCalc, MemberCalc, ListCalc, BooleanCalc {

    public interface Fn {
        Object apply(Evaluator ev) throws OlapException;
    }

    private final char category;
    private final Fn fn;
    private final Calc tuple;

    public FnCalc(Exp exp, char category, Fn fn) {
        this(exp, category, fn, null);
    }

    public FnCalc(Exp exp, char category, Fn fn, Calc tuple) {
        super(exp, new Calc[0]);
        this.category = category;
        this.fn = fn;
        this.tuple = tuple;
    }

    public char getCategory() {
        return category;
    }

    public Calc getTuple() {
        return tuple;
    }

    @Override
    public Object evaluate(Evaluator ev) throws OlapException {
        return fn.apply(ev);
    }

    @Override
    public String evaluateString(Evaluator ev) throws OlapException {
        Object v = evaluate(ev);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    @Override
    public int evaluateInteger(Evaluator ev) throws OlapException {
        BigDecimal v = evaluateBigDecimal(ev);
        return v == null ? 0 : v.intValue();
    }

    @Override
    public BigDecimal evaluateBigDecimal(Evaluator ev) throws OlapException {
        Object v = evaluate(ev);
        BigDecimal n = toNumber(v);
        if (n == null && v != null) {
            throw new OlapException("Not a number: '" + v + "'");
        }
        return n;
    }

    @Override
    public Member evaluateMember(Evaluator ev) throws OlapException {
        return (Member) evaluate(ev);
    }

    @Override
    public IList evaluateList(Evaluator ev) throws OlapException {
        Object v = evaluate(ev);
        if (v instanceof IList) {
            return (IList) v;
        }
        IList l = new ArrayIList(new ArrayList<>());
        if (!(v instanceof Member) || !((Member) v).isNull()) {
            l.add(v);
        }
        return l;
    }

    @Override
    public boolean evaluateBoolean(Evaluator ev) throws OlapException {
        Object v = evaluate(ev);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal n = toNumber(v);
        return n != null && n.signum() != 0;
    }

    /** A number as BigDecimal (a Date as epoch milliseconds); null for null and for text that is not a number. */
    public static BigDecimal toNumber(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
