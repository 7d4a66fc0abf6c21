package kd.epm.eb.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;

/** Datasets read from the entity store (eb_dataset). */
public class DatasetServiceHelper {
    private static final String FIELDS = "id,number,name,busmodel";
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    public Dataset getDataSet(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        return row == null ? null : Dataset.of(row);
    }

    public Long getBizModelIdByDataSetId(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        return row == null ? null : row.getLong("busmodel");
    }

    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        return QueryServiceHelper.query("eb_dataset", "id", new QFilter("busmodel", "=", bizModelId).toArray())
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        return QueryServiceHelper.query("eb_dataset", FIELDS, new QFilter("model", "=", modelId).toArray())
                .stream().map(Dataset::of).collect(Collectors.toList());
    }

    /** The stored row of the dataset, or null. */
    public static DynamicObject loadDatasets(Long datasetId) {
        return QueryServiceHelper.queryOne("eb_dataset", FIELDS, new QFilter("id", "=", datasetId).toArray());
    }
}
