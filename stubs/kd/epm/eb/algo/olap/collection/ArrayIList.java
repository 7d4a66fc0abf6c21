// Stand-in for the MDX engine's list implementation (kd.epm.eb.algo.olap.collection).
package kd.epm.eb.algo.olap.collection;

import java.util.Iterator;
import java.util.List;

public class ArrayIList implements IMemberList {

    private final List<Object> elements;

    public ArrayIList(List<Object> elements) {
        this.elements = elements;
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Object get(int index) {
        return elements.get(index);
    }

    @Override
    public Object getFirst() {
        return elements.isEmpty() ? null : elements.get(0);
    }

    @Override
    public boolean add(Object element) {
        return elements.add(element);
    }

    @Override
    public void addList(IList list) {
        for (Object o : list) {
            elements.add(o);
        }
    }

    @Override
    public Iterator<Object> iterator() {
        return elements.iterator();
    }
}
