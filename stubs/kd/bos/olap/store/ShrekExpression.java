// Stands in for the cube store's rule-expression engine: parses the text the rule expressions write
// (toShrekString / toLeftShrekString) and evaluates it for one cell.
package kd.bos.olap.store;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Forms: numbers, 'text', null, member tuples [Dim:member,Dim:member] (dimension and member
 * numbers), (a op b) with + - * / = <> < > <= >= AND OR, IF(c,a,b) and ROUND(x,n), names
 * case-insensitive. A missing number counts as 0 in + and - (both missing: missing) and makes * and
 * / missing, as does a division by zero.
 */
public class ShrekExpression {

    private final Function<Function<Map<String, String>, Object>, Object> body;
    private final Map<String, String> members;

    private ShrekExpression(Function<Function<Map<String, String>, Object>, Object> body, Map<String, String> members) {
        this.body = body;
        this.members = members;
    }

    public static ShrekExpression parse(String text) {
        Parser parser = new Parser(text);
        ShrekExpression expr = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in " + text);
        }
        return expr;
    }

    /**
     * cells reads a referenced cell: dimension to member, the other dimensions taken from the
     * current cell.
     */
    public Object eval(Function<Map<String, String>, Object> cells) {
        return body.apply(cells);
    }

    /** The members a reference names (a rule's left side); empty for other expressions. */
    public Map<String, String> members() {
        return members == null ? new LinkedHashMap<>() : members;
    }

    private static ShrekExpression of(Function<Function<Map<String, String>, Object>, Object> body) {
        return new ShrekExpression(body, null);
    }

    private static ShrekExpression ref(Map<String, String> members) {
        return new ShrekExpression(c -> c.apply(members), members);
    }

    private static BigDecimal num(Object o) {
        return o == null ? null : o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    private static Object arith(String op, Object a, Object b) {
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if ("+".equals(op) || "-".equals(op)) {
            if (x == null && y == null) {
                return null;
            }
            x = x == null ? BigDecimal.ZERO : x;
            y = y == null ? BigDecimal.ZERO : y;
            return "+".equals(op) ? x.add(y) : x.subtract(y);
        }
        if (x == null || y == null) {
            return null;
        }
        if ("*".equals(op)) {
            return x.multiply(y);
        }
        return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static Object compare(String op, Object a, Object b) {
        int c;
        if (a instanceof String || b instanceof String) {
            c = String.valueOf(a).compareTo(String.valueOf(b));
        } else {
            BigDecimal x = a == null ? BigDecimal.ZERO : num(a);
            c = x.compareTo(b == null ? BigDecimal.ZERO : num(b));
        }
        switch (op) {
            case "=": return c == 0;
            case "<>": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : o != null && num(o).signum() != 0;
    }

    private static class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            int i = 0;
            while (i < text.length()) {
                char ch = text.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(ch)) {
                    i++;
                    continue;
                } else if (ch == '[' || ch == '\'') {
                    j = text.indexOf(ch == '[' ? ']' : ch, i + 1) + 1;
                } else if (Character.isDigit(ch)) {
                    while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                        j++;
                    }
                } else if (Character.isLetter(ch) || ch == '_') {
                    while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
                        j++;
                    }
                } else if (text.startsWith("<>", i) || text.startsWith("<=", i) || text.startsWith(">=", i)) {
                    j = i + 2;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean take(String token) {
            if (peek().equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!take(token)) {
                throw new IllegalArgumentException("expected '" + token + "' at '" + peek() + "'");
            }
        }

        ShrekExpression or() {
            ShrekExpression left = and();
            while (take("OR")) {
                ShrekExpression l = left, r = and();
                left = of(c -> truth(l.eval(c)) || truth(r.eval(c)));
            }
            return left;
        }

        ShrekExpression and() {
            ShrekExpression left = comparison();
            while (take("AND")) {
                ShrekExpression l = left, r = comparison();
                left = of(c -> truth(l.eval(c)) && truth(r.eval(c)));
            }
            return left;
        }

        ShrekExpression comparison() {
            ShrekExpression left = sum();
            String op = peek();
            if (op.equals("=") || op.equals("<>") || op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">=")) {
                pos++;
                ShrekExpression l = left, r = sum();
                left = of(c -> compare(op, l.eval(c), r.eval(c)));
            }
            return left;
        }

        ShrekExpression sum() {
            ShrekExpression left = product();
            while (peek().equals("+") || peek().equals("-")) {
                String op = tokens.get(pos++);
                ShrekExpression l = left, r = product();
                left = of(c -> arith(op, l.eval(c), r.eval(c)));
            }
            return left;
        }

        ShrekExpression product() {
            ShrekExpression left = unary();
            while (peek().equals("*") || peek().equals("/")) {
                String op = tokens.get(pos++);
                ShrekExpression l = left, r = unary();
                left = of(c -> arith(op, l.eval(c), r.eval(c)));
            }
            return left;
        }

        ShrekExpression unary() {
            if (take("-")) {
                ShrekExpression e = unary();
                return of(c -> arith("-", BigDecimal.ZERO, e.eval(c)));
            }
            return primary();
        }

        ShrekExpression primary() {
            String token = peek();
            if (token.isEmpty()) {
                throw new IllegalArgumentException("unexpected end of expression");
            }
            pos++;
            char ch = token.charAt(0);
            if (Character.isDigit(ch)) {
                BigDecimal value = new BigDecimal(token);
                return of(c -> value);
            }
            if (ch == '\'') {
                String value = token.substring(1, token.length() - 1);
                return of(c -> value);
            }
            if (ch == '[') {
                Map<String, String> members = new LinkedHashMap<>();
                for (String part : token.substring(1, token.length() - 1).split(",")) {
                    int colon = part.indexOf(':');
                    members.put(part.substring(0, colon), part.substring(colon + 1));
                }
                return ref(members);
            }
            if (ch == '(') {
                ShrekExpression e = or();
                expect(")");
                return e;
            }
            if (token.equalsIgnoreCase("null")) {
                return of(c -> null);
            }
            expect("(");
            List<ShrekExpression> args = args();
            switch (token.toUpperCase()) {
                case "IF":
                    return of(c -> truth(args.get(0).eval(c)) ? args.get(1).eval(c) : args.get(2).eval(c));
                case "ROUND":
                    return of(c -> {
                        BigDecimal x = num(args.get(0).eval(c));
                        return x == null ? null : x.setScale(num(args.get(1).eval(c)).intValue(), RoundingMode.HALF_UP);
                    });
                default:
                    throw new IllegalArgumentException("unknown function " + token);
            }
        }

        private List<ShrekExpression> args() {
            List<ShrekExpression> items = new ArrayList<>();
            do {
                items.add(or());
            } while (take(","));
            expect(")");
            return items;
        }
    }
}
