// Stand-in for the MDX engine's metadata API of a connection (kd.epm.eb.algo.olap.MetadataAPI).
package kd.epm.eb.algo.olap;

import kd.epm.eb.algo.olap.impl.Cube;
import kd.epm.eb.algo.olap.mdx.FunDef;

public class MetadataAPI {

    private final Cube cube;

    public MetadataAPI(Cube cube) {
        this.cube = cube;
    }

    /** Registers a custom function as one more overload of its name. */
    public void addFunDef(FunDef funDef) {
        cube.addFunDef(funDef);
    }

    /** Registers a scope under its name, replacing one of the same name. */
    public void addMemberSope(MemberScope scope) {
        cube.addScope(scope);
    }

    /**
     * Every cell of the named scope that matches a member or tuple of mdxLeft and that leafFeature
     * admits (LEAF: all members leaves; NOTLEAF: some member not a leaf) takes the value of mdxRight
     * evaluated at that cell. A later expression wins where two cover the same cell.
     */
    public void addScopedMemberExpression(String mdxLeft, String scopeName, String mdxRight, LeafFeature leafFeature) throws OlapException {
        cube.addRule(mdxLeft, scopeName, mdxRight, leafFeature);
    }
}
