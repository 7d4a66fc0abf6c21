// Stand-in for the MDX engine's list factory (kd.epm.eb.algo.olap.collection.ListFactory).
package kd.epm.eb.algo.olap.collection;

import java.util.ArrayList;

import kd.epm.eb.algo.olap.Member;

public class ListFactory {

    public IMemberList createMemberList() {
        return new ArrayIList(new ArrayList<>());
    }

    public IList createArrayList() {
        return new ArrayIList(new ArrayList<>());
    }

    /** The cross join: for each element of a, for each of b, the tuple joining both. */
    public IList createJoinList(IList a, IList b) {
        IList result = createArrayList();
        for (Object x : a) {
            for (Object y : b) {
                Member[] l = tuple(x);
                Member[] r = tuple(y);
                Member[] t = new Member[l.length + r.length];
                System.arraycopy(l, 0, t, 0, l.length);
                System.arraycopy(r, 0, t, l.length, r.length);
                result.add(t);
            }
        }
        return result;
    }

    /** A set element as a tuple. */
    public static Member[] tuple(Object element) {
        return element instanceof Member ? new Member[]{(Member) element} : (Member[]) element;
    }
}
