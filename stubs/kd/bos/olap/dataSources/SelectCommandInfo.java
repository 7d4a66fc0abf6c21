// Stands in for the cube store's query command (kd.bos.olap.dataSources.SelectCommandInfo): the filter, one item per dimension.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SelectCommandInfo {

    private final List<DimensionFilterItem> filter = new ArrayList<>();

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }
}
