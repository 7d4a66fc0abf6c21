// Stand-in for the MDX engine's identifier node (part of kd.epm.eb.algo.olap.impl).
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.mdx.Exp;

/**
 * `D` (a dimension), `D`.`a`.`b` (a member path; the last segment names the member), `D`->`m`
 * (member m of D) or a bare word such as INCLUDEEMPTY (a symbol).
 */
public class Id implements Exp {

    final List<String> segments = new ArrayList<>();
    final boolean quoted;
    boolean byKey;

    Id(String first, boolean quoted) {
        this.quoted = quoted;
        segments.add(first);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            sb.append(sb.length() == 0 ? "" : byKey ? "->" : ".").append(quoted ? "`" + s + "`" : s);
        }
        return sb.toString();
    }
}
