// Stand-in for the MDX engine's expression compiler and built-in functions (part of kd.epm.eb.algo.olap.impl).
package kd.epm.eb.algo.olap.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.ArrayIList;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactory;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDef;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;

/**
 * Compiles parsed MDX. A call goes to the functions registered with addFunDef when one has its
 * name (any case) and syntax; otherwise to the built-ins: {..}, (m1,m2), m1:m2, D.CurrentMember,
 * m.Parent, m.Lag(n), m.Properties('p'), + - * / (set * set/member is a cross join), = <> < > <= >=
 * (member = member compares identity), AND, OR, Value, Sum, Avg (INCLUDEEMPTY), Min, Distinct,
 * Filter, Intersect, CoalesceEmpty, IsAncestor, IIf, Round, LeafDescendantsOrSelf,
 * SiblingsExcludeSelf, and on dates (epoch milliseconds, the day in the JVM's time zone, as ToDate
 * reads them) Year, Month, Date(y,m,d) and DateDif(d1,d2) (days from d1 to d2). Anything else is an
 * OlapException naming it. Categories are the FunDefBase letters, plus d dimension, u null, e empty
 * slot, y symbol.
 */
public class Compiler implements ExpCompiler {

    private static final ListFactory LISTS = ListFactoryFactory.getListFactory();

    private final Cube cube;
    private final Map<Exp, FnCalc> compiled = new IdentityHashMap<>();

    public Compiler(Cube cube) {
        this.cube = cube;
    }

    @Override
    public Calc compile(Exp exp) throws OlapException {
        return compileCached(exp);
    }

    @Override
    public StringCalc compileString(Exp exp) throws OlapException {
        FnCalc x = scalar(exp);
        return new FnCalc(exp, 'S', x::evaluateString, x.getTuple());
    }

    @Override
    public IntegerCalc compileInteger(Exp exp) throws OlapException {
        FnCalc x = scalar(exp);
        return new FnCalc(exp, 'i', x::evaluateInteger, x.getTuple());
    }

    @Override
    public BigDecimalCalc compileBigDecimal(Exp exp) throws OlapException {
        FnCalc x = scalar(exp);
        return new FnCalc(exp, 'n', x::evaluateBigDecimal, x.getTuple());
    }

    @Override
    public MemberCalc compileMember(Exp exp) throws OlapException {
        return member(exp);
    }

    @Override
    public ListCalc compileList(Exp exp) throws OlapException {
        return set(exp);
    }

    /** Compiles any expression; each node once per compiler. */
    public FnCalc compileCached(Exp e) throws OlapException {
        FnCalc x = compiled.get(e);
        if (x == null) {
            x = compileNode(e);
            compiled.put(e, x);
        }
        return x;
    }

    private FnCalc compileNode(Exp e) throws OlapException {
        if (e instanceof Literal) {
            Literal l = (Literal) e;
            return new FnCalc(e, l.category, ev -> l.value);
        }
        if (e instanceof Id) {
            return id((Id) e);
        }
        FunCall f = (FunCall) e;
        FunDef def = resolve(f);
        if (def != null) {
            Calc calc = def.compileCall(f, this);
            return new FnCalc(f, def.getFlags().charAt(1), calc::evaluate);
        }
        try {
            return builtin(f, f.getFunName().toUpperCase(), f.getArgs());
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new OlapException("Too few arguments for MDX function '" + f.getFunName() + "'");
        }
    }

    /** A value: members and tuples are read as cells. */
    public FnCalc scalar(Exp e) throws OlapException {
        FnCalc x = compileCached(e);
        switch (x.getCategory()) {
            case 'm':
            case 't':
                return new FnCalc(e, 'n', ev -> ev.evaluateCell(x.evaluate(ev)), x);
            case 'x':
            case 'd':
            case 'e':
            case 'y':
                throw new OlapException("A value is expected, not '" + e + "'");
            default:
                return x;
        }
    }

    public FnCalc member(Exp e) throws OlapException {
        FnCalc x = compileCached(e);
        if (x.getCategory() != 'm') {
            throw new OlapException("A member is expected, not '" + e + "'");
        }
        return x;
    }

    /** A set; a member or tuple gives a set of one. */
    public FnCalc set(Exp e) throws OlapException {
        FnCalc x = compileCached(e);
        if (x.getCategory() == 'x') {
            return x;
        }
        if (x.getCategory() != 'm' && x.getCategory() != 't') {
            throw new OlapException("A set is expected, not '" + e + "'");
        }
        return new FnCalc(e, 'x', x::evaluateList);
    }

    private FnCalc id(Id id) throws OlapException {
        String first = id.segments.get(0);
        Dimension d = cube.getDimension(first);
        if (d == null) {
            if (!id.quoted && id.segments.size() == 1) {
                return new FnCalc(id, 'y', ev -> first.toUpperCase());
            }
            throw new OlapException("Dimension '" + first + "' not found in '" + id + "'");
        }
        if (id.segments.size() == 1) {
            return new FnCalc(id, 'd', ev -> d);
        }
        Member m = d.getMember(id.segments.get(id.segments.size() - 1));
        if (m == null) {
            throw new OlapException("Member '" + id + "' not found");
        }
        return new FnCalc(id, 'm', ev -> m);
    }

    /**
     * The registered function for the call, or null if none has its name and syntax. The cheapest
     * match wins; member and tuple arguments passed for value parameters are wrapped in Value(..).
     */
    private FunDef resolve(FunCall f) throws OlapException {
        List<FunDef> defs = cube.getFunDefs(f.getFunName(), f.getSyntax());
        if (defs.isEmpty()) {
            return null;
        }
        Exp[] args = f.getArgs();
        char[] cats = new char[args.length];
        for (int i = 0; i < args.length; i++) {
            cats[i] = compileCached(args[i]).getCategory();
        }
        FunDef best = null;
        int bestCost = Integer.MAX_VALUE;
        boolean tie = false;
        for (FunDef def : defs) {
            String p = def.getFlags().substring(2);
            int cost = p.length() == args.length ? 0 : -1;
            for (int i = 0; i < args.length && cost >= 0; i++) {
                int k = conversion(cats[i], p.charAt(i));
                cost = k < 0 ? -1 : cost + k;
            }
            if (cost >= 0 && cost <= bestCost) {
                tie = cost == bestCost;
                best = def;
                bestCost = cost;
            }
        }
        if (best == null || tie) {
            StringBuilder types = new StringBuilder();
            for (char k : cats) {
                for (String name : "mMember xSet nNumeric SString bLogical tTuple vValue dDimension uNull eEmpty ySymbol".split(" ")) {
                    if (name.charAt(0) == k) {
                        types.append(types.length() == 0 ? "<" : ",<").append(name.substring(1)).append('>');
                    }
                }
            }
            throw new OlapException((tie ? "More than one function matches " : "No function matches ")
                    + f.getFunName() + "(" + types + ")");
        }
        String p = best.getFlags().substring(2);
        for (int i = 0; i < args.length; i++) {
            if ((cats[i] == 'm' || cats[i] == 't') && "nSv".indexOf(p.charAt(i)) >= 0) {
                args[i] = new FunCall("Value", 'f', args[i]);
            }
        }
        return best;
    }

    /** Cost of passing an argument of category a to a parameter of category p, -1 if it cannot. */
    private static int conversion(char a, char p) {
        if (a == p || a == 'u' && "nSvbi".indexOf(p) >= 0 || a == 'n' && p == 'i' || a == 'i' && p == 'n') {
            return 0;
        }
        if (a == 'm' || a == 't') {
            return p == 'n' || p == 't' && a == 'm' ? 1 : p == 'S' || p == 'v' ? 2 : -1;
        }
        if (p == 'v') {
            return "nSbi".indexOf(a) >= 0 ? 1 : -1;
        }
        return a == 'v' && "nSb".indexOf(p) >= 0 ? 1 : -1;
    }

    private FnCalc builtin(FunCall f, String name, Exp[] a) throws OlapException {
        switch (f.getSyntax() + name) {
            case "{{}":
                return braces(f, a);
            case "(()":
                return tuple(f, a);
            case "pCURRENTMEMBER": {
                FnCalc d = compileCached(a[0]);
                if (d.getCategory() != 'd') {
                    throw new OlapException("CurrentMember needs a dimension, not '" + a[0] + "'");
                }
                Dimension dim = (Dimension) d.evaluate(null);
                return new FnCalc(f, 'm', ev -> ev.getContext(dim));
            }
            case "pPARENT": {
                FnCalc m = member(a[0]);
                return new FnCalc(f, 'm', ev -> {
                    Member x = m.evaluateMember(ev);
                    return x.getParent() == null ? x.getDimension().getNullMember() : x.getParent();
                });
            }
            case "mLAG": {
                FnCalc m = member(a[0]);
                FnCalc n = scalar(a[1]);
                return new FnCalc(f, 'm', ev -> m.evaluateMember(ev).lag(n.evaluateInteger(ev)));
            }
            case "mPROPERTIES": {
                FnCalc m = member(a[0]);
                FnCalc p = scalar(a[1]);
                return new FnCalc(f, 'v', ev -> m.evaluateMember(ev).getProperty(p.evaluateString(ev)));
            }
            case "i:": {
                FnCalc from = member(a[0]);
                FnCalc to = member(a[1]);
                return new FnCalc(f, 'x', ev -> range(from.evaluateMember(ev), to.evaluateMember(ev)));
            }
            case "i*":
                if (compileCached(a[0]).getCategory() == 'x' || compileCached(a[1]).getCategory() == 'x') {
                    FnCalc l = set(a[0]);
                    FnCalc r = set(a[1]);
                    return new FnCalc(f, 'x', ev -> LISTS.createJoinList(l.evaluateList(ev), r.evaluateList(ev)));
                }
                return arithmetic(f, a, '*');
            case "i+":
            case "i-":
            case "i/":
                return arithmetic(f, a, name.charAt(0));
            case "P-": {
                FnCalc x = scalar(a[0]);
                return new FnCalc(f, 'n', ev -> {
                    BigDecimal v = FnCalc.toNumber(x.evaluate(ev));
                    return v == null ? null : v.negate();
                });
            }
            case "i=":
            case "i<>":
            case "i<":
            case "i>":
            case "i<=":
            case "i>=":
                return comparison(f, a, name);
            case "iAND":
            case "iOR": {
                FnCalc l = scalar(a[0]);
                FnCalc r = scalar(a[1]);
                boolean and = "AND".equals(name);
                return new FnCalc(f, 'b', ev -> and ? l.evaluateBoolean(ev) && r.evaluateBoolean(ev)
                        : l.evaluateBoolean(ev) || r.evaluateBoolean(ev));
            }
            case "fVALUE":
                return a.length == 1 ? scalar(a[0]) : scalar(new FunCall("()", '(', a));
            case "fSUM":
            case "fAVG":
            case "fMIN":
                return aggregate(f, name, a);
            case "fDISTINCT": {
                FnCalc s = set(a[0]);
                return new FnCalc(f, 'x', ev -> distinct(s.evaluateList(ev), null));
            }
            case "fINTERSECT": {
                FnCalc s1 = set(a[0]);
                FnCalc s2 = set(a[1]);
                return new FnCalc(f, 'x', ev -> distinct(s1.evaluateList(ev), s2.evaluateList(ev)));
            }
            case "fFILTER": {
                FnCalc s = set(a[0]);
                FnCalc cond = scalar(a[1]);
                return new FnCalc(f, 'x', ev -> {
                    IList result = LISTS.createArrayList();
                    for (Object t : s.evaluateList(ev)) {
                        Evaluator e2 = ev.push();
                        e2.setTuple(t);
                        if (cond.evaluateBoolean(e2)) {
                            result.add(t);
                        }
                    }
                    return result;
                });
            }
            case "fCOALESCEEMPTY": {
                List<FnCalc> xs = new ArrayList<>();
                boolean text = true;
                for (Exp x : a) {
                    xs.add(scalar(x));
                    text &= xs.get(xs.size() - 1).getCategory() == 'S';
                }
                return new FnCalc(f, text ? 'S' : 'n', ev -> {
                    for (FnCalc x : xs) {
                        Object v = x.evaluate(ev);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                });
            }
            case "fISANCESTOR": {
                FnCalc m1 = member(a[0]);
                FnCalc m2 = member(a[1]);
                return new FnCalc(f, 'b', ev -> m1.evaluateMember(ev).isAncestorOf(m2.evaluateMember(ev)));
            }
            case "fIIF": {
                FnCalc cond = scalar(a[0]);
                FnCalc yes = scalar(a[1]);
                FnCalc no = scalar(a[2]);
                char cy = yes.getCategory();
                char cn = no.getCategory();
                char cat = cy == cn || cn == 'u' ? cy : cy == 'u' ? cn : "ni".indexOf(cy) >= 0 && "ni".indexOf(cn) >= 0 ? 'n' : 'v';
                return new FnCalc(f, cat, ev -> cond.evaluateBoolean(ev) ? yes.evaluate(ev) : no.evaluate(ev));
            }
            case "fROUND": {
                FnCalc x = scalar(a[0]);
                FnCalc n = scalar(a[1]);
                return new FnCalc(f, 'n', ev -> {
                    BigDecimal v = x.evaluateBigDecimal(ev);
                    return v == null ? null : v.setScale(n.evaluateInteger(ev), RoundingMode.HALF_UP);
                });
            }
            case "fYEAR":
            case "fMONTH": {
                FnCalc x = scalar(a[0]);
                boolean year = "YEAR".equals(name);
                return new FnCalc(f, 'n', ev -> {
                    LocalDate d = day(x, ev);
                    return d == null ? null : BigDecimal.valueOf(year ? d.getYear() : d.getMonthValue());
                });
            }
            case "fDATE": {
                FnCalc y = scalar(a[0]);
                FnCalc m = scalar(a[1]);
                FnCalc d = scalar(a[2]);
                return new FnCalc(f, 'n', ev -> BigDecimal.valueOf(LocalDate.of(y.evaluateInteger(ev), 1, 1).plusMonths(m.evaluateInteger(ev) - 1)
                        .plusDays(d.evaluateInteger(ev) - 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            }
            case "fDATEDIF": {
                FnCalc from = scalar(a[0]);
                FnCalc to = scalar(a[1]);
                return new FnCalc(f, 'n', ev -> {
                    LocalDate x = day(from, ev);
                    LocalDate y = day(to, ev);
                    return x == null || y == null ? null : BigDecimal.valueOf(ChronoUnit.DAYS.between(x, y));
                });
            }
            case "fLEAFDESCENDANTSORSELF": {
                FnCalc s = set(a[0]);
                FnCalc ds = scalar(a[1]);
                return new FnCalc(f, 'x', ev -> {
                    BigDecimal dsId = FnCalc.toNumber(ds.evaluate(ev));
                    IList result = LISTS.createMemberList();
                    for (Object t : s.evaluateList(ev)) {
                        for (Member leaf : Cube.leaves((Member) t)) {
                            Object id = leaf.getProperty("datasetid");
                            if (dsId == null || dsId.signum() == 0 || id == null || dsId.compareTo(new BigDecimal(id.toString())) == 0) {
                                result.add(leaf);
                            }
                        }
                    }
                    return distinct(result, null);
                });
            }
            case "fSIBLINGSEXCLUDESELF": {
                FnCalc m = member(a[0]);
                return new FnCalc(f, 'x', ev -> {
                    Member x = m.evaluateMember(ev);
                    IList result = LISTS.createMemberList();
                    if (!x.isNull()) {
                        for (Member s : x.getParent() == null ? x.getDimension().getRootMembers() : x.getParent().getChildren()) {
                            if (s != x) {
                                result.add(s);
                            }
                        }
                    }
                    return result;
                });
            }
            default:
                throw new OlapException("Unknown MDX function '" + f.getFunName() + "' with " + a.length
                        + " argument(s) in '" + f + "'");
        }
    }

    /** The day, in the JVM's time zone, of a date value in epoch milliseconds; null for an empty one. */
    private static LocalDate day(FnCalc x, Evaluator ev) throws OlapException {
        BigDecimal v = x.evaluateBigDecimal(ev);
        return v == null ? null : Instant.ofEpochMilli(v.longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private FnCalc braces(FunCall f, Exp[] a) throws OlapException {
        List<FnCalc> items = new ArrayList<>();
        for (Exp x : a) {
            items.add(set(x));
        }
        return new FnCalc(f, 'x', ev -> {
            IList result = LISTS.createArrayList();
            for (FnCalc x : items) {
                result.addList(x.evaluateList(ev));
            }
            return result;
        });
    }

    /** (m1, m2, ...) or Value(m1, m2, ...): members and tuples joined into one tuple. */
    private FnCalc tuple(FunCall f, Exp[] a) throws OlapException {
        List<FnCalc> parts = new ArrayList<>();
        for (Exp x : a) {
            FnCalc p = compileCached(x);
            if (p.getCategory() != 'm' && p.getCategory() != 't') {
                throw new OlapException("A tuple takes members, not '" + x + "'");
            }
            parts.add(p);
        }
        return new FnCalc(f, 't', ev -> {
            List<Member> t = new ArrayList<>();
            for (FnCalc p : parts) {
                t.addAll(Arrays.asList(ListFactory.tuple(p.evaluate(ev))));
            }
            return t.toArray(new Member[0]);
        });
    }

    private FnCalc arithmetic(FunCall f, Exp[] a, char op) throws OlapException {
        FnCalc l = scalar(a[0]);
        FnCalc r = scalar(a[1]);
        return new FnCalc(f, 'n', ev -> {
            BigDecimal x = FnCalc.toNumber(l.evaluate(ev));
            BigDecimal y = FnCalc.toNumber(r.evaluate(ev));
            switch (op) {
                case '+':
                    return x == null ? y : y == null ? x : x.add(y);
                case '-':
                    return x == null ? (y == null ? null : y.negate()) : y == null ? x : x.subtract(y);
                case '*':
                    return x == null || y == null ? null : x.multiply(y);
                default:
                    if (x == null || y == null || y.signum() == 0) {
                        return null;
                    }
                    BigDecimal q = x.divide(y, MathContext.DECIMAL64);
                    return q.scale() < 0 ? q.setScale(0) : q;
            }
        });
    }

    /**
     * Two members compare by identity. Values compare as numbers when both are numbers or empty,
     * else as text; a collection on the left (a property with several values) equals a value it
     * holds.
     */
    private FnCalc comparison(FunCall f, Exp[] a, String op) throws OlapException {
        if (compileCached(a[0]).getCategory() == 'm' && compileCached(a[1]).getCategory() == 'm' && ("=".equals(op) || "<>".equals(op))) {
            FnCalc m1 = member(a[0]);
            FnCalc m2 = member(a[1]);
            return new FnCalc(f, 'b', ev -> (m1.evaluateMember(ev) == m2.evaluateMember(ev)) == "=".equals(op));
        }
        FnCalc l = scalar(a[0]);
        FnCalc r = scalar(a[1]);
        return new FnCalc(f, 'b', ev -> {
            Object x = l.evaluate(ev);
            Object y = r.evaluate(ev);
            int k;
            if (x instanceof Collection) {
                boolean found = false;
                for (Object o : (Collection<?>) x) {
                    found |= compare(o, y) == 0;
                }
                k = found ? 0 : 1;
            } else {
                k = compare(x, y);
            }
            switch (op) {
                case "=":
                    return k == 0;
                case "<>":
                    return k != 0;
                case "<":
                    return k < 0;
                case ">":
                    return k > 0;
                case "<=":
                    return k <= 0;
                default:
                    return k >= 0;
            }
        });
    }

    private static int compare(Object x, Object y) {
        BigDecimal bx = FnCalc.toNumber(x);
        BigDecimal by = FnCalc.toNumber(y);
        if ((bx != null || x == null) && (by != null || y == null)) {
            return (bx == null ? BigDecimal.ZERO : bx).compareTo(by == null ? BigDecimal.ZERO : by);
        }
        return (x == null ? "" : x.toString()).compareTo(y == null ? "" : y.toString());
    }

    /**
     * Sum/Avg/Min(set [, value]) over the set's cells (or the value in each element's context),
     * skipping empty ones; Avg(set, INCLUDEEMPTY) counts empty cells as 0. Min of values that are
     * not a set takes the smallest non-empty value.
     */
    private FnCalc aggregate(FunCall f, String name, Exp[] a) throws OlapException {
        if (!"SUM".equals(name) && !"AVG".equals(name) && compileCached(a[0]).getCategory() != 'x') {
            List<FnCalc> xs = new ArrayList<>();
            for (Exp x : a) {
                xs.add(scalar(x));
            }
            return new FnCalc(f, 'n', ev -> {
                BigDecimal best = null;
                for (FnCalc x : xs) {
                    BigDecimal v = FnCalc.toNumber(x.evaluate(ev));
                    best = v == null || best != null && v.compareTo(best) >= 0 ? best : v;
                }
                return best;
            });
        }
        FnCalc s = set(a[0]);
        FnCalc value = a.length > 1 && compileCached(a[1]).getCategory() != 'y' ? scalar(a[1]) : null;
        boolean includeEmpty = a.length > 1 && value == null && "INCLUDEEMPTY".equals(compileCached(a[1]).evaluate(null));
        return new FnCalc(f, 'n', ev -> {
            BigDecimal acc = null;
            int count = 0;
            for (Object t : s.evaluateList(ev)) {
                Evaluator e2 = ev.push();
                e2.setTuple(t);
                BigDecimal v = FnCalc.toNumber(value == null ? e2.evaluateCell(null) : value.evaluate(e2));
                if (v == null && includeEmpty) {
                    v = BigDecimal.ZERO;
                }
                if (v == null) {
                    continue;
                }
                count++;
                if (acc == null) {
                    acc = v;
                } else if ("SUM".equals(name) || "AVG".equals(name)) {
                    acc = acc.add(v);
                } else if (v.compareTo(acc) < 0) {
                    acc = v;
                }
            }
            return "AVG".equals(name) && acc != null ? acc.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64) : acc;
        });
    }

    private static IList range(Member from, Member to) throws OlapException {
        IList result = LISTS.createMemberList();
        if (from.isNull() || to.isNull()) {
            return result;
        }
        if (from.getDimension() != to.getDimension() || from.getDepth() != to.getDepth()) {
            throw new OlapException("A range needs two members of one level: " + from + ":" + to);
        }
        List<Member> level = from.getDimension().getLevelMembers(from.getDepth());
        int i = level.indexOf(from);
        int j = level.indexOf(to);
        for (int k = Math.min(i, j); k <= Math.max(i, j); k++) {
            result.add(level.get(k));
        }
        return result;
    }

    /** The elements of list (that are also in filter, if given), without repeats, in list order. */
    private static IList distinct(IList list, IList filter) {
        Set<List<Member>> keep = null;
        if (filter != null) {
            keep = new LinkedHashSet<>();
            for (Object t : filter) {
                keep.add(Arrays.asList(ListFactory.tuple(t)));
            }
        }
        Set<List<Member>> seen = new LinkedHashSet<>();
        IList result = LISTS.createArrayList();
        for (Object t : list) {
            List<Member> key = Arrays.asList(ListFactory.tuple(t));
            if ((keep == null || keep.contains(key)) && seen.add(key)) {
                result.add(t);
            }
        }
        return result;
    }
}
