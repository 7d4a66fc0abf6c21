/*
 * Contract for one query with a string id. It holds either dimensions added one at a time, or
 * float rows (one Dimension array per row) together with float columns.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;

import kd.epm.eb.common.model.Dimension;

/**
 * One query: the members to read per dimension, or the float rows and columns of a report block.
 */
public interface IKDQuery {

    String getId();

    void setId(String id);

    void addDimension(Dimension dimension);

    List<Dimension> getDimensions();

    void addFloatRow(Dimension[] row);

    List<Dimension[]> getFloatRows();

    /** Adds the columns; null adds none. */
    void addFloatCols(List<Dimension> cols);

    List<Dimension> getFloatCols();
}
