// Stand-in for the MDX engine's query result (kd.epm.eb.algo.olap.MdxResult).
package kd.epm.eb.algo.olap;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

/**
 * The cells of one query, computed in full before the result is handed out.
 */
public class MdxResult implements Closeable, Iterable<Cell> {

    private final List<Cell> cells;

    public MdxResult(List<Cell> cells) {
        this.cells = cells;
    }

    @Override
    public Iterator<Cell> iterator() {
        return cells.iterator();
    }

    @Override
    public void close() {
    }
}
