/*
 * Collects a query definition: an id, dimensions, float rows as arrays of dimensions and float
 * columns, each added through its own method. The getters return the live backing lists, so
 * anything added or removed through them changes the query itself.
 */
package kd.epm.eb.olap.impl.query;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.query.IKDQuery;

public class KDQuery implements IKDQuery {

    private String id;
    private final List<Dimension> dimensions = new ArrayList<>();
    /**
     * Each row array is stored as given and not copied, so changing the array afterwards changes
     * the query's row too.
     */
    private final List<Dimension[]> floatRows = new ArrayList<>();
    private final List<Dimension> floatCols = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void addDimension(Dimension dimension) {
        dimensions.add(dimension);
    }

    @Override
    public List<Dimension> getDimensions() {
        return dimensions;
    }

    @Override
    public void addFloatRow(Dimension[] row) {
        floatRows.add(row);
    }

    @Override
    public List<Dimension[]> getFloatRows() {
        return floatRows;
    }

    @Override
    public void addFloatCols(List<Dimension> cols) {
        // A null list adds nothing. Otherwise the elements are appended to floatCols, so later
        // changes to the caller's list are not seen here.
        if (cols != null) {
            floatCols.addAll(cols);
        }
    }

    @Override
    public List<Dimension> getFloatCols() {
        return floatCols;
    }
}
