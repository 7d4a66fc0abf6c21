// Stands in for the cube store's dimension filter (kd.bos.olap.dataSources.DimensionFilterItem): a dimension number and its member numbers.
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {

    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
