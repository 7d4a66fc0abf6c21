/*
 * Buffers cells and writes them to the cube only on close. Each added cell becomes a tuple in the
 * order cube.initDims fixes, with gaps filled from the fixed members, and its value is converted
 * by metric type. close then applies the increment and zero options to each cell and writes it
 * through the given transaction.
 */
package kd.epm.eb.common.olapdao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.store.Cube;
import kd.bos.olap.store.Transaction;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Collects cells and writes them to the cube on close. A dimension a cell lacks takes its fixed
 * member. Values of numeric metrics are written as BigDecimal.
 */
public class BgmdOlapWriter implements AutoCloseable {

    private final IModelCacheHelper modelCache;
    private final Cube cube;
    private final List<String> dims;
    /**
     * A later fix member for the same dimension replaces an earlier one; a dimension missing both
     * here and in the cell gets null in the tuple.
     */
    private final Map<String, String> fixMembers = new HashMap<>();
    private final OlapWriteOption option;
    private final Transaction transaction;
    /** Member tuple (in cube dimension order) and value of each cell added. */
    private final List<Pair<List<String>, Object>> cells = new ArrayList<>();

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
        // The metric is looked up under the Metric dimension's number; with no metric the value
        // stays unconverted, except for dates.
        add(memberMap, toValue(busModelId, memberMap.get(SysDimensionEnum.Metric.getNumber()), cell.getValue()));
    }

    public void addValue(SimpleBgCell cell, Long busModelId, int metricIndex) {
        Map<String, String> memberMap = cell.toBgCell().getMemberMap();
        // The metric comes from the raw member array at metricIndex, while the tuple comes from
        // the map that toBgCell builds.
        add(memberMap, toValue(busModelId, cell.getMemberNumber()[metricIndex], cell.getValue()));
    }

    private void add(Map<String, String> memberMap, Object value) {
        List<String> tuple = new ArrayList<>(dims.size());
        for (String dim : dims) {
            String member = memberMap.get(dim);
            tuple.add(member != null ? member : fixMembers.get(dim));
        }
        cells.add(Pair.onePair(tuple, value));
    }

    private Object toValue(Long busModelId, String metric, Object value) {
        if (value instanceof Date) {
            // Dates become OA date numbers first, whatever the metric's type.
            return ConvertUtils.convertToOADate((Date) value);
        }
        Member member = metric == null ? null : modelCache.getMemberByAnyView(busModelId, SysDimensionEnum.Metric.getNumber(), metric);
        if (member == null || !MetricDataTypeEnum.isNumber(member.getDatatype()) || value == null || value instanceof BigDecimal) {
            return value;
        }
        // Blank text becomes null; anything else is parsed from toString, e.g. Integer 12 gives 12
        // and "12.50" gives 12.50, while non-numeric text throws NumberFormatException.
        return StringUtils.isBlankString(value) ? null : new BigDecimal(value.toString());
    }

    @Override
    public void close() {
        for (Pair<List<String>, Object> cell : cells) {
            List<String> tuple = cell.getKey();
            Object value = cell.getValue();
            // In increment mode the stored value is read first: old 3 plus new 2 writes 5; if
            // either side is not a BigDecimal, the new value overwrites.
            Object old = option.isIncrement() ? cube.get(tuple) : null;
            if (option.isIncrement() && value instanceof BigDecimal && old instanceof BigDecimal) {
                value = ((BigDecimal) old).add((BigDecimal) value);
            }
            // Runs after the addition, so old 5 plus new -5 sums to zero and, with
            // ignoreZeroValue, is written as null.
            if (option.isIgnoreZeroValue() && value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
                value = null;
            }
            cube.write(tuple, value, transaction);
        }
        // Clearing the buffer makes a second close write nothing.
        cells.clear();
    }
}
