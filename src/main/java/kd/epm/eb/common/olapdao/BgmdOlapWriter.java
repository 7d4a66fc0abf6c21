package kd.epm.eb.common.olapdao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.olap.store.Cube;
import kd.bos.olap.store.Transaction;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Collects cells and writes them to the cube on close. A dimension a cell lacks takes its fixed
 * member. Values of numeric metrics are written as BigDecimal.
 */
public class BgmdOlapWriter implements AutoCloseable {

    private final IModelCacheHelper modelCache;
    private final Cube cube;
    private final List<String> dims;
    private final Map<String, String> fixMembers = new HashMap<>();
    private final OlapWriteOption option;
    private final Transaction transaction;
    private final List<Object[]> cells = new ArrayList<>();

    BgmdOlapWriter(IModelCacheHelper modelCache, Cube cube, List<String> writeDims, List<FixMember> fixMembers,
                   OlapWriteOption option, Transaction transaction) {
        this.modelCache = modelCache;
        this.cube = cube;
        this.dims = cube.initDims(writeDims);
        if (fixMembers != null) {
            fixMembers.forEach(f -> this.fixMembers.put(f.getDimNumber(), f.getMemberNumber()));
        }
        this.option = option;
        this.transaction = transaction;
    }

    public void addValue(BGCell cell, Long busModelId) {
        Map<String, String> memberMap = cell.getMemberMap();
        add(memberMap::get, toValue(busModelId, memberMap.get(SysDimensionEnum.Metric.getNumber()), cell.getValue()));
    }

    public void addValue(SimpleBgCell cell, Long busModelId, int metricIndex) {
        Map<String, String> memberMap = cell.toBgCell().getMemberMap();
        add(memberMap::get, toValue(busModelId, cell.getMemberNumber()[metricIndex], cell.getValue()));
    }

    private void add(Function<String, String> memberOf, Object value) {
        Object[] row = new Object[dims.size() + 1];
        row[0] = value;
        for (int i = 0; i < dims.size(); i++) {
            String member = memberOf.apply(dims.get(i));
            row[i + 1] = member != null ? member : fixMembers.get(dims.get(i));
        }
        cells.add(row);
    }

    private Object toValue(Long busModelId, String metric, Object value) {
        Member member = metric == null ? null : modelCache.getMemberByAnyView(busModelId, SysDimensionEnum.Metric.getNumber(), metric);
        if (member == null || !MetricDataTypeEnum.isNumber(member.getDatatype()) || value == null || value instanceof BigDecimal) {
            return value;
        }
        return StringUtils.isBlankString(value) ? null : new BigDecimal(value.toString());
    }

    @Override
    public void close() {
        for (Object[] row : cells) {
            List<String> tuple = new ArrayList<>(dims.size());
            for (int i = 1; i < row.length; i++) {
                tuple.add((String) row[i]);
            }
            Object value = row[0];
            Object old = cube.get(tuple);
            if (option.isIncrement() && value instanceof BigDecimal && old instanceof BigDecimal) {
                value = ((BigDecimal) old).add((BigDecimal) value);
            }
            if (option.isIgnoreZeroValue() && value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
                value = null;
            }
            cube.write(tuple, value, transaction);
        }
        cells.clear();
    }
}
