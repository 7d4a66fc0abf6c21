// Stand-in for the MDX engine's member scope builder (kd.epm.eb.algo.olap.impl.ScopeBuilderImpl).
package kd.epm.eb.algo.olap.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.MemberScope;

public class ScopeBuilderImpl {

    private final Map<String, String> expressions = new LinkedHashMap<>();
    private String name;

    /** setMdx is a member set of dimension dimName, e.g. {`E`->`E01`,`E`->`E02`}. */
    public void addExpression(String dimName, String setMdx) {
        expressions.put(dimName, setMdx);
    }

    public void setName(String name) {
        this.name = name;
    }

    public MemberScope build() {
        return new MemberScope(name, new LinkedHashMap<>(expressions));
    }
}
