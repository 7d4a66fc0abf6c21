// Stand-in for a cell of an MDX query result of the MDX engine (kd.epm.eb.algo.olap.Cell).
package kd.epm.eb.algo.olap;

public class Cell {

    private final Member[] memberContext;
    private final Object value;

    public Cell(Member[] memberContext, Object value) {
        this.memberContext = memberContext;
        this.value = value;
    }

    /** One member per dimension of the cube, in the order the dimensions were added. */
    public Member[] getMemberContext() {
        return memberContext;
    }

    public Object getValue() {
        return value;
    }
}
