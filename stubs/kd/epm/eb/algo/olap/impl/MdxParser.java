// Stand-in for the MDX engine's parser (part of kd.epm.eb.algo.olap.impl).
package kd.epm.eb.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;

/**
 * Parses MDX expressions and SELECT queries. Identifiers are quoted with `..` or [..]; strings
 * with '..'. Precedence, loosest first: OR, AND, comparisons, + -, * /, unary -, the range
 * ':', then the suffixes .`seg`, .Property and .Method(args).
 */
public class MdxParser {

    /** SELECT [NON EMPTY] set ON axis, ... FROM cube [WHERE tuple]. */
    public static class Query {
        public final List<Exp> axes = new ArrayList<>();
        public boolean nonEmpty;
        public String cube;
        public Exp slicer;
    }

    private final String text;
    private final List<String[]> toks = new ArrayList<>();
    private int pos;

    public MdxParser(String text) throws OlapException {
        this.text = text;
        lex();
    }

    public Exp parseExpression() throws OlapException {
        Exp e = or();
        expect("$");
        return e;
    }

    public Query parseQuery() throws OlapException {
        Query q = new Query();
        expectWord("SELECT");
        while (!isWord("FROM")) {
            if (isWord("NON")) {
                pos++;
                expectWord("EMPTY");
                q.nonEmpty = true;
            }
            q.axes.add(or());
            expectWord("ON");
            if (isWord("AXIS")) {
                pos++;
                argList();
            } else {
                pos++;
            }
            if (!is(",")) {
                break;
            }
            pos++;
        }
        expectWord("FROM");
        q.cube = toks.get(pos++)[1];
        if (isWord("WHERE")) {
            pos++;
            q.slicer = or();
        }
        expect("$");
        return q;
    }

    private Exp or() throws OlapException {
        Exp e = and();
        while (isWord("OR")) {
            pos++;
            e = new FunCall("OR", 'i', e, and());
        }
        return e;
    }

    private Exp and() throws OlapException {
        Exp e = comparison();
        while (isWord("AND")) {
            pos++;
            e = new FunCall("AND", 'i', e, comparison());
        }
        return e;
    }

    private Exp comparison() throws OlapException {
        Exp e = additive();
        for (String op : new String[]{"=", "<>", "<", ">", "<=", ">="}) {
            if (is(op)) {
                pos++;
                return new FunCall(op, 'i', e, additive());
            }
        }
        return e;
    }

    private Exp additive() throws OlapException {
        Exp e = multiplicative();
        while (is("+") || is("-")) {
            e = new FunCall(toks.get(pos++)[1], 'i', e, multiplicative());
        }
        return e;
    }

    private Exp multiplicative() throws OlapException {
        Exp e = unary();
        while (is("*") || is("/")) {
            e = new FunCall(toks.get(pos++)[1], 'i', e, unary());
        }
        return e;
    }

    private Exp unary() throws OlapException {
        if (is("-")) {
            pos++;
            Exp e = unary();
            if (e instanceof Literal && ((Literal) e).category == 'n') {
                return new Literal('n', ((BigDecimal) ((Literal) e).value).negate());
            }
            return new FunCall("-", 'P', e);
        }
        Exp e = postfix();
        if (is(":")) {
            pos++;
            e = new FunCall(":", 'i', e, postfix());
        }
        return e;
    }

    private Exp postfix() throws OlapException {
        Exp e = primary();
        while (is(".")) {
            pos++;
            String[] t = toks.get(pos++);
            if ("q".equals(t[0]) && e instanceof Id && !((Id) e).byKey) {
                ((Id) e).segments.add(t[1]);
            } else if ("w".equals(t[0])) {
                if (is("(")) {
                    List<Exp> args = argList();
                    args.add(0, e);
                    e = new FunCall(t[1], 'm', args.toArray(new Exp[0]));
                } else {
                    e = new FunCall(t[1], 'p', e);
                }
            } else {
                throw error("unexpected '" + t[1] + "' after '.'");
            }
        }
        return e;
    }

    private Exp primary() throws OlapException {
        String[] t = toks.get(pos++);
        switch (t[0]) {
            case "n":
                return new Literal('n', new BigDecimal(t[1]));
            case "s":
                return new Literal('S', t[1]);
            case "q":
                Id id = new Id(t[1], true);
                if (is("->")) {
                    pos++;
                    id.segments.add(toks.get(pos++)[1]);
                    id.byKey = true;
                }
                return id;
            case "w":
                if ("NULL".equalsIgnoreCase(t[1])) {
                    return new Literal('u', null);
                }
                if (is("(")) {
                    return new FunCall(t[1], 'f', argList().toArray(new Exp[0]));
                }
                return new Id(t[1], false);
            default:
                if ("{".equals(t[1])) {
                    pos--;
                    return new FunCall("{}", '{', list("{", "}").toArray(new Exp[0]));
                }
                if ("(".equals(t[1])) {
                    pos--;
                    List<Exp> items = list("(", ")");
                    return items.size() == 1 ? items.get(0) : new FunCall("()", '(', items.toArray(new Exp[0]));
                }
                throw error("unexpected '" + t[1] + "'");
        }
    }

    /** (a, , b): an empty slot gives Literal.EMPTY. */
    private List<Exp> argList() throws OlapException {
        expect("(");
        List<Exp> args = new ArrayList<>();
        if (is(")")) {
            pos++;
            return args;
        }
        while (true) {
            args.add(is(",") || is(")") ? Literal.EMPTY : or());
            if (is(")")) {
                pos++;
                return args;
            }
            expect(",");
        }
    }

    private List<Exp> list(String open, String close) throws OlapException {
        expect(open);
        List<Exp> items = new ArrayList<>();
        if (!is(close)) {
            items.add(or());
            while (is(",")) {
                pos++;
                items.add(or());
            }
        }
        expect(close);
        return items;
    }

    private boolean is(String op) {
        String[] t = toks.get(pos);
        return "o".equals(t[0]) && t[1].equals(op);
    }

    private boolean isWord(String w) {
        String[] t = toks.get(pos);
        return "w".equals(t[0]) && t[1].equalsIgnoreCase(w);
    }

    private void expect(String op) throws OlapException {
        if (!is(op)) {
            throw error("expected '" + op + "' but found '" + toks.get(pos)[1] + "'");
        }
        pos++;
    }

    private void expectWord(String w) throws OlapException {
        if (!isWord(w)) {
            throw error("expected " + w + " but found '" + toks.get(pos)[1] + "'");
        }
        pos++;
    }

    private OlapException error(String message) {
        return new OlapException("MDX syntax error, " + message + ", in: " + text);
    }

    /** Tokens {kind, text}: n number, s string, q quoted identifier, w word, o operator, o "$" at the end. */
    private void lex() throws OlapException {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw error("unclosed " + c);
                    }
                    if (text.charAt(j) == close) {
                        if (close != '`' && j + 1 < n && text.charAt(j + 1) == close) {
                            sb.append(close);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(text.charAt(j++));
                }
                toks.add(new String[]{c == '\'' ? "s" : "q", sb.toString()});
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                int j = i;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (text.charAt(j) == 'E' || text.charAt(j) == 'e')) {
                    j++;
                    if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                        j++;
                    }
                    while (j < n && Character.isDigit(text.charAt(j))) {
                        j++;
                    }
                }
                toks.add(new String[]{"n", text.substring(i, j)});
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
                    j++;
                }
                toks.add(new String[]{"w", text.substring(i, j)});
                i = j;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if ("<>".equals(two) || "<=".equals(two) || ">=".equals(two) || "->".equals(two)) {
                    toks.add(new String[]{"o", two});
                    i += 2;
                } else if ("(){},.:+-*/=<>".indexOf(c) >= 0) {
                    toks.add(new String[]{"o", String.valueOf(c)});
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
        }
        toks.add(new String[]{"o", "$"});
    }
}
