/*
 * Folds a postfix token list into one expression tree. Each operator token pops two operands into
 * a BinaryExpr, and parseOperand turns every other token into a leaf. A call of a known function
 * name is built into its dedicated class by parseFunction. Its arguments are split by
 * FunctionExprProxy and converted by the helpers (arg, item, member, set, source, call), with
 * nested calls going back through ExpressionBridgeReflector.parse. Every set built for one call
 * gets that call's key, so a selection stored with the function can be found under it. Text that
 * fits no form is passed to ParseUtils.expected.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeValueExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ConcatFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PriorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RightFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.XRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.Oper;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.ConditionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.FunctionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.LogicProxy;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

/**
 * Builds the expression tree from the tokens of Parse2RPN.
 * <p>
 * A function is written {@code MBR:[F`Name`n](args)}, whose key F`Name`n finds its settings in the
 * rule's function map, or {@code @Name(args)}, which gets a fresh key. The arguments follow the
 * function's panel text: a dimension number where the panel shows a dimension, an item
 * {@code MBR:[key]}, a number, a 'string', a nested function, or a member set. A member or set
 * argument may carry its dimension as {@code Dim:}, which it must where the function has no
 * dimension argument (SumRange, AVGRange, AVGRangeS, MinRange): a member number {@code A1}, a
 * written set {@code {A1,A2}}, or the selection stored with the function, {@code dimmember} (a
 * member list) or {@code dimmemberrange} (a member range).
 */
public class ExprParse {

    private static final AtomicInteger KEY_SEQ = new AtomicInteger();

    private final List<Object> tokens;

    public ExprParse(List<Object> tokens) {
        this.tokens = tokens;
    }

    public IExpress parse() {
        // Example: tokens [a, b, +, c, *] build (a + b) * c; the first pop is the right operand
        // because it was pushed last.
        Deque<IExpress> stack = new ArrayDeque<>();
        for (Object token : tokens) {
            if (token instanceof Oper) {
                // An operator needs two operands already on the stack; [a, +] has only one.
                if (stack.size() < 2) {
                    ParseUtils.expected(token.toString());
                }
                BinaryExpr binaryExpr = new BinaryExpr((Oper) token);
                binaryExpr.setRight(stack.pop());
                binaryExpr.setLeft(stack.pop());
                stack.push(binaryExpr);
            } else {
                // Non-operator tokens are cast to String, so a token of any other type fails the
                // cast.
                stack.push(parseOperand(((String) token).trim()));
            }
        }
        // Exactly one tree must remain; [a, b] with no operator leaves two.
        if (stack.size() != 1) {
            ParseUtils.expected(tokens.toString());
        }
        return stack.pop();
    }

    private IExpress parseOperand(String s) {
        // The token must be non-empty after trimming, since charAt(0) is read before any other
        // test.
        char first = s.charAt(0);
        // A leading digit, minus sign or dot commits to a number; text such as -x that BigDecimal
        // rejects goes to ParseUtils.expected.
        if (Character.isDigit(first) || first == '-' || first == '.') {
            try {
                return new NumberExpr(new BigDecimal(s));
            } catch (NumberFormatException e) {
                ParseUtils.expected(s);
            }
        }
        // The quotes are stripped; a lone ' is too short to be a string and falls through.
        if (first == '\'' && s.length() > 1 && s.endsWith("'")) {
            return new StringExpr(s.substring(1, s.length() - 1));
        }
        // null in any letter case becomes a word and keeps its original spelling.
        if ("null".equalsIgnoreCase(s)) {
            return new WordExpr(s);
        }
        if (ConditionProxy.check(s)) {
            return ConditionProxy.parse(s);
        }
        if (LogicProxy.isLogic(s)) {
            return LogicProxy.parse(s);
        }
        // Dedicated classes are tried before the generic proxy; a name parseFunction does not know
        // returns null and falls through to FunctionProxy below.
        IExpress fun = parseFunction(s);
        if (fun != null) {
            return fun;
        }
        if (s.startsWith("@") || FunctionProxy.check(s)) {
            OtherFun otherFun = FunctionProxy.parse(s);
            if (otherFun != null) {
                return otherFun;
            }
        } else if (s.startsWith("MBR:[") && s.endsWith("]")) {
            // Example: MBR:[Acct1] keeps Acct1 as the item's key.
            return new MdxMemberExpr(s.substring(5, s.length() - 1));
        }
        ParseUtils.expected(s);
        return null;
    }

    /**
     * Builds a dedicated function class, or returns null when the text is no call of one.
     */
    private AbstractFun parseFunction(String s) {
        String name;
        String key;
        // An @ text without ( is not a call here; @(…) yields an empty name, which matches no case
        // below.
        if (s.startsWith("@") && s.indexOf('(') > 0) {
            name = s.substring(1, s.indexOf('('));
            // Example: if the counter stands at 2, the next @Parent call gets key F`Parent`3.
            key = "F`" + name + "`" + KEY_SEQ.incrementAndGet();
        } else if (FunctionProxy.verify(s)) {
            // Example: MBR:[F`Parent`12](...) gives key F`Parent`12 and name Parent, the text
            // between the first two characters and the last backquote.
            key = s.substring(5, s.indexOf(']'));
            name = key.substring(2, key.lastIndexOf('`'));
        } else {
            return null;
        }
        // Arguments arrive trimmed, so an all-blank argument becomes empty and is rejected by arg.
        List<String> args = FunctionExprProxy.parse2Strings(s).stream().map(String::trim).collect(Collectors.toList());
        AbstractFun fun;
        switch (name) {
            case "CurrMBR": {
                CurrentMemberFun f = new CurrentMemberFun();
                f.setDimNumber(arg(args, 0, s));
                fun = f;
                break;
            }
            case "GetName":
                fun = onMember(new GetNameFun(), GetNameFun::setMemberExpr, args, s, key);
                break;
            case "GetNumber":
                fun = onMember(new GetNumberFun(), GetNumberFun::setMemberExpr, args, s, key);
                break;
            case "Parent":
                fun = onMember(new ParentFun(), ParentFun::setMemberExpr, args, s, key);
                break;
            case "Ancestor": {
                AncestorFun f = onMember(new AncestorFun(), AncestorFun::setMemberExpr, args, s, key);
                // The level is the third argument and must be an integer, else Integer.valueOf
                // throws NumberFormatException.
                f.setLevel(Integer.valueOf(arg(args, 2, s)));
                fun = f;
                break;
            }
            case "Sibling":
                fun = onMember(new SiblingFun(), SiblingFun::setMemberExpr, args, s, key);
                break;
            case "Children":
                fun = onSet(new ChildrenFun(), ChildrenFun::setSetExpr, args, s, key);
                break;
            case "Relative":
                fun = onSet(new RelativeFun(), RelativeFun::setSetExpr, args, s, key);
                break;
            case "XRange": {
                // The arguments alternate dimension and set, as (dim1, set1, dim2, set2); each set
                // takes its own dimension unless it carries a Dim: prefix.
                XRangeFun f = new XRangeFun();
                f.setDimNumber(arg(args, 0, s));
                f.setDimNumber2(arg(args, 2, s));
                f.setSetFun(set(arg(args, 1, s), f.getDimNumber(), key));
                f.setSetFun2(set(arg(args, 3, s), f.getDimNumber2(), key));
                fun = f;
                break;
            }
            case "Attribute": {
                AttributeFun f = onSet(new AttributeFun(), AttributeFun::setSetExpr, args, s, key);
                String attribute = arg(args, 2, s);
                f.setAttribute(attribute);
                String value = arg(args, 3, s);
                // The value may be a nested set function or a literal; a literal is wrapped with
                // the attribute name and tagged with this call's key.
                if (isCall(value)) {
                    f.setAttributeValue(call(value));
                } else {
                    AttributeValueExpr attributeValue = new AttributeValueExpr(attribute, value);
                    attributeValue.setFunKey(key);
                    f.setAttributeValue(attributeValue);
                }
                fun = f;
                break;
            }
            case "GetAttribute": {
                GetAttributeFun f = onMember(new GetAttributeFun(), GetAttributeFun::setMemberExpr, args, s, key);
                f.setAttribute(arg(args, 2, s));
                fun = f;
                break;
            }
            case "IsAttribute": {
                IsAttributeFun f = new IsAttributeFun();
                f.setDimNumber(arg(args, 0, s));
                f.setAttribute(arg(args, 1, s));
                f.setAttributeValue(arg(args, 2, s));
                fun = f;
                break;
            }
            case "Prior": {
                PriorFun f = new PriorFun();
                f.setDimNumber(arg(args, 0, s));
                f.setOffset(Integer.valueOf(arg(args, 1, s)));
                // The member set given as third argument is optional; without it no set is
                // attached.
                if (args.size() > 2) {
                    f.setSetExpr(set(args.get(2), f.getDimNumber(), key));
                }
                fun = f;
                break;
            }
            case "Member": {
                MemberFun f = new MemberFun();
                f.setDimNumber(arg(args, 0, s));
                // With three or more arguments the second names the dataset and the source is
                // always the last: (Entity, DS1, MBR:[k]) or (Entity, MBR:[k]).
                if (args.size() > 2) {
                    f.setDatasetNumber(args.get(1));
                }
                source(arg(args, args.size() - 1, s), f::setDimGroup, f::setFixString, f::setStringFun);
                fun = f;
                break;
            }
            case "Right": {
                RightFun f = new RightFun();
                IExpress src = source(arg(args, 0, s), f::setDimGroup, f::setFixString, f::setStringFun);
                // Only a string-function source has a dimension; an item or 'string' source leaves
                // it null.
                f.setDimNumber(dimOf(src, null));
                f.setNumLength(Integer.valueOf(arg(args, 1, s)));
                fun = f;
                break;
            }
            case "Concat": {
                ConcatFun f = new ConcatFun();
                IExpress src = source(arg(args, 0, s), f::setDimGroup, f::setFixString, f::setStringFun);
                IExpress src2 = source(arg(args, 1, s), f::setDimGroup2, f::setFixString2, f::setStringFun2);
                // The first source's dimension wins; the second's is used only when the first is
                // not a set function.
                f.setDimNumber(dimOf(src, dimOf(src2, null)));
                fun = f;
                break;
            }
            case "SumRange": {
                // These range functions have no dimension argument, so their set gets null and
                // must carry Dim: itself, else set reports it, as in SumRange(MBR:[k],
                // Period:dimmember).
                SumFun f = new SumFun();
                f.setMemberExpr(item(arg(args, 0, s)));
                f.setSetExpr(set(arg(args, 1, s), null, key));
                fun = f;
                break;
            }
            case "AVGRange": {
                AVGRangeFun f = new AVGRangeFun();
                f.setArgs(Lists.newArrayList(item(arg(args, 0, s)), set(arg(args, 1, s), null, key)));
                fun = f;
                break;
            }
            case "AVGRangeS": {
                AVGRangeSFun f = new AVGRangeSFun();
                f.setArgs(Lists.newArrayList(item(arg(args, 0, s)), set(arg(args, 1, s), null, key)));
                fun = f;
                break;
            }
            case "MinRange": {
                MinRangeFun f = new MinRangeFun();
                f.setArg0(item(arg(args, 0, s)));
                f.setArg1(set(arg(args, 1, s), null, key));
                fun = f;
                break;
            }
            case "Min": {
                MinFun f = new MinFun();
                // Called only to require at least two non-empty arguments; FunctionExprProxy.parse
                // builds the arguments from the whole call text.
                arg(args, 1, s);
                f.setArgs(FunctionExprProxy.parse(s));
                fun = f;
                break;
            }
            case "PeriodShift": {
                PeriodShiftFun f = new PeriodShiftFun();
                // The second argument may be any expression, not just a set, so it goes through
                // the general parser.
                f.setArgs(Lists.newArrayList(item(arg(args, 0, s)), ExpressionBridgeReflector.parse(arg(args, 1, s))));
                fun = f;
                break;
            }
            case "Year":
            case "Month":
            case "Date":
            case "DateDif": {
                DateFun f = new DateFun();
                // All four date functions share one class and are told apart by the stored name.
                f.setFunctionName(name);
                f.setArgs(FunctionExprProxy.parse(s));
                fun = f;
                break;
            }
            default:
                // Unknown names return before any key or text is attached, leaving the call to
                // FunctionProxy.
                return null;
        }
        // Every built function keeps its key and its original text, whichever case built it.
        fun.setFunKey(key);
        fun.setBaseStr(s);
        return fun;
    }

    private static String arg(List<String> args, int index, String call) {
        // A missing argument and an empty one are both reported with the whole call text, not the
        // argument.
        if (index >= args.size() || args.get(index).isEmpty()) {
            ParseUtils.expected(call);
        }
        return args.get(index);
    }

    private static boolean isCall(String arg) {
        // A plain item MBR:[key] is not a call; only function keys start with F` inside the
        // brackets.
        return arg.startsWith("@") || arg.startsWith("MBR:[F`");
    }

    private static <T> T as(Class<T> type, IExpress expr, String text) {
        // Reports text whose parse gives a node of another type, such as a number where an item is
        // required.
        if (!type.isInstance(expr)) {
            ParseUtils.expected(text);
        }
        return type.cast(expr);
    }

    /** A nested function that gives a member set. */
    private static SetFun call(String arg) {
        return as(SetFun.class, ExpressionBridgeReflector.parse(arg), arg);
    }

    /** An item MBR:[key]. */
    private static MdxMemberExpr item(String arg) {
        return as(MdxMemberExpr.class, ExpressionBridgeReflector.parse(arg), arg);
    }

    /**
     * The source of a string function: an item (dimension group), a 'string' or a string function,
     * handed to the function's setter for its kind.
     */
    private static IExpress source(String arg, Consumer<MdxMemberExpr> dimGroup, Consumer<StringExpr> fixString,
            Consumer<SetFun> stringFun) {
        IExpress expr = ExpressionBridgeReflector.parse(arg);
        // Exactly one of the three consumers is called per source; anything that is neither an
        // item nor a string must be a set function, else it is reported.
        if (expr instanceof MdxMemberExpr) {
            dimGroup.accept((MdxMemberExpr) expr);
        } else if (expr instanceof StringExpr) {
            fixString.accept((StringExpr) expr);
        } else {
            stringFun.accept(as(SetFun.class, expr, arg));
        }
        return expr;
    }

    /** A function of a dimension (first argument) and one member of it (second). */
    private static <T extends SetFun> T onMember(T fun, BiConsumer<T, SingleMemberExpr> setMember, List<String> args,
            String call, String key) {
        fun.setDimNumber(arg(args, 0, call));
        // The member inherits the function's dimension unless the argument has its own Dim:
        // prefix.
        setMember.accept(fun, member(arg(args, 1, call), fun.getDimNumber(), key));
        return fun;
    }

    /** A function of a dimension (first argument) and a member set of it (second). */
    private static <T extends SetFun> T onSet(T fun, BiConsumer<T, SetFun> setSet, List<String> args, String call,
            String key) {
        fun.setDimNumber(arg(args, 0, call));
        setSet.accept(fun, set(arg(args, 1, call), fun.getDimNumber(), key));
        return fun;
    }

    /** The dimension of a string function source, else the given one. */
    private static String dimOf(IExpress src, String orElse) {
        // Example: a GetName source yields its dimension, while an item or 'string' yields orElse.
        return src instanceof SetFun ? ((SetFun) src).getDimNumber() : orElse;
    }

    /** One member: a member number or a function returning a member. */
    private static SingleMemberExpr member(String arg, String dimNumber, String key) {
        // Parses in member-only mode, so braces or dimmember stay as single-member text; a nested
        // call passes only if it builds a SingleMemberExpr.
        return as(SingleMemberExpr.class, set(arg, dimNumber, key, true), arg);
    }

    private static SetFun set(String arg, String dimNumber, String key) {
        return set(arg, dimNumber, key, false);
    }

    /**
     * A member set of one dimension. The dimension comes from a Dim: prefix or from the enclosing
     * function; sets stored with the function are read under its key.
     */
    private static SetFun set(String arg, String dimNumber, String key, boolean memberOnly) {
        // Calls are tested first because MBR:[F`…] contains a colon that the Dim: split below
        // would take as a dimension prefix.
        if (isCall(arg)) {
            return call(arg);
        }
        String body = arg;
        int colon = arg.indexOf(':');
        // A prefix overrides the dimension passed in, so Entity:A1 gives dimension Entity and
        // member A1 even inside a Period function.
        if (colon > 0) {
            dimNumber = arg.substring(0, colon).trim();
            body = arg.substring(colon + 1).trim();
        }
        SetFun setFun;
        if (memberOnly) {
            setFun = new SingleMemberExpr(body);
        } else if (FunctionItemEnum.DIMEMBER.getKey().equals(body)) {
            // The selection is stored with the function, so the key alone is enough to find it.
            setFun = new SimpleMemberSetFun(key);
        } else if (FunctionItemEnum.DIMEMBERRANGE.getKey().equals(body)) {
            setFun = new RangeMemberSetFun(key);
        } else if (body.startsWith("{") && body.endsWith("}")) {
            List<SetFun> items = new ArrayList<>();
            // Each item is parsed as a single member in the list's dimension and may override it
            // with its own prefix; {} gives one empty item, which is reported.
            for (String number : body.substring(1, body.length() - 1).split(",")) {
                items.add(set(number.trim(), dimNumber, key, true));
            }
            ListFun listFun = new ListFun();
            listFun.setItems(items);
            setFun = listFun;
        } else {
            setFun = new SingleMemberExpr(body);
        }
        // Applies to every kind: a set with no dimension from either a prefix or the caller, or
        // with empty text after the prefix such as Entity:, is reported.
        if (dimNumber == null || body.isEmpty()) {
            ParseUtils.expected(arg);
        }
        // Nested calls returned earlier keep their own key; only sets built here take this call's
        // key and text.
        setFun.setDimNumber(dimNumber);
        setFun.setFunKey(key);
        setFun.setBaseStr(arg);
        return setFun;
    }
}
