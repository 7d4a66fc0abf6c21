/*
 * Splits the argument list of a function-call string into its top-level arguments. parse hands
 * each argument to ExpressionBridgeReflector; parse2Strings returns the raw argument text. Both
 * methods take the text between the first '(' and the final character. They walk it while tracking
 * paren, bracket and brace depth, and cut only at commas where all three depths are zero, so
 * nested calls and bracketed sets stay whole.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

public class FunctionExprProxy {

    public static List<IExpress> parse(String expr) {

        // There is one counter per bracket kind, and a comma separates arguments only while all
        // three are zero.
        int parenDepth =0, bracketDepth=0, braceDepth =0;

        int index = 0;
        List<IExpress> params = new LinkedList<>();

        expr = expr.trim();
        // With no '(' there is no argument list, so an empty list is returned.
        int begin = expr.indexOf("(");
        if (begin == -1) {
            return params;
        }

        // Drops everything up to the first '(' and exactly one trailing character, taken as the
        // closing ')'. For "F()" this leaves an empty string, the loop never runs, and no argument
        // is produced.
        String argsText = expr.substring(begin + 1, expr.length() - 1);


        for (int i = 0; i < argsText.length(); i++) {

            char c = argsText.charAt(i);
            if ('(' == c) {
                parenDepth++;
            } else if ('[' == c) {
                bracketDepth++;
            } else if ('{' == c) {
                braceDepth++;
            } else if (')' == c) {
                parenDepth--;
            } else if (']' == c) {
                bracketDepth--;
            } else if ('}' == c) {
                braceDepth--;
            }

            // Example: "F(a, G(b,c), [x,y])" splits into "a", " G(b,c)" and " [x,y]". Pieces are
            // not trimmed, so leading spaces remain.
            if (parenDepth == 0 && bracketDepth == 0 && braceDepth == 0 && ',' == c) {


                String paramStr = argsText.substring(index, i);
                index = i + 1;

                params.add(ExpressionBridgeReflector.parse(paramStr));
            }

            // The last segment has no comma after it, so it is flushed at the final character. A
            // trailing comma, as in "F(a,)", yields an empty last piece.
            if (i == argsText.length() - 1) {
                String paramStr = argsText.substring(index, i + 1);
                params.add(ExpressionBridgeReflector.parse(paramStr));

            }

        }

        return params;
    }


    /**
     * Uses the same splitting rules as parse but keeps each argument substring as it is, including
     * surrounding spaces.
     */
    public static List<String> parse2Strings(String expr) {

        int parenDepth =0, bracketDepth=0, braceDepth =0;

        int index = 0;
        List<String> params = new LinkedList<>();

        expr = expr.trim();
        int begin = expr.indexOf("(");
        if (begin == -1) {
            return params;
        }

        String argsText = expr.substring(begin + 1, expr.length() - 1);


        for (int i = 0; i < argsText.length(); i++) {

            char c = argsText.charAt(i);
            if ('(' == c) {
                parenDepth++;
            } else if ('[' == c) {
                bracketDepth++;
            } else if ('{' == c) {
                braceDepth++;
            } else if (')' == c) {
                parenDepth--;
            } else if (']' == c) {
                bracketDepth--;
            } else if ('}' == c) {
                braceDepth--;
            }

            if (parenDepth == 0 && bracketDepth == 0 && braceDepth == 0 && ',' == c) {


                String paramStr = argsText.substring(index, i);
                index = i + 1;

                params.add(paramStr);
            }

            if (i == argsText.length() - 1) {
                String paramStr = argsText.substring(index, i + 1);

                params.add(paramStr);

            }

        }

        return params;
    }
}
