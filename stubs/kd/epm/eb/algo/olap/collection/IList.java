// Stand-in for the MDX engine's list of set elements (kd.epm.eb.algo.olap.collection.IList).
package kd.epm.eb.algo.olap.collection;

import java.util.Collections;

/**
 * A list of set elements: a Member, or a Member[] tuple.
 */
public interface IList extends Iterable<Object> {

    IList EMPTY = new ArrayIList(Collections.emptyList());

    int size();

    boolean isEmpty();

    Object get(int index);

    /** The first element, or null when empty. */
    Object getFirst();

    boolean add(Object element);

    void addList(IList list);
}
