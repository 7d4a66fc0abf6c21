/*
 * Builds IKDOlapRequest objects for two uses: cell requests, where a list of IKDCell is wrapped in
 * OlapData, and query requests, where SelectCommandInfo filters become an OlapQuery of IKDQuery
 * blocks. The cell overloads lead to the seven-argument builder, and the single-command query
 * overloads lead to the public builder that takes an OlapCommandInfo array. In both paths a
 * dataset id that is non-null and non-zero pulls the dimension numbers and dimension map from the
 * model cache of the cube; otherwise both stay null. The query builder checks every filter
 * dimension and member against that cache, picks a view per dimension, and throws KDBizException
 * for unknown dimensions, null member numbers or unknown members.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.metadata.OlapQuery;
import kd.epm.eb.olap.impl.query.KDQuery;

public class KDOlapRequestUtils {

    private static final Log log = LogFactory.getLog(KDOlapRequestUtils.class);

    public static IKDOlapRequest of(Long cubeId,
                                    Long busModelId,
                                    Long datasetId,
                                    List<IKDCell> cells){
        // The current user becomes the modifier of the cells.
        return of(UserUtils.getUserId(),cubeId,busModelId,datasetId,cells);
    }

    public static IKDOlapRequest of(Long modifierId,
                                    Long cubeId,
                                    Long busModelId,
                                    Long datasetId,
                                    List<IKDCell> cells){
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId);

        String[] dimensions = null;
        Map<String, Dimension> dimensionMap = null;
        // A dataset id of null or 0 leaves dimensions and dimensionMap null, and OlapData receives
        // them that way.
        if(datasetId != null && datasetId !=0l) {
            dimensions = helper.getDimensionNums(datasetId);
            dimensionMap = helper.getDimensionMap(datasetId);
        }

        return of(modifierId,cubeId, busModelId, datasetId, dimensions,dimensionMap , cells);
    }

    public static IKDOlapRequest of(Long modifierId,
                                    Long cubeId,
                                    Long busModelId,
                                    Long datasetId,
                                    String[] dimensions,
                                    Map<String, Dimension> dimensionMap,
                                    List<IKDCell> cells){
        IKDOlapRequest req = new KDOlapRequest();
        req.setCubeId(cubeId);
        req.setOlapData(OlapData.of(modifierId,busModelId,datasetId,dimensions, dimensionMap, cells));
        return req;
    }

    /**
     * The caller's OlapData is attached as given, with no cache lookup.
     */
    public static IKDOlapRequest of(Long cubeId,
                                    IOlapData olapData){
        IKDOlapRequest req = new KDOlapRequest();
        req.setCubeId(cubeId);
        req.setOlapData(olapData);
        return req;
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param modelId   模型
     * @param datasetId 数据集
     * @param queryInfo 查询命令信息
     * @return 返回OLAP查询请求对象
     */
    public static IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo queryInfo) {
        // isOnlyLeaf defaults to false, so parent members are kept in the member ranges.
        return of(modelId, datasetId, queryInfo, false);
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param modelId   模型
     * @param datasetId 数据集
     * @param reportId  报表ID
     * @param queryInfo 查询命令信息
     * @return 返回OLAP查询请求对象
     */
    public static IKDOlapRequest of(Long modelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo) {
        return of(modelId, datasetId, reportId, queryInfo, false);
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param modelId    模型
     * @param datasetId  数据集
     * @param queryInfo  查询命令信息
     * @param isOnlyLeaf 是否仅叶子节点
     * @return 返回OLAP查询请求对象
     */
    public static IKDOlapRequest of(Long modelId, Long datasetId, SelectCommandInfo queryInfo, boolean isOnlyLeaf) {
        return of(modelId, datasetId, null, queryInfo, isOnlyLeaf);
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param modelId    模型
     * @param datasetId  数据集
     * @param reportId   报表ID
     * @param queryInfo  查询命令信息
     * @param isOnlyLeaf 是否仅叶子节点
     * @return 返回OLAP查询请求对象
     */
    public static IKDOlapRequest of(Long modelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo, boolean isOnlyLeaf) {
        // modelId is passed as the cube id; a null cache helper and a null business model are
        // resolved from the cube and dataset, and null view ids fall back to the business model's
        // default views.
        return of(null, modelId, null, datasetId, reportId, queryInfo, null, isOnlyLeaf);
    }

    private static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long bizModelId, Long datasetId, Long reportId, SelectCommandInfo queryInfo,
                                     Map<String, Long> viewIds, boolean isOnlyLeaf) {
        // The single command gets a null key, so the view lookup below skips partition matching
        // and uses only the plain dimension-number key.
        return of(modelCacheHelper, cubeId, bizModelId, datasetId, reportId, new OlapCommandInfo[]{OlapCommandInfo.of(null, queryInfo)}, viewIds, isOnlyLeaf);
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param cubeId        多维库
     * @param queryInfos    查询命令信息
     * @param viewIds       视图
     * @param isOnlyLeaf    是否仅叶子节点
     * @return              OLAP查询请求对象
     */
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long bizModelId, Long datasetId, Long reportId, OlapCommandInfo[] queryInfos,
                                    Map<String, Long> viewIds,
                                    boolean isOnlyLeaf) {
        // A null cube id yields null instead of an exception, so callers must check the result.
        if (cubeId == null) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(cubeId);
        }
        kd.epm.eb.common.model.Dimension dimension = null;
        Dimension columnDimension = null;
        kd.epm.eb.common.model.Member member = null;
        kd.epm.eb.common.cache.impl.Member cacheMember = null;

        IKDOlapRequest request = new KDOlapRequest();
        request.setCubeId(cubeId);
        String[] useDimension = null;
        Map<String, Dimension> dimensionMap = null;
        // The business model is derived from the dataset only when the caller passed none or 0, so
        // an explicit bizModelId wins.
        if (datasetId != null && datasetId != 0l) {
            useDimension = modelCacheHelper.getDimensionNums(datasetId);
            dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
            if (bizModelId == null || bizModelId == 0l) {
                bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
            }
        }
        if ((viewIds == null || viewIds.isEmpty()) && bizModelId != null) { // 如果视图为空，取业务模型的默认视图
            viewIds = modelCacheHelper.getViewsByBusModel(bizModelId);
        }
        IOlapQuery query = new OlapQuery(bizModelId, datasetId, useDimension, dimensionMap);
        query.setModelCacheHelper(modelCacheHelper);
        request.setOlapQuery(query);
        // The report id is stored as a string-valued request property under "REPORT_ID".
        if (reportId != null) {
            request.getProperties().setPropertyValue("REPORT_ID", KDValue.valueOf(String.valueOf(reportId)));
        }
        if (queryInfos != null) {
            for (OlapCommandInfo queryInfo : queryInfos) {
                IKDQuery q = new KDQuery();
                q.setId(queryInfo.getKey());

                // A command-less entry still produces an empty IKDQuery with its key, which is
                // added below.
                if (queryInfo.getCommand() != null) {
                    for (DimensionFilterItem item : queryInfo.getCommand().getFilter()) {
                        columnDimension = modelCacheHelper.getDimension(item.getName());
                        if (columnDimension == null) {
                            throw new KDBizException(ResManager.loadResFormat("指定编码“%1”的维度不存在，请检查。", "KDOlapRequestUtils_5", "epm-eb-olap",
                                    item.getName()));
                        }
                        // A fresh dimension is built with the filter name as both number and name,
                        // and carries only the short number and field mapping copied from the
                        // cached dimension.
                        dimension = new kd.epm.eb.common.model.Dimension(null, item.getName(), item.getName());
                        dimension.setShortNumber(columnDimension.getShortNumber());
                        dimension.setFieldMapped(columnDimension.getFieldMapped());

                        Long viewId = null;
                        // The view is chosen by splitting the query key on underscores and trying
                        // "<dimension number>_<part>" for each part, first hit wins; e.g. key
                        // "B1_R2" for dimension "Entity" tries "Entity_B1", then "Entity_R2", then
                        // plain "Entity" below.
                        if (q.getId() != null && viewIds != null) {
                            String[] partitions = q.getId().split("_");
                            for (String partition : partitions) {
                                viewId = viewIds.get(columnDimension.getNumber() + "_" + partition);
                                if (viewId != null) {
                                    break;
                                }
                            }
                        }
                        if (viewId == null && viewIds != null) {
                            viewId = viewIds.get(columnDimension.getNumber());
                        }

                        for (String memberNumber : item.getValues()) {
                            if (memberNumber == null) {
                                throw new KDBizException(ResManager.loadResFormat("指定编码“%1”的维度成员为空，请检查。", "KDOlapRequestUtils_6", "epm-eb-olap",dimension.getNumber()));
                            }
                            // viewId may still be null here when no views are known or no key
                            // matched; the lookup is made with that null.
                            cacheMember = columnDimension.getMember(viewId, memberNumber);
                            if (cacheMember == null) {
                                throw new KDBizException(ResManager.loadResFormat("指定编码（%1-%2）的维度成员不存在，请检查。", "KDOlapRequestUtils_7", "epm-eb-olap", dimension.getNumber(), memberNumber));
                            }
                            // Under isOnlyLeaf a non-leaf member is dropped silently rather than
                            // rejected.
                            if (isOnlyLeaf && !cacheMember.isLeaf()) {
                                continue;
                            }
                            member = new kd.epm.eb.common.model.Member(dimension);
                            member.setId(cacheMember.getId());
                            member.setNumber(memberNumber);
                            member.setLongNumber(cacheMember.getLongNumber());

                            dimension.add(member);
                        }

                        // An empty range, from an empty value list or because isOnlyLeaf dropped
                        // every member, is reported as a NullPointerException with a localized
                        // message.
                        if (dimension.getMembers().isEmpty()) {
                            throw new NullPointerException(ResManager.loadResFormat("查询请求中“%1”的成员范围为空。", "KDOlapRequestUtils_3", "epm-eb-olap", dimension.getName()));
                        }

                        q.addDimension(dimension);
                    }
                }

                // Each command yields one query, in array order, even when it has no dimensions.
                request.getOlapQuery().addQuery(q);
            }
        }
        // Views are attached after all queries, and include the business model defaults when the
        // caller passed none.
        request.getOlapQuery().addViews(viewIds);
        return request;
    }

    public static IKDQuery of(String blockId, List<kd.epm.eb.common.model.Dimension[]> floatRows,
                              List<kd.epm.eb.common.model.Dimension> floatCols) {
        // A missing block id, or no float rows at all, yields null instead of an empty query.
        if (blockId == null || floatRows == null || floatRows.isEmpty()) {
            return null;
        }
        IKDQuery query = new KDQuery();
        query.setId(blockId);
        for (kd.epm.eb.common.model.Dimension[] row : floatRows) {
            // Null or zero-length rows are skipped, so the query may end up with fewer rows than
            // the list holds.
            if (row == null || row.length == 0) {
                continue;
            }
            query.addFloatRow(row);
        }

        // The column list is handed over as is, including a null list.
        query.addFloatCols(floatCols);

        return query;
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param cubeId        多维库
     * @param datasetId     数据集
     * @param queryInfo     查询语句信息
     * @param viewIds       视图列表信息
     * @return              OLAP查询请求对象
     */
    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long datasetId,
                                    SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        // This path gets the business model through DatasetServiceHelper rather than the model
        // cache used by the non-deprecated builder.
        Long busModelId = null;
        if (datasetId != null && datasetId != 0) {
            busModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        }
        // No report id is set on requests built here.
        return of(modelCacheHelper, cubeId, busModelId, datasetId, null, queryInfo, viewIds);
    }

    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long bizModelId, Long datasetId,
                                    SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        return of(modelCacheHelper, cubeId, bizModelId, datasetId, null, queryInfo, viewIds);
    }

    /**
     * 创建OLAP查询请求对象。
     *
     * @param cubeId        多维库
     * @param queryInfo     查询语句信息
     * @param viewIds       视图列表信息
     * @return              OLAP查询请求对象
     */
    @Deprecated
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long cubeId, Long bizModelId, Long datasetId, Long reportId,
                                    SelectCommandInfo queryInfo, Map<String, Long> viewIds) {
        // Leaf filtering is off, so parent members stay in the ranges.
        return of(modelCacheHelper, cubeId, bizModelId, datasetId,reportId, queryInfo, viewIds, false);
    }
}
