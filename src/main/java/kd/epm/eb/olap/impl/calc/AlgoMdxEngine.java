/*
 * Builds in-memory MDX cubes for rule calculations and queries them. singleOpenConnection shapes
 * the cube from the model cache, adding dimensions in their views and member properties through
 * loadProperties. It then fills the cube by calling loadCells once per dataset involved. Both
 * steps use the same pruned fixed-member map, so the cube's dimension list and the read filter
 * agree. executeMdxQuery runs a query on such a connection and can keep only the cells whose
 * members fit given row and column relations, tested by inRelation. One shared, field-free
 * instance is reached through getInstance.
 */
package kd.epm.eb.olap.impl.calc;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Opens MDX connections for rule calculations and runs their queries.
 */
public class AlgoMdxEngine {

    /**
     * The engine has no fields, so callers of the shared instance share no state through it.
     */
    private static final AlgoMdxEngine INSTANCE = new AlgoMdxEngine();

    public static AlgoMdxEngine getInstance() {
        return INSTANCE;
    }

    /**
     * A connection on one cube named after the dataset, with the selected dimensions (fixed ones
     * left out, but for those a right side reads at other members) in the views of viewMap, and
     * the stored cells of the dataset and of every dataset the right sides read. A dimension a dataset lacks is placed at its none member; the fixed
     * dimensions are read at their member. Account members carry "datasetid", and the referenced
     * properties carry their value's global order (a list when a member has several).
     */
    public AlgoConnection singleOpenConnection(IModelCacheHelper modelCache, Dataset dataSet, Map<String, Long> viewMap,
                                               Map<String, Set<String>> cubeIncludeMemberMap, List<QueryRequest> rightRefMemberMap,
                                               List<FixMember> fixMemberList, Map<String, Set<String>> refPropMap,
                                               List<String> bizModelSelectDim, List<String> needAllQueryDimension, Options options,
                                               Map<String, String> functionVirtualMap, List<Closeable> closeableList,
                                               List<RuleCalcContext> convertRules, Map<String, Long> ruleViewMap) throws OlapException {
        // One engine cube is named after the main dataset, and the cells of every dataset read are
        // loaded into it.
        Connection conn = new Connection(dataSet.getNumber());
        // The property cache is fetched only when some property is referenced; a null here makes
        // the check at the property step skip loadProperties.
        MemberPropCache propCache = refPropMap.isEmpty() ? null : MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        Map<String, String> fixMap = new HashMap<>();
        // If a dimension is fixed twice, the later entry wins.
        fixMemberList.forEach(fix -> fixMap.put(fix.getDimNumber(), fix.getMemberNumber()));
        // A fixed dimension that a right side reads at other members (a period offset) stays in
        // the cube, at its fixed member.
        Map<String, String> defaultMap = new HashMap<>();
        for (QueryRequest right : rightRefMemberMap) {
            right.getMemberInfo().forEach((dim, members) -> {
                // Example: Period fixed at M01 and a right side reading {M01, M02} moves Period
                // into defaultMap with M01, while a right side reading only M01 leaves it fixed.
                // Once moved, the dimension is gone from fixMap, so later right sides skip it.
                if (fixMap.containsKey(dim) && members.stream().anyMatch(m -> !m.equals(fixMap.get(dim)))) {
                    defaultMap.put(dim, fixMap.remove(dim));
                }
            });
        }
        // Selected dimensions come first, then the kept fixed ones; this order becomes the member
        // order of every cell in loadCells.
        List<String> cubeDims = new ArrayList<>(bizModelSelectDim);
        cubeDims.addAll(defaultMap.keySet());
        for (String dimNumber : cubeDims) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            // A null viewMap or a missing entry passes a null view id on.
            Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
            // The engine dimension is named by the short number, which loadCells uses to look it
            // up, and captioned by the dimension number.
            kd.epm.eb.algo.olap.Dimension engineDim = conn.addDimension(dimension.getShortNumber(), dimNumber);
            for (kd.epm.eb.common.cache.impl.Member member : dimension.getAllMembers(viewId)) {
                Member engineMember = engineDim.addMember(member.getParent() == null ? null : member.getParent().getNumber(),
                        member.getNumber(), member.getName());
                // Only Account members that have a dataset id get the property; other members lack
                // it entirely.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null) {
                    engineMember.setProperty("datasetid", member.getDatasetId());
                }
            }
            // In MDX the default member stands in wherever a query leaves the dimension out, so
            // the kept dimension still resolves to its fixed member.
            if (defaultMap.containsKey(dimNumber)) {
                engineDim.setDefaultMember(engineDim.getMember(defaultMap.get(dimNumber)));
            }
            if (propCache != null && refPropMap.containsKey(dimNumber)) {
                loadProperties(propCache, dimension, viewId, refPropMap.get(dimNumber), engineDim);
            }
        }
        // The insertion-ordered set loads the main dataset first and loads each dataset once, even
        // when several right sides read it.
        Set<Long> datasetIds = new LinkedHashSet<>();
        datasetIds.add(dataSet.getId());
        rightRefMemberMap.forEach(right -> datasetIds.add(right.getDatasetId()));
        for (Long datasetId : datasetIds) {
            loadCells(conn, modelCache, datasetId, cubeDims, fixMap);
        }
        return new AlgoConnection(conn);
    }

    private void loadProperties(MemberPropCache propCache, Dimension dimension, Long viewId, Set<String> propNumbers,
                                kd.epm.eb.algo.olap.Dimension engineDim) {
        // Walks every value of every property of the dimension; values of properties not
        // referenced are skipped.
        for (CustomPropertyValue value : propCache.getPropertyValuesByDim(dimension.getId())) {
            String prop = value.getProp().getNumber();
            if (!propNumbers.contains(prop)) {
                continue;
            }
            for (kd.epm.eb.common.cache.impl.Member member : propCache.getMembersByPropValues(dimension.getId(), viewId, value.getId())) {
                Member engineMember = engineDim.getMember(member.getNumber());
                // Example: a member with values of global order 3 and then 7 gets 3, then [3, 7];
                // a third value builds a new list [3, 7, 9] instead of changing the old one.
                Object old = engineMember.getProperty(prop);
                if (old == null) {
                    engineMember.setProperty(prop, value.getGlobalOrder());
                } else {
                    List<Object> values = new ArrayList<>();
                    if (old instanceof List) {
                        values.addAll((List<?>) old);
                    } else {
                        values.add(old);
                    }
                    values.add(value.getGlobalOrder());
                    engineMember.setProperty(prop, values);
                }
            }
        }
    }

    /**
     * The dataset's stored cells whose members are all in the connection's dimensions; a fixed
     * non-leaf member reads as the sum of its leaves. A cell of a date metric (an OA date) is
     * loaded as its Date, which the engine reads as epoch milliseconds.
     */
    private void loadCells(Connection conn, IModelCacheHelper modelCache, Long datasetId, List<String> cubeDims, Map<String, String> fixMap)
            throws OlapException {
        // readDims follows the dataset's dimension order, not cubeDims, which is why readIndex
        // maps between them below.
        List<String> readDims = new ArrayList<>();
        Map<String, Set<String>> filter = new HashMap<>();
        for (String dim : modelCache.getDimensionNums(datasetId)) {
            if (cubeDims.contains(dim)) {
                readDims.add(dim);
            } else if (fixMap.containsKey(dim)) {
                Set<String> fixed = new LinkedHashSet<>();
                fixed.add(fixMap.get(dim));
                filter.put(dim, fixed);
            }
        }
        // try-with-resources closes the reader even when a row fails.
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), AlgoCalcUtils.getCubeNumber(datasetId),
                filter, readDims, new OlapReadOption())) {
            // These arrays are filled once and reused for every row.
            String[] names = new String[cubeDims.size()];
            int[] readIndex = new int[names.length];
            Dimension[] dims = new Dimension[names.length];
            kd.epm.eb.algo.olap.Dimension[] engineDims = new kd.epm.eb.algo.olap.Dimension[names.length];
            for (int i = 0; i < names.length; i++) {
                // indexOf gives -1 when the dataset lacks the cube dimension, and such a dimension
                // takes the none member below.
                readIndex[i] = readDims.indexOf(cubeDims.get(i));
                dims[i] = modelCache.getDimension(cubeDims.get(i));
                engineDims[i] = conn.getDimension(dims[i].getShortNumber());
            }
            String metricDim = SysDimensionEnum.Metric.getNumber();
            int metricIndex = readDims.indexOf(metricDim);
            // Date metrics are found among all members with a null view, not only among those in
            // the cube.
            Set<String> dateMetrics = modelCache.getDimension(metricDim).getAllMembers(null).stream()
                    .filter(m -> MetricDataTypeEnum.isDate(m.getDatatype())).map(BaseCache::getNumber).collect(Collectors.toSet());
            rows:
            while (reader.hasNext()) {
                Object[] row = reader.next();
                for (int i = 0; i < names.length; i++) {
                    // row[0] is the value and the read dimensions follow from index 1. Example:
                    // with cubeDims [Entity, Account, Metric] and readDims [Account, Metric],
                    // readIndex is [-1, 0, 1], so Entity gets its none number, Account row[1] and
                    // Metric row[2].
                    names[i] = readIndex[i] < 0 ? dims[i].getNoneNumber() : (String) row[readIndex[i] + 1];
                    if (names[i] == null || engineDims[i].getMember(names[i]) == null) {
                        // A member missing from the cube's view, or a null member, drops the whole
                        // row, not just that dimension.
                        continue rows;
                    }
                }
                // When Metric is not read, the fixed metric decides; if Metric is neither read nor
                // fixed the lookup uses null and is never a date. A null value is never converted.
                boolean date = row[0] != null && dateMetrics.contains(metricIndex < 0 ? fixMap.get(metricDim) : row[metricIndex + 1]);
                conn.addCell(date ? ConvertUtils.from(row[0].toString()) : row[0], names);
            }
        }
    }

    /**
     * Runs the query. dimMemberRelation, when given, holds the row relation and then the column
     * relation; the first row of each names the dimensions, the others are the member combinations
     * a result cell must match.
     */
    public MdxResult executeMdxQuery(Connection conn, String mdx, List<String[]>[] dimMemberRelation) throws OlapException {
        MdxResult result = conn.executeQuery(mdx);
        // Without relations the engine's result is returned as is.
        if (dimMemberRelation == null) {
            return result;
        }
        List<Cell> cells = new ArrayList<>();
        for (Cell cell : result) {
            Map<String, String> members = new HashMap<>();
            // Keys are dimension captions, which must match the names in each relation's first
            // row.
            for (Member member : cell.getMemberContext()) {
                members.put(member.getDimension().getCaption(), member.getName());
            }
            boolean matches = true;
            for (List<String[]> relation : dimMemberRelation) {
                // The && stops calling inRelation once a relation fails, so a cell must fit every
                // relation.
                matches = matches && inRelation(members, relation);
            }
            if (matches) {
                cells.add(cell);
            }
        }
        // Matching cells keep the engine's result order.
        return new MdxResult(cells);
    }

    /**
     * Example: with header [Entity, Account] and rows [E1, A1] and [E2, A2], a cell at E1/A2 fails
     * both rows, while a cell with only Entity E2 matches the second row because Account is absent
     * from it. A relation holding only its header matches nothing.
     */
    private boolean inRelation(Map<String, String> members, List<String[]> relation) {
        String[] dims = relation.get(0);
        for (int r = 1; r < relation.size(); r++) {
            boolean same = true;
            for (int i = 0; i < dims.length && same; i++) {
                // A dimension missing from the cell's context matches any member in that position.
                same = !members.containsKey(dims[i]) || members.get(dims[i]).equals(relation.get(r)[i]);
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
