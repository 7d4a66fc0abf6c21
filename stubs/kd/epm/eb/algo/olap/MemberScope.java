// Stand-in for the MDX engine's named member scope of scoped expressions (kd.epm.eb.algo.olap.MemberScope).
package kd.epm.eb.algo.olap;

import java.util.Collection;
import java.util.Map;

/**
 * A name and, per dimension (short number), the MDX of the member set the scope allows.
 * Dimensions without an expression are not restricted.
 */
public class MemberScope {

    private final String name;
    private final Map<String, String> expressions;

    public MemberScope(String name, Map<String, String> expressions) {
        this.name = name;
        this.expressions = expressions;
    }

    public String getName() {
        return name;
    }

    /** Entries of dimension name to set MDX. */
    public Collection<Map.Entry<String, String>> getMemberExpressions() {
        return expressions.entrySet();
    }
}
