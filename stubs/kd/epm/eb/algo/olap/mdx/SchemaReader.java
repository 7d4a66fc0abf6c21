// Stand-in for the MDX engine's member lookup (kd.epm.eb.algo.olap.mdx.SchemaReader).
package kd.epm.eb.algo.olap.mdx;

import java.util.ArrayList;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.collection.ArrayIList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.impl.Cube;

public class SchemaReader {

    private final Cube cube;

    public SchemaReader(Cube cube) {
        this.cube = cube;
    }

    public IMemberList getMemberChildren(Member member) {
        return new ArrayIList(new ArrayList<>(member.getChildren()));
    }

    /**
     * The member of that name in dimension dimName, the dimension's null member if there is no
     * such member, or null if there is no such dimension.
     */
    public Member getMemberByName(String dimName, String memberName) {
        Dimension d = cube.getDimension(dimName);
        if (d == null) {
            return null;
        }
        Member m = d.getMember(memberName);
        return m == null ? d.getNullMember() : m;
    }
}
