// Stand-in for the MDX engine's call node (kd.epm.eb.algo.olap.mdx.FunCall).
package kd.epm.eb.algo.olap.mdx;

/**
 * A call: a function Name(a,b), a property a.Name, a method a.Name(b), an infix a op b, a prefix
 * op a, braces {a,b} or parentheses (a,b). The syntax is one of f p m i P { (.
 */
public class FunCall implements Exp {

    private final String name;
    private final char syntax;
    private final Exp[] args;

    public FunCall(String name, char syntax, Exp... args) {
        this.name = name;
        this.syntax = syntax;
        this.args = args;
    }

    public String getFunName() {
        return name;
    }

    public char getSyntax() {
        return syntax;
    }

    public Exp getArg(int i) {
        return args[i];
    }

    /** The argument array itself; the compiler wraps arguments in place when it converts them. */
    public Exp[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = syntax == 'p' || syntax == 'm' ? 1 : 0; i < args.length; i++) {
            sb.append(sb.length() == 0 ? "" : syntax == 'i' ? " " + name + " " : ",").append(args[i]);
        }
        switch (syntax) {
            case 'p':
                return args[0] + "." + name;
            case 'm':
                return args[0] + "." + name + "(" + sb + ")";
            case 'i':
                return "(" + sb + ")";
            case 'P':
                return name + " " + sb;
            case '{':
                return "{" + sb + "}";
            case '(':
                return "(" + sb + ")";
            default:
                return name + "(" + sb + ")";
        }
    }
}
