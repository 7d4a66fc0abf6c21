/*
 * Runs a shunting-yard pass over the formula. It first maps each character through
 * ParseUtils.toDBC and checks bracket balance, then scans left to right, alternating between
 * expecting an operand and expecting an operator. readOperand cuts operand text out whole, so
 * brackets inside calls, items and sets never reach the operator stack; only grouping parentheses
 * do. Errors go through ParseUtils.expected. parse must run once before getTokens yields anything,
 * since pos is never reset.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivideOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOrEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOrEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MultiplyOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.Oper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubtractOper;

/**
 * Turns a formula into reverse Polish notation. Operands come out as their source text (an item
 * MBR:[key], a call MBR:[F`Name`n](..), @Name(..), IF(..), AND(..), OR(..), a 'string', a number,
 * a word such as null, or a {..} set); operators come out as Oper objects. A unary minus before a
 * number is part of the literal; before anything else it becomes -1 * operand.
 */
public class Parse2RPN {

    /** Binds tighter than every binary operator. */
    private static final int UNARY_PRIORITY = 9;

    private final String formula;
    /**
     * Output in RPN order: Strings for operands, including "-1" from unary minus, and Oper objects
     * for operators.
     */
    private final List<Object> tokens = new ArrayList<>();
    private String text;
    private int pos;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public List<Object> getTokens() {
        return tokens;
    }

    public void parse() {
        if (formula == null || formula.trim().isEmpty()) {
            ParseUtils.expected("empty formula");
        }
        StringBuilder sb = new StringBuilder(formula.length());
        // Each character maps to exactly one character, so text keeps the formula's length.
        for (char ch : formula.toCharArray()) {
            sb.append(ParseUtils.toDBC(ch));
        }
        text = sb.toString();
        if (!ParseUtils.isBalanced(text)) {
            ParseUtils.expected(text);
        }
        // Operator stack; null stands for an open parenthesis.
        List<Oper> opers = new ArrayList<>();
        // Kept in step with opers, as pop removes from both. An open parenthesis gets -1, below
        // every pushed priority, so the popping loop always stops at it.
        List<Integer> priorities = new ArrayList<>();
        // True while an operand, "(" or unary minus is expected; set false after an operand and
        // back to true after a binary operator.
        boolean operand = true;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            if (ParseUtils.isWhite(ch)) {
                pos++;
            } else if (operand && ch == '(') {
                opers.add(null);
                priorities.add(-1);
                pos++;
            } else if (operand && ch == '-' && !isNumberStart(nextNonWhite(pos + 1))) {
                tokens.add("-1");
                opers.add(new MultiplyOper());
                priorities.add(UNARY_PRIORITY);
                pos++;
            } else if (operand) {
                tokens.add(readOperand());
                operand = false;
            } else if (ch == ')') {
                // Flushes operators back to the matching parenthesis marker; an empty stack means
                // a ")" with no "(" open.
                while (!opers.isEmpty() && opers.get(opers.size() - 1) != null) {
                    tokens.add(pop(opers, priorities));
                }
                if (opers.isEmpty()) {
                    ParseUtils.expected(text);
                }
                pop(opers, priorities);
                pos++;
            } else {
                Oper oper = readOper();
                // "=" binds loosest, so "a = b > 0" assigns the comparison.
                int priority = oper instanceof AssignmentOper ? 0 : oper.getPriority();
                // Popping on equal priority makes operators left-associative: a - b - c gives a b
                // - c -, and a + b * c gives a b c * +.
                while (!opers.isEmpty() && priorities.get(priorities.size() - 1) >= priority) {
                    tokens.add(pop(opers, priorities));
                }
                opers.add(oper);
                priorities.add(priority);
                operand = true;
            }
        }
        // A formula that ends after an operator or "(" is incomplete, e.g. a +.
        if (operand) {
            ParseUtils.expected(text);
        }
        while (!opers.isEmpty()) {
            Oper oper = pop(opers, priorities);
            // A marker left here is a "(" that was never closed.
            if (oper == null) {
                ParseUtils.expected(text);
            }
            tokens.add(oper);
        }
    }

    private static Oper pop(List<Oper> opers, List<Integer> priorities) {
        priorities.remove(priorities.size() - 1);
        return opers.remove(opers.size() - 1);
    }

    private char nextNonWhite(int from) {
        while (from < text.length() && ParseUtils.isWhite(text.charAt(from))) {
            from++;
        }
        // Past the end a space is returned, which isNumberStart rejects.
        return from < text.length() ? text.charAt(from) : ' ';
    }

    private static boolean isNumberStart(char ch) {
        // Digits and dots only: .5 counts as a number, and 1.2.3 is read as one token.
        return Character.isDigit(ch) || ch == '.';
    }

    private Oper readOper() {
        char ch = text.charAt(pos++);
        char next = pos < text.length() ? text.charAt(pos) : ' ';
        switch (ch) {
            case '+':
                return new AddOper();
            case '-':
                return new SubtractOper();
            case '*':
                return new MultiplyOper();
            case '/':
                return new DivideOper();
            case '=':
                return new AssignmentOper();
            case '<':
                if (next == '>' || next == '=') {
                    pos++;
                    return next == '>' ? new NotEqualOper() : new LessthanOrEqualOper();
                }
                return new LessthanOper();
            case '>':
                if (next == '=') {
                    pos++;
                    return new GreaterThanOrEqualOper();
                }
                return new GreaterThanOper();
            default:
                ParseUtils.expected(text.substring(pos - 1));
                return null;
        }
    }

    private String readOperand() {
        int start = pos;
        char ch = text.charAt(pos);
        if (ch == '\'') {
            // No escaping: the string ends at the next quote.
            int end = text.indexOf('\'', pos + 1);
            if (end < 0) {
                ParseUtils.expected(text.substring(start));
            }
            pos = end + 1;
        } else if (ch == '{') {
            skipBalanced('{', '}');
        } else if (ch == '-' || isNumberStart(ch)) {
            // Reached with "-" only when a digit or "." follows, so the unbounded whitespace loop
            // stays in range; "- 12" comes out as -12.
            String sign = ch == '-' ? "-" : "";
            if (ch == '-') {
                pos++;
                while (ParseUtils.isWhite(text.charAt(pos))) {
                    pos++;
                }
            }
            int from = pos;
            while (pos < text.length() && isNumberStart(text.charAt(pos))) {
                pos++;
            }
            return sign + text.substring(from, pos);
        } else {
            // Skips MBR: and then the bracketed key, so MBR:[a] is one operand.
            if (text.startsWith("MBR:[", pos)) {
                pos += 4;
                skipBalanced('[', ']');
            } else {
                while (pos < text.length() && isWordChar(text.charAt(pos))) {
                    pos++;
                }
            }
            // A "(" directly after the name makes a call whose arguments stay inside the operand,
            // e.g. IF(a>0,1,2) is a single token.
            if (pos < text.length() && text.charAt(pos) == '(') {
                skipBalanced('(', ')');
            }
        }
        // Nothing read, as with a ")" where an operand belongs, is an error.
        if (pos == start) {
            ParseUtils.expected(text.substring(start));
        }
        return text.substring(start, pos);
    }

    private static boolean isWordChar(char ch) {
        return !ParseUtils.isWhite(ch) && !ParseUtils.isOperation(ch) && "()[]{}'".indexOf(ch) < 0;
    }

    /** Moves pos past the bracket pair that opens at pos. */
    private void skipBalanced(char open, char close) {
        // The first character must be the opener; nested pairs raise depth, and reaching the end
        // with depth above zero is an error.
        int depth = 0;
        do {
            char ch = text.charAt(pos++);
            if (ch == open) {
                depth++;
            } else if (ch == close) {
                depth--;
            }
        } while (depth > 0 && pos < text.length());
        if (depth != 0) {
            ParseUtils.expected(text);
        }
    }
}
