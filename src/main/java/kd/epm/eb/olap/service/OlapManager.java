/*
 * Reads, writes and rule-calculates cell data in a multidimensional cube: each dataset is mapped
 * to a cube number, and storage calls go to BgmdShrekDao. A read builds member filters from a
 * QueryRequest and checks that every dataset dimension has members. It then either streams one
 * reader, or splits a large row-relation query into pages that run as ShrekQuery tasks on a thread
 * pool. Rule calculation gathers member ranges from the rules and the request, turns each rule
 * formula into left and right MDX, and opens a connection through AlgoMdxEngine. It then registers
 * member scopes and custom functions on that connection, runs one MDX query and maps the result to
 * cells. Saves check dimensions, drop aggregate-metric cells that are not on leaf members, and
 * write in batches of up to 100000, each with its own transaction; metadata comes from the
 * per-model cache given by ModelCacheContext.getOrCreate.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.ScopeBuilderImpl;
import kd.epm.eb.algo.olap.mdx.FunDef;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SimpleBgCell;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.shrek.controller.ShrekTransactionInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.MathUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.Tuple;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.func.func.AncestorExcludeNullFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenMemParFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenSetParFunDef;
import kd.epm.eb.olap.impl.func.func.ConcatFunStrStrDef;
import kd.epm.eb.olap.impl.func.func.ConcatFunStrValDef;
import kd.epm.eb.olap.impl.func.func.ConcatFunValStrDef;
import kd.epm.eb.olap.impl.func.func.ConcatFunValValDef;
import kd.epm.eb.olap.impl.func.func.FirstMemberSetParFunDef;
import kd.epm.eb.olap.impl.func.func.GetNameFunDef;
import kd.epm.eb.olap.impl.func.func.GetNumberFunDef;
import kd.epm.eb.olap.impl.func.func.IsAttributeFunDef;
import kd.epm.eb.olap.impl.func.func.LeftStrParFunDef;
import kd.epm.eb.olap.impl.func.func.LeftValParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberStrParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberValParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberPropertiesFilterFunDef;
import kd.epm.eb.olap.impl.func.func.PeriodOffsetFunDef;
import kd.epm.eb.olap.impl.func.func.PeriodYearOffsetFunDef;
import kd.epm.eb.olap.impl.func.func.PriorFunDef;
import kd.epm.eb.olap.impl.func.func.RightStrParFunDef;
import kd.epm.eb.olap.impl.func.func.RightValParFunDef;
import kd.epm.eb.olap.impl.func.func.RoundUPFunDef;
import kd.epm.eb.olap.impl.func.func.ToDateFunDef;
import kd.epm.eb.olap.impl.func.func.ToNumberFunDef;
import kd.epm.eb.olap.impl.func.func.ToStringFunDef;
import kd.epm.eb.olap.impl.func.func.XRangeFunDef;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.jetbrains.annotations.NotNull;

public class OlapManager {

    /**
     * Shared by the nested ShrekQuery tasks, which log through OlapManager.log when the fetch
     * limit is passed.
     */
    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * Custom MDX functions that addUserDefineFun registers on a connection. The list is registered
     * in full, but only when some rule's right-side MDX text contains the name of at least one of
     * them.
     */
    private static final List<FunDefBase> USER_DEFINED_FUN_LIST = Lists.newArrayList(MemberPropertiesFilterFunDef.instance, ToNumberFunDef.instance,
            ChildrenMemParFunDef.instance, ChildrenSetParFunDef.instance, AncestorExcludeNullFunDef.instance, IsAttributeFunDef.instance,
            FirstMemberSetParFunDef.instance, GetNumberFunDef.instance, GetNameFunDef.instance, MemberOfShowNumberStrParFunDef.instance,
            MemberOfShowNumberValParFunDef.instance, XRangeFunDef.instance, LeftStrParFunDef.instance, LeftValParFunDef.instance,
            RightStrParFunDef.instance, RightValParFunDef.instance, ConcatFunStrStrDef.instance, ConcatFunStrValDef.instance,
            ConcatFunValStrDef.instance, ConcatFunValValDef.instance, ToStringFunDef.instance, ToDateFunDef.instance,
            PriorFunDef.instance, PeriodOffsetFunDef.instance, PeriodYearOffsetFunDef.instance, RoundUPFunDef.instance);

    /**
     * Holder class: the JVM initialises it, and so creates the single instance, only on the first
     * call to getInstance. Class initialisation makes that creation happen once, even under
     * concurrent first calls.
     */
    private static class InnerClass {
        private static OlapManager instance = new OlapManager();
    }

    /**
     * Returns the process-wide instance. The class has no instance fields, so callers on different
     * threads share it without per-call state.
     */
    public static OlapManager getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private OlapManager() {
    }

    /**
     * 创建沙箱（已存在时跳过）
     */
    public void createSandbox(long modelId, long datasetId, String sandboxName) {
        // The cube number is derived from the dataset id before the existence check, and
        // existSandbox derives it again in the same way. A sandbox that already exists is left
        // untouched, so the method can be called more than once for the same name.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        if (existSandbox(modelId, datasetId, sandboxName)) {
            return;
        }
        log.info("createSandbox modelId:{} datasetId:{} sandboxName:{}", modelId, datasetId, sandboxName);
        BgmdShrekDao.getInstance().createSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 删除沙箱
     */
    public void dropSandbox(long modelId, long datasetId, String sandboxName) {
        // The drop is passed to the DAO without first checking existSandbox. What happens for a
        // name that does not exist is decided by BgmdShrekDao.
        log.info("dropSandbox modelId:{} datasetId:{} sandboxName:{}", modelId, datasetId, sandboxName);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        BgmdShrekDao.getInstance().dropSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 是否存在沙箱
     */
    public boolean existSandbox(long modelId, long datasetId, String sandboxName) {
        // Uses the same model object and cube-number lookup as createSandbox and dropSandbox, so
        // all three address the same sandbox for a given modelId, datasetId and name.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        return BgmdShrekDao.getInstance().existSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    public List<BGCell> queryList(QueryRequest request) {
        return queryList(request, new OlapReadOption());
    }

    /**
     * Picks the paged multi-threaded path or the single-reader path through isMultiQuery; both
     * return the same BGCell shape built from selectDims. When the request names no selectDims,
     * getSelectDims uses every dimension of the dataset, in the cache's order.
     */
    public List<BGCell> queryList(QueryRequest request, OlapReadOption olapReadOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = getSelectDims(request, modelCache);
        List<BGCell> cells;
        long begin = System.nanoTime();
        if (isMultiQuery(request)) {
            cells = multiQueryList(modelCache, selectDims, request, olapReadOption);
        } else {
            cells = defaultQueryList(selectDims, request, olapReadOption);
        }
        log.info("queryList-use:" + LogUtils.use(begin));
        return cells;
    }

    /**
     * The threaded path needs both the row relation dimensions and the row member tuples. It is
     * also taken only when the number of tuples reaches a count read through
     * BgParamUtils.loadIntParam with the arguments 500, 100 and 10000. For example, if that count
     * is 500, a request with 499 row tuples goes through defaultQueryList.
     */
    private boolean isMultiQuery(QueryRequest request) {
        // 必须有 行维度
        boolean multiQuery = CollectionUtils.isNotEmpty(request.getRowMemberRelDims())
                && CollectionUtils.isNotEmpty(request.getRowMemberRelList());
        // 行数达到可配的下限才走多线程
        if (multiQuery) {
            int minRows = BgParamUtils.loadIntParam("DATA_QUERY_MIN_ROWS", 500, 100, 10000);
            multiQuery = request.getRowMemberRelList() != null && request.getRowMemberRelList().size() >= minRows;
        }
        return multiQuery;
    }

    /**
     * Streams one reader and turns each row into a BGCell. Dimension validation happens inside
     * queryReader, so a request missing a dimension fails before any row is read.
     */
    private List<BGCell> defaultQueryList(@NotNull List<String> selectDims, @NotNull QueryRequest request, @NotNull OlapReadOption olapReadOption) {
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(1024);
        ObjectCache objectCache = ObjectCache.get();
        try (BgmdOlapReader reader = queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Column 0 holds the cell value. Rows with a null value are dropped, while the
                // member columns from index 1 on are kept for the cells that remain.
                if (row[0] == null) {
                    continue;
                }
                cells.add(BGCells.of(row, selectDims, objectCache));
            }
        }
        return cells;
    }

    /**
     * 多线程查询
     */
    private List<BGCell> multiQueryList(@NotNull IModelCacheHelper modelCache, @NotNull List<String> selectDims, @NotNull QueryRequest request, @NotNull OlapReadOption olapReadOption) {
        // 维度校验
        List<Dimension> dimensions = modelCache.getDimensionList(request.getDatasetId());
        // Runs before any task is built, so a request with a dimension that has no members fails
        // here with the permission message and no threads start. checkDimension also strips blank
        // member numbers from the request's sets in place.
        checkDimension(request.getMemberInfo(), dimensions);

        final String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());

        // Counts the accepted row tuples across the loop. Its value divided by pageSize gives the
        // page, and so the task, that each tuple goes to.
        int index = 0;
        // 线程数量： 可配
        int threadSize = BgParamUtils.loadIntParam("DATA_QUERY_THREAD_SIZE", 2, 1, 8);

        // One counter and one object cache are shared by all tasks. The counter lets the fetch
        // limit apply to the total across threads instead of per task.
        final LongAdder total = new LongAdder();
        final ObjectCache objectCache = ObjectCache.get();

        // Keyed by page number. Each page lazily gets its own ShrekQuery, so the map never holds
        // more than threadSize entries.
        Map<Integer, ShrekQuery> callables = new HashMap<>(threadSize);
        List<Future<List<BGCell>>> futures = Lists.newArrayListWithExpectedSize(request.getRowMemberRelList().size());

        if (request.getRowMemberRelList() != null && !request.getRowMemberRelList().isEmpty()) {
            String[] rowHeader = null;
            // 第一行为表头时，分页前跳过
            if (olapReadOption.isHasDimHead() || checkHasDimHeader(request.getRowMemberRelDims(), request.getRowMemberRelList().get(0), request.getViewMap(), modelCache)) {
                rowHeader = request.getRowMemberRelList().get(0);
            }

            // Ceiling division of the tuple count by the thread count. For example, 1001 tuples
            // and 2 threads give (1001 + 1) / 2 = 501: accepted indexes 0–500 fall in page 0 and
            // 501–1000 in page 1. Because skipped tuples do not advance index, a page can end up
            // with fewer tuples, and fewer pages than threads may be created.
            int pageSize = Math.floorDiv(request.getRowMemberRelList().size() + threadSize - 1, threadSize);
            ShrekQuery _shrekQuery;
            for (String[] rowMember : request.getRowMemberRelList()) {
                // The header check uses reference equality, so only the first list element itself
                // is skipped. A later tuple with the same content is still processed.
                if (CollectionUtils.isEmpty(rowMember)
                        || (rowHeader != null && rowMember == rowHeader)) {
                    continue;
                }

                // 行成员须在 memberInfo 对应维度的成员范围内
                boolean skip = false;
                // Index i of the tuple is matched to the i-th row dimension. A tuple is dropped
                // when that dimension has no member filter, or when its member is outside the
                // filter, so no task queries members the request does not allow.
                for (int i = 0; i < request.getRowMemberRelDims().size(); i++) { // dim.length == rowMember.length
                    Set<String> filter = request.getMemberInfo().get(request.getRowMemberRelDims().get(i));
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(filter) || !filter.contains(rowMember[i])) {
                        skip = true;
                        break;
                    }
                }
                if (skip) {
                    continue;
                }
                // The first accepted tuple of a page creates that page's task. The order of calls
                // matters: setMemberInfo copies the request filters first, then setRowMember
                // replaces each row dimension with an empty set that addRowMember fills.
                _shrekQuery = callables.computeIfAbsent(Math.floorDiv(index++, pageSize), f -> {
                    ShrekQuery shrekQuery = new ShrekQuery(olapReadOption, modelCache, selectDims, cubeNumber, total, OlapContext.getAnalysisContext(), objectCache);
                    shrekQuery.setMemberInfo(request.getMemberInfo());
                    shrekQuery.setRowMember(request.getRowMemberRelDims());
                    return shrekQuery;
                });
                // Adds this tuple's members to the page's own row-dimension sets. Each task then
                // reads only the row members of its page, while the other dimensions keep the
                // request's filters.
                _shrekQuery.addRowMember(request.getRowMemberRelDims(), rowMember);
            }
        }

        // Tasks are submitted only after all pages are filled. A request whose tuples were all
        // skipped submits nothing and returns an empty list.
        for (ShrekQuery shrekQuery : callables.values()) {
            futures.add(this.getThreadPool().submit(shrekQuery));
        }

        List<Exception> exceptions = Lists.newArrayList();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(1024);
        // Waits on every future in submission order, even after a failure. Results are appended
        // page by page, so cells from page 0 come before cells from page 1.
        for (Future<List<BGCell>> future : futures) {
            try {
                cells.addAll(future.get());
            } catch (Exception ex) {
                log.error("[Thread: {}] multiQueryList error: {}", Thread.currentThread().getId(), CommonServiceHelper.getStackTraceStr(ex));
                exceptions.add(ex);
            }
        }

        // All failures have been logged above, but only the message of the first one is passed to
        // the caller. Cells from tasks that succeeded are dropped.
        if (!exceptions.isEmpty()) {
            throw new KDBizException(exceptions.get(0).getMessage());
        }

        return cells;
    }

    /**
     * 线程池：酌情调整
     */
    protected ThreadPool getThreadPool() {
        // Protected so that a subclass can supply a different pool to multiQueryList.
        return EpmThreadPools.QUERY_DATA_POOL;
    }

    /**
     * 行中有成员在对应维度中找不到时，视为表头行
     */
    private boolean checkHasDimHeader(@NotNull List<String> dimNumbers,
                                      @NotNull String[] rowHeader,
                                      Map<String, Long> viewIdMap,
                                      @NotNull IModelCacheHelper modelCacheHelper) {
        // The row is walked up to its own length, with dimNumbers read by the same index, so
        // dimNumbers must have at least as many entries as the row. The first member that cannot
        // be found under the dimension's view (or with a null view when viewIdMap lacks the
        // dimension) marks the whole row as a header.
        int in = rowHeader.length;
        for (int i = 0; i < in; i++) {
            String dimNumber = dimNumbers.get(i);
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            Long viewId = viewIdMap != null ? viewIdMap.get(dimNumber) : null;
            if (dimension.getMember(viewId, rowHeader[i]) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * One page of a threaded query. It reads the cube with its own copy of the member filters and
     * returns the cells of that page. The counter and object cache passed in are shared with the
     * other tasks of the same query.
     */
    public static class ShrekQuery implements Callable<List<BGCell>> {
        private final OlapReadOption olapReadOption;
        private final IModelCacheHelper modelCache;
        private final String cubeNumber;
        private final List<String> selectDims;
        private final AnalysisContext analysisContext;

        /**
         * Starts as an immutable empty map, so setMemberInfo must be called before setRowMember or
         * addRowMember; otherwise their put calls throw UnsupportedOperationException.
         */
        private Map<String, Set<String>> memberInfo = Collections.emptyMap();

        // shared
        private final LongAdder total;
        /**
         * Shared by all tasks of one query so that equal values can be reused across threads when
         * rows are converted to BGCells.
         */
        private final ObjectCache objectCache;

        /**
         * The analysis context is captured on the submitting thread, because the pool thread that
         * runs call does not have the caller's OlapContext.
         */
        public ShrekQuery(OlapReadOption olapReadOption, IModelCacheHelper modelCache, List<String> selectDims, String cubeNumber,
                          @NotNull LongAdder total,
                          AnalysisContext analysisContext,
                          @NotNull ObjectCache objectCache) {
            this.olapReadOption = olapReadOption;
            this.modelCache = modelCache;
            this.cubeNumber = cubeNumber;
            this.selectDims = selectDims;

            this.total = total;
            this.analysisContext = analysisContext;
            this.objectCache = objectCache;
        }

        /**
         * Puts a fresh empty set for every row dimension, which replaces the request's shared set
         * in this task's copy. After this the row dimensions hold only what addRowMember adds, so
         * the request's own sets are never changed.
         */
        public void setRowMember(List<String> rowDims) {
            if (rowDims != null) {
                int in = rowDims.size();
                for (int i = 0; i < in; i++) {
                    getMemberInfo().put(rowDims.get(i), Sets.newHashSetWithExpectedSize(32));
                }
            }
        }

        /**
         * Ignores a tuple whose length differs from the number of row dimensions. Sets are added
         * to, so a member repeated on several tuples is stored once.
         */
        public void addRowMember(List<String> rowDims, String[] rowMember) {
            if (rowMember != null && rowDims != null && rowDims.size() == rowMember.length) {
                int in = rowDims.size();
                for (int i = 0; i < in; i++) {
                    Set<String> set = getMemberInfo().computeIfAbsent(rowDims.get(i), f -> Sets.newHashSet());
                    set.add(rowMember[i]);
                }
            }
        }

        /**
         * A shallow copy: the map is new, but the member sets for non-row dimensions are still the
         * request's own. Only the row-dimension entries are replaced later.
         */
        public void setMemberInfo(Map<String, Set<String>> memberInfo) {
            // 复制一份，行维度成员在副本中替换
            this.memberInfo = new HashMap<>(memberInfo);
        }

        private Map<String, Set<String>> getMemberInfo() {
            return memberInfo;
        }

        @Override
        public List<BGCell> call() throws Exception {
            List<BGCell> cells = Lists.newArrayListWithExpectedSize(1024);
            try {
                // 上下文继承
                if (analysisContext != null) {
                    OlapContext.setAnalysisContext(analysisContext);
                }
                // The reader is closed by try-with-resources even when checkIncrement throws
                // partway through.
                try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, this.getMemberInfo(), selectDims, olapReadOption)) {
                    while (reader.hasNext()) {
                        Object[] row = reader.next();
                        // As in defaultQueryList, column 0 is the value, and rows without a value
                        // are not counted toward the fetch limit.
                        if (row[0] == null) {
                            continue;
                        }
                        cells.add(BGCells.of(row, selectDims, objectCache));
                        // 全局检查
                        checkIncrement();
                    }
                }
            } finally {
                // Clears the context even when none was set here.
                OlapContext.clearAnalysisContext();
            }
            return cells;
        }

        /**
         * Adds one to the counter shared with the other tasks and compares the total with the
         * limit. For example, with a limit of 100000 and two tasks that have each stored 50000
         * cells, the next row from either task passes the limit. Without the throw option, each
         * further row logs again and reading goes on.
         */
        private void checkIncrement() {
            total.increment();
            // check limit less, in case of heap out of memory
            if (total.sum() > olapReadOption.getFetchOlapDataLimit()) {
                OlapManager.log.info("数据量超过预算多维数据查询限制:" + olapReadOption.getFetchOlapDataLimit());
                if (olapReadOption.isDataOverLimitThrowErr()) {
                    throw new KDBizException(ResManager.loadResFormat("数据量超过预算多维数据查询限制“%1”。", "BgmdOlapReader_0", "epm-eb-common",
                            olapReadOption.getFetchOlapDataLimit()));
                }
            }
        }
    }

    /**
     * A null option is replaced with a default one. Rows keep their raw Object[] shape (value
     * first, members after) instead of becoming BGCells.
     */
    public ArrayList<Object[]> queryObject(QueryRequest request, OlapReadOption olapReadOption) {
        if (olapReadOption == null) {
            olapReadOption = new OlapReadOption();
        }
        long begin = System.nanoTime();
        ArrayList<Object[]> datas = Lists.newArrayListWithExpectedSize(10000);
        // Worked out once before the loop so the per-row check stays cheap.
        boolean hasExcludes = olapReadOption.getExcludes() != null && olapReadOption.getExcludes().length > 0;
        ObjectCache cache = ObjectCache.get();
        try (BgmdOlapReader reader = queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Rows that are empty, or whose value is null, blank or numerically zero, are
                // skipped before any exclusion or caching.
                if (row.length <= 0 || excludeValue(row[0])) {
                    continue;
                }
                // 滤去，慎！！ [1:]为members语境；[0]为value
                if (hasExcludes) {
                    // Sets the listed column positions to null in place; indexes past the end of
                    // the row are ignored. Index 0 is not blocked here, and the value has already
                    // passed excludeValue by this point.
                    excludeData(row, olapReadOption.getExcludes());
                }
                // 复用缓存实例，降低对象个数
                int in = row.length;
                for (int i = 0; i < in; i++) {
                    row[i] = cache.valueOf(row[i]);
                }
                datas.add(row);
            }
        }
        log.info("queryObject-use:" + LogUtils.use(begin));
        return datas;
    }

    /**
     * 查询浮动成员
     */
    public List<String[]> queryFloatMembers(@NotNull QueryRequest request, @NotNull OlapReadOption readOption) {
        // Every column is read as a member number and cast to String; rows are kept as they come,
        // with no value-based filtering.
        List<String[]> floatMembers = Lists.newArrayListWithExpectedSize(10000);
        ObjectCache cache = ObjectCache.get();
        try (BgmdOlapReader reader = queryReader(request, readOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Zero-length rows are dropped.
                if (row.length > 0) {
                    String[] members = new String[row.length];
                    int in = row.length;
                    for (int i = 0; i < in; i++) {
                        // Each member string is replaced through the shared object cache, so equal
                        // member numbers across rows can share one instance.
                        members[i] = (String) cache.valueOf((String) row[i]);
                    }
                    floatMembers.add(members);
                }
            }
        }
        return floatMembers;
    }

    /**
     * True for null, for a value that StringUtils.isBlankString treats as blank, and for a value
     * that MathUtils.isZeroNumber treats as zero. queryObject uses it on column 0 only.
     */
    private boolean excludeValue(Object value) {
        return value == null || StringUtils.isBlankString(value) || MathUtils.isZeroNumber(value);
    }

    /**
     * Exclusion is by column position, and positions at or beyond the row length are skipped.
     */
    private void excludeData(Object[] row, int[] excludes) {
        for (int index : excludes) {
            if (index < row.length) {
                row[index] = null;
            }
        }
    }

    /**
     * 查询叶子成员结果
     */
    public List<BGCell> queryLeafList(QueryRequest request) {
        // Same flow as defaultQueryList, but with a new read option that asks the reader to leave
        // out dynamically calculated results; any option the caller might want is not accepted
        // here.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = getSelectDims(request, modelCache);
        List<BGCell> datas = Lists.newArrayList();
        ObjectCache cache = ObjectCache.get();
        OlapReadOption olapReadOption = new OlapReadOption();
        olapReadOption.setExcludeDynamicCalcResult(true);
        try (BgmdOlapReader reader = queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                if (row[0] == null) {
                    continue;
                }
                datas.add(BGCells.of(row, selectDims, cache));
            }

        }
        return datas;
    }

    public BgmdOlapReader queryReader(QueryRequest request) {
        return queryReader(request, new OlapReadOption());
    }

    /**
     * This is where dimension validation and the choice of cube happen. Every read path in this
     * class goes through here, except the ShrekQuery tasks, which call the DAO directly after
     * multiQueryList has validated.
     */
    public BgmdOlapReader queryReader(QueryRequest request, OlapReadOption readOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        checkDimension(request.getMemberInfo(), modelCache.getDimensionList(request.getDatasetId()));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<String> selectDims = getSelectDims(request, modelCache);
        // The float-member read also passes the column relation dimensions and tuples. Without
        // that option, or with a null option, only the member filters and selected dimensions are
        // passed.
        if (readOption != null && readOption.isFloatMember()) {
            return BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(),
                    selectDims, request.getColMemberRelDims(), request.getColMemberRelList(), readOption);
        } else {
            return BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(),
                    selectDims, readOption);
        }
    }

    /**
     * Same calculation as singleCalcBySimple; only the function that turns each result cell into
     * an output element differs.
     */
    public List<BGCell> singleCalc(AlgoCalcRequest request) {
        List<BGCell> cells = new ArrayList<>();
        $singleCalc(request, cells, OlapManagerUtils.getCalcFunction());
        return cells;
    }

    public List<SimpleBgCell> singleCalcBySimple(AlgoCalcRequest request) {
        List<SimpleBgCell> cells = new ArrayList<>();
        $singleCalc(request, cells, OlapManagerUtils.getCalcSimpleFunction());
        return cells;
    }

    /**
     * Runs every rule of the request in one MDX pass. The first rule supplies the view map
     * default, the default fill-in views, the log line and the scale check, so the rules list must
     * not be empty. The steps are: collect members, choose fixed dimensions, convert the rules,
     * open the connection, register scopes, then query.
     */
    private <T> void $singleCalc(AlgoCalcRequest request, List<T> cells, BiFunction<Tuple<String[], Map<String, String>>, Cell, T> function) {
        // Collects resources that singleOpenConnection opens. They are closed in finally after the
        // main connection, whatever the outcome.
        List<Closeable> closeableList = Lists.newArrayListWithExpectedSize(16);
        Connection mainConn = null;
        RuleDto ruleDto = request.getRules().get(0);
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            log.info(StrUtils.format("singleCalc-rule: {}", ruleDto.getNumber()));
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
            // The request's own view map wins; the first rule's view map is used only when the
            // request has none.
            if (request.getViewMap() == null)
                request.setViewMap(ruleDto.getViewMap());

            List<Dimension> datasetDimList = modelCache.getDimensionList(request.getDatasetId());
            List<Dimension> bizModelDimList = modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(request.getDatasetId()));
            // Starts with an empty set for every dimension of the business model, so
            // analyzeConnectionMember can add to any of them by dimension number. That method
            // calls get(k).addAll and needs the key to exist.
            Map<String, Set<String>> cubeIncludeMemberMap = bizModelDimList.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> new HashSet<>()));
            List<QueryRequest> rightRefMemberMap = new ArrayList<>();

            // 函数引用的维度需要全量查询
            List<String> needAllQueryDimension = getFunRefDim(request.getRules());
            // 收集查询成员与右侧取数成员
            analyzeConnectionMember(request, ruleDto, cubeIncludeMemberMap, rightRefMemberMap, modelCache, request.getOptions());
            // 最终用来查询其他lightcube的维度成员,把空的维度剔除
            cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream()
                    .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // 生成开窗维度maxdim
            String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, request.getRules());
            // Merges the referenced properties of all rules per dimension. They go into the
            // fixed-member choice and into the connection.
            Map<String, Set<String>> refPropMap = getRefProp(request.getRules());

            // Runs before the row dimensions are added to needAllQueryDimension, so only the row
            // dimensions left after the reduction are queried in full.
            optRowRelDims(request); // 行维度关系

            // Column relation dimensions are added only when row relation dimensions exist as
            // well.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelDims())) {
                needAllQueryDimension.addAll(request.getRowMemberRelDims());
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getColMemberRelDims())) {
                    needAllQueryDimension.addAll(request.getColMemberRelDims());
                }
            }

            // Dimensions returned as fixed members are left out of the member scopes and of the
            // required member map below.
            List<FixMember> fixMemberList = AlgoCalcUtils.genFixMembers(calcDimNumber, cubeIncludeMemberMap, refPropMap, needAllQueryDimension);
            Set<String> fixDimSet = fixMemberList.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
            // 剔除固定维度后的维度--实际require集合
            cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream().filter(entry -> !fixDimSet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // 指定返回维度 并且排序
            List<String> bizModelSelectDim = bizModelDimList.stream().map(BaseCache::getNumber).filter(cubeIncludeMemberMap::containsKey).collect(Collectors.toList());

            // Keyed by dataset id, so the main dataset and each right-side dataset get their
            // default members computed once, even when several right requests share a dataset.
            Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>();
            // computeIfAbsent hands the dataset id to the function from getDefaultFillIn, which
            // ignores it and uses the datasetId it captured.
            fillInDefaultMap.computeIfAbsent(dataSet.getId(), getDefaultFillIn(modelCache, dataSet.getId(), bizModelSelectDim, ruleDto.getViewMap()));
            rightRefMemberMap.forEach(right -> fillInDefaultMap.computeIfAbsent(right.getDatasetId(), getDefaultFillIn(modelCache, right.getDatasetId(), bizModelSelectDim, ruleDto.getViewMap())));
            // 自定义函数转换 并且设置 维度替换默认节点
            Environment env = new Environment();
            // A fresh, empty map is passed for the other-cube fixed dimensions, and needLink is
            // false. The Environment is filled here and its virtual-function map is then given to
            // the connection, so conversion must come before opening the connection.
            List<RuleCalcContext> convertRules = convertRule(request, calcDimNumber, fixDimSet, new HashMap<>(16), modelCache, fillInDefaultMap, false, env);
            // opt Connection
            AlgoConnection mainAlgoConn = AlgoMdxEngine.getInstance().singleOpenConnection(modelCache, dataSet,
                    request.getViewMap(),
                    cubeIncludeMemberMap, rightRefMemberMap,
                    fixMemberList, refPropMap, bizModelSelectDim, needAllQueryDimension,
                    request.getOptions(), env.getFunctionVirtualMap(), closeableList, convertRules, ruleDto.getViewMap());
            mainConn = mainAlgoConn.getConnection();
            // The timeout comes from the model's rule settings and is set before any scope is
            // registered or any query is run.
            mainConn.setOutTime(CommonUtils.getRuleOutTime(request.getModelId()));

            // 数据集维度信息
            Set<String> datasetContainsDim = datasetDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 判断是否固定维度成员含非叶子
            boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMemberList, datasetContainsDim, ruleDto.getViewMap(), modelCache);
            // The scopes, scoped expressions and custom functions below are all registered on this
            // connection's metadata API before the MDX query runs.
            MetadataAPI api = mainConn.getMetadataAPI();

            // Called before any scoped expression is added.
            addUserDefineFun(convertRules, api);

            for (RuleCalcContext rule : convertRules) {
                // A null scope means some dimension has no overlap between the rule's left members
                // and the queried members. Such a rule cannot write any cell in this request and
                // is skipped.
                MemberScope memberScope = getMemberScope(modelCache, fixDimSet, request.getMemberInfo(), calcDimNumber, rule, request.getOptions(), cubeIncludeMemberMap);
                if (memberScope == null) {
                    continue;
                }
                kd.epm.eb.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                // A rule marked as not-leaf is widened to all members when any fixed member is not
                // a leaf.
                if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf)
                    leafFeature = kd.epm.eb.algo.olap.LeafFeature.ALL;
                // A rule that leaves every dimension unconstrained gets the default scope, which
                // limits it by the single smallest free dimension of the request.
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {// 成员范围为空时使用默认范围
                    MemberScope defaultMemberScope = genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimSet, calcDimNumber);
                    api.addMemberSope(defaultMemberScope);
                    api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(), rule.getMdxRight(), leafFeature);
                } else {
                    api.addMemberSope(memberScope);
                    api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), rule.getMdxRight(), leafFeature);
                }
            }

            // conn 关系
            List<String[]>[] dimMemberRelation = null;
            // Slot 0 carries the row tuples and slot 1, when present, the column tuples. The array
            // stays null when there are no row tuples, and the engine then runs without relation
            // filtering.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelList())) {
                dimMemberRelation = new ArrayList[1];
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
                    dimMemberRelation = new ArrayList[2];
                    dimMemberRelation[1] = request.getColMemberRelList();
                }
                dimMemberRelation[0] = request.getRowMemberRelList();
            }

            String mdxSql;
            // 查询数据
            // 行维度关系 查询语句
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelDims())) {
                // A row relation builds a query keyed on the row relation, while otherwise the
                // request's member sets and the fixed members drive the query.
                mdxSql = AlgoCalcUtils.genMemberRelMdxQuerySql(modelCache, dataSet.getNumber(), request, bizModelSelectDim);
            } else {
                mdxSql = AlgoCalcUtils.genMdxQuerySql(modelCache, dataSet.getNumber(), request.getMemberInfo(), fixMemberList, bizModelSelectDim);
            }
            // The result is closed right after its cells are copied out. handleScale then rounds
            // those cells in place.
            try (MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, dimMemberRelation)) {
                cells.addAll(BGCells.of(mdxResult, fixMemberList, datasetDimList, function));
            }

            handleScale(cells, ruleDto, modelCache);
        } catch (StackOverflowError error) {
            // Deep recursion during calculation is reported with the rule-dependency message and
            // error code EB040100, which names the first rule.
            log.error(error);
            throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat("业务规则执行存在循环依赖导致执行错误，请检查报表关联的业务规则,%1", "KDDataQueryThread_2", "epm-eb-olap", ruleDto.getNumber())), new Object[0]);
        } catch (KDBizException exception) {
            // Business exceptions raised inside are passed on unchanged, so their messages are not
            // wrapped again by the generic handler below.
            throw exception;
        } catch (Throwable error) {
            log.error(error);
            throw new KDBizException(ResManager.loadResFormat("业务规则%1执行失败，失败原因：%2。", "KDDataQueryThread_4", "epm-eb-olap", ruleDto.getNumber(), error.getMessage()));
        } finally {
            // Closing errors are logged and swallowed so that they do not hide an exception
            // already being thrown from the try block.
            try {
                if (mainConn != null) {
                    mainConn.close();
                }
            } catch (OlapException ex) {
                log.error("budget-olap-log : ", ex);
            }
            for (Closeable closeable : closeableList) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    log.error("budget-olap-log : ", e);
                }
            }
        }
    }

    /**
     * Shrinks the row relation. Dimensions whose member set from MapUtils.relRowToMap has exactly
     * two entries are dropped, and every tuple is reprojected onto the dimensions that remain. If
     * every dimension has exactly two entries, one of them is kept so the relation is not empty.
     * The request is changed in place.
     */
    public void optRowRelDims(AlgoCalcRequest request) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelDims())) {
            Map<String, Set<String>> rowMap = MapUtils.relRowToMap(request.getRowMemberRelList(), request.getRowMemberRelDims());

            Map<String, Set<String>> oneMemberMap = Maps.newHashMapWithExpectedSize(rowMap.size());
            rowMap.forEach((dim, members) -> {
                // For example, with row dimensions [D1, D2], 40 distinct D1 members and 2 distinct
                // D2 members, only D1 remains and each tuple [a, b] becomes [a].
                if (members.size() == 2) {
                    oneMemberMap.put(dim, members);
                }
            });

            Map<String, Set<String>> newRowMap = Maps.newHashMapWithExpectedSize(rowMap.size());
            rowMap.forEach((dim, members) -> {
                if (!oneMemberMap.containsKey(dim)) {
                    newRowMap.put(dim, members);
                }
            });

            if (newRowMap.isEmpty()) {
                Map.Entry<String, Set<String>> entry = oneMemberMap.entrySet().iterator().next();
                newRowMap.put(entry.getKey(), entry.getValue());
            }

            // The new dimension order follows the HashMap key order, not the original order. The
            // tuples are rebuilt with the same order through newIndex, so dimensions and columns
            // stay aligned.
            List<String> newRowDims = Lists.newArrayList(newRowMap.keySet());
            List<String[]> newRowMemberList = Lists.newArrayListWithExpectedSize(request.getRowMemberRelList().size());

            Map<String, Integer> rawDimIndex = Maps.newHashMapWithExpectedSize(request.getRowMemberRelDims().size());
            for (int i = 0; i < request.getRowMemberRelDims().size(); i++) {
                rawDimIndex.put(request.getRowMemberRelDims().get(i), i);
            }
            // Maps each kept dimension back to its column in the original tuples. For example, if
            // D2 is kept and it was the second original dimension, its index is 1.
            int[] newIndex = newRowDims.stream().mapToInt(rawDimIndex::get).toArray();
            for (String[] row : request.getRowMemberRelList()) {
                String[] newRow = new String[newIndex.length];
                for (int i = 0; i < newIndex.length; i++) {
                    newRow[i] = row[newIndex[i]];
                }
                newRowMemberList.add(newRow);
            }

            log.info("行维关系优化后：" + newRowDims);
            request.setRowMemberRelDims(newRowDims);
            request.setRowMemberRelList(newRowMemberList);
        }
    }

    /**
     * Works only on cells whose value is a BigDecimal. Values are rounded half-up to the metric's
     * decimal count, and only when they carry more decimals than that. For example, with 2
     * decimals, 1.235 becomes 1.24 and 1.2 stays 1.2.
     */
    public <T> void handleScale(List<T> cells, RuleDto ruleDto, IModelCacheHelper modelCache) {
        // 取规则左侧第一个指标成员判断数据类型
        String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        // The check is on the first left-side metric of the rule only. A rule whose first left
        // metric is not numeric leaves every cell unchanged, even if other metrics are numeric.
        boolean isMetNumber = MetricDataTypeEnum.isNumber(metricDimension.getMember(null, metNumber).getDatatype());

        // 按指标精度四舍五入
        if (isMetNumber && ParamQueryServiceHelper.getBoolean(modelCache.getModelobj().getId(), ParamEnum.BG094)) {
            Map<String, Member> memberMap = Maps.newHashMapWithExpectedSize(16);
            String metDimNumber = SysDimensionEnum.Metric.getNumber();
            for (T cell : cells) {
                if (cell instanceof BGCell) {
                    BGCell _cell = (BGCell) cell;
                    Object measureValue = _cell.getValue();
                    String metricNumber = _cell.getMemberMap().get(metDimNumber);
                    // Caches metric members by number across cells. Under the Map contract, a
                    // lookup that returns null is not stored and is tried again for the next cell
                    // with that number.
                    Member metric = memberMap.computeIfAbsent(metricNumber, f -> modelCache.getMember(metDimNumber, null, metricNumber));
                    if (metric != null && measureValue instanceof BigDecimal) {
                        BigDecimal _measureValue = (BigDecimal) measureValue;
                        int scale = metric.getDecimalnum();
                        if (_measureValue.scale() > scale) {
                            _cell.setValue(_measureValue.setScale(scale, (RoundingMode.HALF_UP)));
                        }
                    }
                } else if (cell instanceof SimpleBgCell) {
                    SimpleBgCell _cell = (SimpleBgCell) cell;
                    Object measureValue = _cell.getValue();
                    // Finds the metric column by looking up the metric dimension's position in the
                    // cell's dimension array, then reads the member at the same position.
                    String metricNumber = _cell.getMemberNumber()[Arrays.asList(_cell.getDimNumber()).indexOf(metDimNumber)];
                    Member metric = memberMap.computeIfAbsent(metricNumber, f -> modelCache.getMember(metDimNumber, null, metricNumber));
                    if (metric != null && measureValue instanceof BigDecimal) {
                        BigDecimal _measureValue = (BigDecimal) measureValue;
                        int scale = metric.getDecimalnum();
                        if (_measureValue.scale() > scale) {
                            _cell.setValue(_measureValue.setScale(scale, (RoundingMode.HALF_UP)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Registration is all or nothing. The first function name found as a substring of any rule's
     * right-side MDX causes every function in USER_DEFINED_FUN_LIST to be added. If no name is
     * found, nothing is registered.
     */
    private void addUserDefineFun(List<RuleCalcContext> convertRules, MetadataAPI api) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(convertRules) || api == null) {
            return;
        }
        boolean isUserDefineFun = false;
        Set<String> userDefineFunNameSet = USER_DEFINED_FUN_LIST.stream().map(FunDefBase::getName).collect(Collectors.toSet());

        for (String userDefineFun : userDefineFunNameSet) {
            isUserDefineFun = convertRules.stream().anyMatch(rule -> rule.getMdxRight().contains(userDefineFun));
            if (isUserDefineFun) {
                break;
            }
        }
        if (!isUserDefineFun) {
            return;
        }

        // 通过反射注册自定义函数
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself. If
            // addFunDef is missing there, the lookup fails and the platform-version message is
            // thrown.
            Class klass = api.getClass();
            Method addFunDef = klass.getDeclaredMethod("addFunDef", FunDef.class);
            for (FunDefBase funDefBase : USER_DEFINED_FUN_LIST) {
                addFunDef.invoke(api, funDefBase);
            }
        } catch (Exception e) {
            log.error("addFunDef_error:", e);
            throw new KDBizException(ResManager.loadKDString("平台计算包版本过低，请联系管理员升级。", "AbstractOlapServiceCaller_17", "epm-eb-olap", new Object[0]));
        }
    }

    /**
     * The function ignores its argument. For every selected dimension that the captured dataset
     * lacks, it maps the dimension to the member named by its none number, taken from the view
     * given in viewMap. Dimensions the dataset has get no entry.
     */
    private Function<Long, Map<String, Member>> getDefaultFillIn(IModelCacheHelper modelCache, Long datasetId, List<String> bizModelSelectDim, Map<String, Long> viewMap) {
        return v -> {
            Map<String, Member> res = new HashMap<>();
            Set<String> datasetAllDims = modelCache.getDimensionMap(datasetId).keySet();
            for (String dimNumber : bizModelSelectDim) {
                if (!datasetAllDims.contains(dimNumber)) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    res.put(dimNumber, modelCache.getMember(dimNumber, viewMap.get(dimNumber), dimension.getNoneNumber()));
                }
            }
            return res;
        };
    }

    /**
     * Fills two outputs. cubeIncludeMemberMap receives the union of the queried members and every
     * right-side member. rightQueryRequest receives one QueryRequest per right page item, holding
     * that item's dataset and its member filter for each dimension of the dataset. Every dimension
     * named in the inputs must already be a key of cubeIncludeMemberMap.
     */
    public void analyzeConnectionMember(AlgoCalcRequest request, RuleDto rule, Map<String, Set<String>> cubeIncludeMemberMap, List<QueryRequest> rightQueryRequest, IModelCacheHelper modelCache, Options options) {
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        queryInfo.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
        Map<String, String> bpOffsetMemMap = request.getBpOffsetMemMap();
        // 右维度信息
        Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
        Map<String, String> bpMemberYearMap = modelCache.getBpMemberYearMap();
        // Set when any right item is marked as a period shift. It then widens budget periods for
        // all right items, not just the shifted one.
        boolean periodShift = rule.getRuleRightItemDto().stream().anyMatch(x -> x.isPeriodshift());
        // The finance-function widening and the aggregate-function members further down sit inside
        // this block as well, so a rule with no right page members gets neither.
        if (org.apache.commons.collections4.MapUtils.isNotEmpty(rightPageMembers)) {
            List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
            // 维度信息
            Set<String> originBpSet = queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (Map.Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
                Map<String, Set<String>> rightItem = entry.getValue();
                // 记录右维信息
                rightItem.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
                // Each right page key must match the member key of one right item DTO; otherwise
                // get() throws NoSuchElementException.
                RuleRightItemDto ruleRightItemDto = ruleRightItemDtoList.stream().filter(item -> entry.getKey().equals(item.getMemberKey())).findFirst().get();
                QueryRequest queryRequest = new QueryRequest();
                rightQueryRequest.add(queryRequest);
                // 1. 连接数据集 2.获取数据集所有维度 3. 获取 维度 4.设定维度信息
                String memberKey = entry.getKey();
                Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                Long rDataset;
                // With no account member, or with the account dimension's own number used as a
                // member, the right side reads the request's dataset. That dataset can be replaced
                // first by the function the item references through refFunctionKey, then by a
                // function whose refMemKey equals this member key.
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(acc) || acc.contains(SysDimensionEnum.Account.getNumber())) {
                    rDataset = request.getDatasetId();
                    // 通过函数带出来的右取数数据集
                    String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(refFunctionKey) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(rule.getFunctions())) {
                        for (RuleFunction fun : rule.getFunctions()) {
                            if (refFunctionKey.equals(fun.getFunctionKey())) {
                                Long funDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, fun, allDatasets);
                                if (IDUtils.isNotEmptyLong(funDatasetId)) {
                                    rDataset = funDatasetId;
                                }
                                break;
                            }
                        }
                    }
                    // 仍为请求数据集时，按memberKey匹配函数参数中的数据集
                    if (rDataset.equals(request.getDatasetId()) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(rule.getFunctions())) {
                        for (RuleFunction fun : rule.getFunctions()) {
                            String refMemKey = (String) fun.getValue("refMemKey");
                            if (memberKey.equals(refMemKey)) {
                                Long funDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, fun, allDatasets);
                                if (IDUtils.isNotEmptyLong(funDatasetId)) {
                                    rDataset = funDatasetId;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // 数据集信息
                    Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, acc.iterator().next());
                    rDataset = accountMember.getDatasetId();
                    // 科目未关联数据集时，使用请求数据集
                    if (IDUtils.isEmptyLong(rDataset)) {
                        rDataset = request.getDatasetId();
                    }
                }
                queryRequest.setDatasetId(rDataset);
                // 维度信息
                Map<String, Set<String>> memberInfo = new HashMap<>();
                queryRequest.setMemberInfo(memberInfo);
                // Each dimension of the right dataset gets one member set: the right item's own
                // members (with period shifting), the queried members (with offsets), or the
                // dimension's none member when neither side names it.
                String[] dimensionNums = modelCache.getDimensionNums(rDataset);
                for (String dimensionNum : dimensionNums) {
                    if (rightItem.containsKey(dimensionNum)) {
                        Set<String> rightItemMemSet = rightItem.get(dimensionNum);
                        if (periodShift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                            Boolean isYearOffset = rule.getYearOffsetMap().getOrDefault(memberKey, false);
                            Integer offset = rule.getOffsetMap().get(memberKey);
                            Set<String> bpSet;
                            // A year offset is first resolved through calcBpByYearOffsetVar with
                            // the rule's defined period. A non-year shift keeps the right item's
                            // periods as they are, before both are widened with calcBp using the
                            // bounds -120 and 120.
                            if (isYearOffset) {
                                // 计算年度跨期
                                String definePeriod = rule.getDefinePeriodMap().get(memberKey);
                                bpSet = AlgoCalcUtils.calcBpByYearOffsetVar(modelCache, rightItemMemSet, offset, definePeriod, true, bpMemberYearMap);
                            } else {
                                bpSet = rightItemMemSet;
                            }
                            Integer min = -120;
                            Integer max = 120;
                            bpSet = AlgoCalcUtils.calcBp(modelCache, bpSet, min, max, bpOffsetMemMap);
                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            memberInfo.put(dimensionNum, rightItemMemSet);
                        }
                    } else if (queryInfo.containsKey(dimensionNum)) {
                        if (periodShift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                            Set<String> bpSet;
                            if (rule.getOffsetMap().containsKey(memberKey)) {
                                Boolean isYearOffset = rule.getYearOffsetMap().getOrDefault(memberKey, false);
                                Integer offset = rule.getOffsetMap().get(memberKey);
                                // Bounds for a plain offset cover the range between zero and the
                                // offset. For example, offset -3 gives min -3 and max 0, and
                                // offset 2 gives min 0 and max 2.
                                Integer min = Math.min(offset, 0);
                                Integer max = Math.max(offset, 0);
                                if (isYearOffset) {
                                    // 计算年度跨期
                                    String definePeriod = rule.getDefinePeriodMap().get(memberKey);
                                    bpSet = AlgoCalcUtils.calcBpByYearOffsetVar(modelCache, originBpSet, offset, definePeriod, true, bpMemberYearMap);
                                } else {
                                    bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, min, max, bpOffsetMemMap);
                                }
                                // 再扩展到前后最大范围
                                min = -120;
                                max = 120;
                                // The offset result is then widened again by calcBp with the same
                                // -120 and 120 bounds used for right items that name their own
                                // periods.
                                bpSet = AlgoCalcUtils.calcBp(modelCache, bpSet, min, max, bpOffsetMemMap);
                            } else {
                                Integer min = -120;
                                Integer max = 120;
                                bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, min, max, bpOffsetMemMap);
                            }

                            memberInfo.put(dimensionNum, bpSet);
                        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum) && rule.getOffsetMap().containsKey(memberKey)) {
                            Boolean isYearOffset = rule.getYearOffsetMap().getOrDefault(memberKey, false);
                            Integer offset = rule.getOffsetMap().get(memberKey);
                            Set<String> bpSet;

                            if (isYearOffset) {
                                // 计算年度跨期
                                String definePeriod = rule.getDefinePeriodMap().get(memberKey);
                                bpSet = AlgoCalcUtils.calcBpByYearOffsetVar(modelCache, originBpSet, offset, definePeriod, true, bpMemberYearMap);
                            } else {
                                // 间隔期计算
                                Integer min = Math.min(offset, 0);
                                Integer max = Math.max(offset, 0);
                                bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, min, max, bpOffsetMemMap);
                            }
                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            // The right request shares the request's set object instead of copying
                            // it.
                            memberInfo.put(dimensionNum, queryInfo.get(dimensionNum));
                        }
                    } else {
                        // 其余维度取维度默认成员
                        memberInfo.put(dimensionNum, Sets.newHashSet(modelCache.getDimension(dimensionNum).getNoneNumber()));
                    }
                }
            }
            // 兼容 对财务函数指定期间的处理
            if (haveFinanceFun(rule)) {
                // 兼容 历史两年
                Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, -24, 0, bpOffsetMemMap);
                cubeIncludeMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(bpSet);
                rightQueryRequest.forEach(rightRequest -> {
                    Set<String> reqBpSet = rightRequest.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Sets.union returns a live view of both sets, not a copy, so later changes to
                    // either set show through it.
                    rightRequest.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.union(reqBpSet, bpSet));
                });
            }

            // 添加自定义聚合函数的限制维信息
            Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            if (org.apache.commons.collections4.MapUtils.isNotEmpty(calcRefMember)) {
                calcRefMember.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
            }
        }
    }

    /**
     * 汇总下属性
     */
    private Map<String, Set<String>> getRefProp(List<RuleDto> rules) {
        // Merges the referenced properties of all rules into one set per dimension, so a property
        // named by two rules appears once.
        Map<String, Set<String>> allDimRefProp = Maps.newHashMapWithExpectedSize(1);
        for (RuleDto rule : rules) {
            Map<String, Set<String>> dimRefProp = rule.getDimRefProp();
            if (org.apache.commons.collections4.MapUtils.isNotEmpty(dimRefProp)) {
                for (Map.Entry<String, Set<String>> entry : dimRefProp.entrySet()) {
                    allDimRefProp.computeIfAbsent(entry.getKey(), v -> new HashSet<>(1)).addAll(entry.getValue());
                }
            }
        }
        return allDimRefProp;
    }

    /**
     * Gathers the dimensions that must be queried in full. Dimensions from right-item function
     * references are appended as they are, and may repeat. Dimensions from custom aggregate
     * functions are added only if not already present.
     */
    private List<String> getFunRefDim(List<RuleDto> rules) {
        List<String> funRefDimList = Lists.newArrayListWithExpectedSize(1);
        for (RuleDto rule : rules) {
            for (RuleRightItemDto ruleRightItemDto : rule.getRuleRightItemDto()) {
                List<String> functionRefDimList = ruleRightItemDto.getFunctionRefDimList();
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(functionRefDimList)) {
                    funRefDimList.addAll(functionRefDimList);
                }
            }

            // 自定义聚合函数
            Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            if (org.apache.commons.collections4.MapUtils.isNotEmpty(calcRefMember)) {
                Set<String> refDimSet = calcRefMember.keySet();
                for (String refDim : refDimSet) {
                    if (!funRefDimList.contains(refDim)) {
                        // 去重
                        funRefDimList.add(refDim);
                    }
                }
            }
        }
        return funRefDimList;
    }

    // 取成员数最少的一个非计算、非固定维度作为默认范围
    private MemberScope genDefaultMemberScope(IModelCacheHelper modelCache, Map<String, Set<String>> memberInfo, Set<String> fixDimension, String calcDimNumber) {
        // Dimensions are tried from the fewest members upward, and the first one that is neither
        // the calculation dimension nor fixed is used. If none qualifies, the scope has no
        // expressions and still carries the name defaultMemberScope.
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        List<Map.Entry<String, Set<String>>> collect = memberInfo.entrySet().stream().sorted(Comparator.comparingInt(c -> c.getValue().size())).collect(Collectors.toList());
        for (Map.Entry<String, Set<String>> entry : collect) {
            String dimNumber = entry.getKey();
            if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            String memberScope = genMemberScope(entry.getValue(), dimension);
            scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
            break;
        }
        scopeBuilder.setName("defaultMemberScope");
        return scopeBuilder.build();
    }

    /**
     * True when any function of the rule has one of the three recognition names; the test is an
     * exact, case-sensitive match. A rule with no functions returns false.
     */
    public boolean haveFinanceFun(RuleDto rule) {
        if (rule.getFunctions() == null || rule.getFunctions().isEmpty()) {
            return false;
        }
        for (RuleFunction function : rule.getFunctions()) {
            if ("RecognitionP".equals(function.getFunctionName())
                    || "RecognitionPC".equals(function.getFunctionName())
                    || "RecognitionSP".equals(function.getFunctionName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each rule formula into a left and right MDX string. One Environment object is shared
     * by every rule, and its per-rule fields are overwritten at the start of each iteration. The
     * result holds one context per rule, or one per matching calculation member when the account
     * expansion applies.
     */
    private List<RuleCalcContext> convertRule(AlgoCalcRequest request, String calcDimNumber, Set<String> fixDimension, Map<Long, Set<String>> otherCubeFixDimension, IModelCacheHelper modelCache, Map<Long, Map<String, Member>> fillInDefaultMap, boolean needLink, Environment env) {
        Set<String> calcMemberSet = request.getMemberInfo().get(calcDimNumber);
        env.setBizModelId(request.getDatasetId());
        env.setCalcDimNumber(calcDimNumber);
        env.setModelCache(modelCache);
        env.setFixDimension(fixDimension);
        env.setAnalyzeViewMap(request.getViewMap());
        env.setOtherCubeFixDimension(otherCubeFixDimension);
        env.setFillInDefaultMap(fillInDefaultMap);
        env.setNeedLink(needLink);
        List<RuleCalcContext> ruleList = Lists.newArrayListWithExpectedSize(request.getRules().size());
        for (RuleDto ruleDto : request.getRules()) {
            env.setRuleDto(ruleDto);
            // 获取主维度 成员变量
            Long mainDimensionId = ruleDto.getMainDimensionId();
            String mainDimNumber = modelCache.getDimension(mainDimensionId).getNumber();
            env.setMainDimNumber(mainDimNumber);

            FunReturnType leftReturnType = getFunReturnType(modelCache, ruleDto);
            env.setLeftReturnType(leftReturnType);
            env.setLeftMembers(ruleDto.getLeftMembers());

            // 获取右维度函数计算信息
            List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
            // Collectors.toMap throws IllegalStateException if two right items share a member key;
            // the same holds for two functions sharing a function key below.
            Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
            env.setRuleRightItemDtoMap(ruleRightItemDtoMap);

            // 获取函数转换MDX 成员变量
            List<RuleFunction> functions = ruleDto.getFunctions();
            Map<String, RuleFunction> functionMap = functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
            // 将嵌套的子函数平铺到functionMap中
            Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
            for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
                RuleFunction value = entry.getValue();
                RuleFunctionUtils.putInChildFun(newFunctionMap, value);
            }
            env.setFunctionMap(newFunctionMap);

            // The formula must parse to a binary expression whose left side is a member
            // expression; anything else fails the cast.
            BinaryExpr binaryExpr = (BinaryExpr) ExpressionBridgeReflector.parse(ruleDto.getFormulaString());

            String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftMdx(env);
            // Cleared after the left side is converted, so the flag read below reflects only what
            // the right-side conversion sets on the environment.
            env.setHasVirMember(false);
            String rightMdx = binaryExpr.getRight().toMdx(env);
            // 左侧为日期类型时，右侧结果转为日期
            if (FunReturnType.Date == leftReturnType) {
                rightMdx = "ToDate(" + rightMdx + ")";
            }
            // 是否有数字联想
            boolean rightHasNumber = binaryExpr.getRight().checkRightHasNumber();

            // 右侧是否有计算函数的值
            boolean rightHasCalcFuncValue = binaryExpr.getRight().checkRightHasCalcFuncValue();
            // Expands the rule once per calculation member only when the calculation dimension is
            // the account dimension and differs from the rule's main dimension.
            if (SysDimensionEnum.Account.getNumber().equals(calcDimNumber) && !mainDimNumber.equals(calcDimNumber)) {
                // 按计算维成员逐个展开规则
                Set<String> ruleCalcMembers = ruleDto.getLeftMembers().get(calcDimNumber);
                // Only members both queried and on the rule's left side are expanded. If there are
                // none, the rule produces no context and is not calculated.
                Set<String> sharedCalcMembers = calcMemberSet.stream().filter(ruleCalcMembers::contains).collect(Collectors.toSet());
                int index = 0;
                String conPre = "cvt";
                for (String calcMember : sharedCalcMembers) {
                    String mdxString = getMdxString(modelCache, calcDimNumber, null, calcMember);
                    RuleDto ruleCopy = new RuleDto();
                    try {
                        BeanUtils.copyProperties(ruleCopy, ruleDto);
                    } catch (Exception e) {
                        log.error("对象复制异常", e);
                    }
                    // Names are the rule number plus cvt and a running index, for example R1cvt0
                    // and R1cvt1. The index follows set iteration order, so which member gets
                    // which suffix is not fixed. The copy supplies only the number, and the
                    // context holds the original RuleDto.
                    String number = ruleCopy.getNumber() + conPre + index++;
                    // Each ${account} placeholder in both MDX strings is replaced with this
                    // member's dimension-qualified MDX name from getMdxString.
                    String mdxLeft = org.apache.commons.lang3.StringUtils.replace(leftMdx, "${account}", mdxString);
                    String mdxRight = org.apache.commons.lang3.StringUtils.replace(rightMdx, "${account}", mdxString);
                    RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, number, mdxLeft, mdxRight, rightHasNumber, rightHasCalcFuncValue);
                    ruleCalcContext.setHasVirMember(env.isHasVirMember());
                    ruleList.add(ruleCalcContext);
                }
            } else {
                RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, ruleDto.getNumber(), leftMdx, rightMdx, rightHasNumber, rightHasCalcFuncValue);
                ruleCalcContext.setHasVirMember(env.isHasVirMember());
                ruleList.add(ruleCalcContext);
            }
        }
        return ruleList;
    }

    /**
     * Uses the rule's first left metric member, in set iteration order. If that member is not in
     * the cache, the type falls back to numeric.
     */
    public FunReturnType getFunReturnType(IModelCacheHelper modelCache, RuleDto ruleDto) {
        String metMemNum = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemNum);
        FunReturnType leftReturnType = FunReturnType.Numeric;
        if (member != null) {
            leftReturnType = FunReturnType.getType(member.getDatatype());
        }
        return leftReturnType;
    }

    /**
     * Joins the dimension's processed short number and the MDX form of the member's long number
     * with a dot. The member must exist in the cache, or getLongNumber fails on null.
     */
    private String getMdxString(IModelCacheHelper modelCache, String calcDimNumber, Long viewId, String calcMember) {
        Dimension dimension = modelCache.getDimension(calcDimNumber);
        String dimHeadStr = OlapUtils.handlerDimShortNum(dimension.getShortNumber());
        Member member = modelCache.getMember(calcDimNumber, viewId, calcMember);
        String mdxLongNumber = MemberServiceHelper.getMdx(member.getLongNumber());
        return dimHeadStr + '.' + mdxLongNumber;
    }

    public List<BGCell> saveList(SaveRequest request) {
        return saveList(request, new OlapWriteOption());
    }

    /**
     * Returns cells built by the default save function, filled only when the write option asks for
     * changed data.
     */
    public List<BGCell> saveList(SaveRequest request, OlapWriteOption writeOption) {
        return $saveList(request, writeOption, OlapManagerUtils.getSaveFunction());
    }

    public List<SimpleBgCell> saveListBySimple(SaveRequest request, OlapWriteOption writeOption) {
        return $saveList(request, writeOption, OlapManagerUtils.getSaveSimpleFunction());
    }

    /**
     * Accepts either full cells or simple cells. When both are present, the full cells are saved
     * and the simple cells are ignored. The save-data context is cleared in finally whatever the
     * outcome, and every exception, business ones included, is logged and rethrown as a new
     * KDBizException with the same message.
     */
    private <T> List<T> $saveList(SaveRequest request, OlapWriteOption writeOption, BiFunction<Tuple<String[], Object[]>, ObjectCache, T> function) {
        try {
            List<BGCell> datas = request.getDatas();
            List<SimpleBgCell> simpleBgCells = request.getSimpleBgCells();
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(datas) && org.apache.commons.collections4.CollectionUtils.isEmpty(simpleBgCells)) {
                log.warn("保存的数据为空");
                return Collections.emptyList();
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            Long datasetId = request.getDatasetId();
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(datas)) {
                // Only the first cell's dimensions are checked against the dataset, so the cells
                // in one request are expected to share the same dimension set.
                BGCell luckyCell = datas.get(0);
                // 维度校验
                checkDimension(luckyCell.getMemberMap().keySet(), dimensionList);
                // 过滤汇总指标下的非叶子数据及不存在的成员
                datas = excludeAggUnLeaf(request, modelCache);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(datas)) {
                    log.warn("保存的数据为空");
                    return Collections.emptyList();
                }
            } else if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(simpleBgCells)) {
                SimpleBgCell luckyCell = simpleBgCells.get(0);


                checkDimension(luckyCell.getDimNumber(), dimensionList);
                // 过滤汇总指标下的非叶子数据及不存在的成员
                simpleBgCells = excludeAggUnLeafBySimple(request, modelCache);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(simpleBgCells)) {
                    log.warn("保存的数据为空");
                    return Collections.emptyList();
                }
            }

            List<T> cells = new ArrayList<>();
            List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(datas)) {
                // Each branch runs only when its list is still non-empty after filtering; both
                // empty cases returned early above.
                cells = $save(request, writeOption, function, datas, modelCache, datasetId, writeDims, busModelByDataSet, dataset);
            } else if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(simpleBgCells)) {
                cells = $saveBySimple(request, writeOption, function, simpleBgCells, modelCache, datasetId, writeDims, busModelByDataSet, dataset);
            }
            return cells;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            OlapContext.clearSaveDataContext();
        }
    }

    /**
     * Writes in batches of 100000 cells, each with a fresh writer and transaction. For example,
     * 250000 cells are written at i = 99999 and i = 199999 inside the loop, and the remaining
     * 50000 after it. An empty input writes nothing.
     */
    private <T> List<T> $save(SaveRequest request, OlapWriteOption writeOption, BiFunction<Tuple<String[], Object[]>, ObjectCache, T> function, List<BGCell> datas, IModelCacheHelper modelCache, Long datasetId, List<String> writeDims, Long busModelByDataSet, Dataset dataset) {
        List<T> saveList = Lists.newArrayListWithExpectedSize(datas.size());
        // 分批保存
        int batchSize = 100000;
        List<BGCell> batchList = Lists.newArrayListWithExpectedSize(batchSize);
        for (int i = 0; i < datas.size(); i++) {
            batchList.add(datas.get(i));
            if ((i + 1) % batchSize != 0) {
                continue;
            }
            // A new transaction per batch means the change data queried below covers only that
            // batch's writes.
            ShrekTransactionInfo transaction = new ShrekTransactionInfo();

            // The writer is closed when the try block ends, before the transaction is queried for
            // changes. Data that the writer buffers reaches the transaction before that query.
            try (BgmdOlapWriter writer = BgmdShrekDao.getInstance()
                    .save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId), writeDims, request.getFixMemberList(), writeOption, transaction)) {
                for (BGCell cell : batchList) {
                    writer.addValue(cell, busModelByDataSet);
                }
            }
            batchList.clear();
            if (writeOption.isReturnChangeData() && transaction.hasChangeData()) {
                List<T> changeCells = BgmdShrekDao.ShrekDB.queryTransData(modelCache.getModelobj(), dataset, modelCache, transaction, function);
                saveList.addAll(changeCells);
            }
        }
        // 提交最后一批
        if (!batchList.isEmpty()) {
            ShrekTransactionInfo transaction = new ShrekTransactionInfo();

            try (BgmdOlapWriter writer = BgmdShrekDao.getInstance()
                    .save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId), writeDims, request.getFixMemberList(), writeOption, transaction)) {
                for (BGCell cell : batchList) {
                    writer.addValue(cell, busModelByDataSet);
                }
            }
            batchList.clear();
            if (writeOption.isReturnChangeData() && transaction.hasChangeData()) {
                List<T> changeCells = BgmdShrekDao.ShrekDB.queryTransData(modelCache.getModelobj(), dataset, modelCache, transaction, function);
                saveList.addAll(changeCells);
            }
        }
        return saveList;
    }

    private <T> List<T> $saveBySimple(SaveRequest request, OlapWriteOption writeOption, BiFunction<Tuple<String[], Object[]>, ObjectCache, T> function, List<SimpleBgCell> datas, IModelCacheHelper modelCache, Long datasetId, List<String> writeDims, Long busModelByDataSet, Dataset dataset) {
        List<T> saveList = Lists.newArrayListWithExpectedSize(datas.size());
        // 分批保存
        int batchSize = 100000;
        // The metric dimension's position in the dataset's dimension list is found once and given
        // to every addValue call, so each simple cell must list its members in that same dimension
        // order.
        Dimension metric = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        int metricIndex = modelCache.getDimensionList(dataset.getId()).indexOf(metric);
        List<SimpleBgCell> batchList = Lists.newArrayListWithExpectedSize(batchSize);
        for (int i = 0; i < datas.size(); i++) {
            batchList.add(datas.get(i));
            if ((i + 1) % batchSize != 0) {
                continue;
            }
            ShrekTransactionInfo transaction = new ShrekTransactionInfo();

            try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId), writeDims, request.getFixMemberList(), writeOption, transaction)) {
                for (SimpleBgCell cell : batchList) {
                    writer.addValue(cell, busModelByDataSet, metricIndex);
                }
            }
            batchList.clear();
            if (writeOption.isReturnChangeData() && transaction.hasChangeData()) {
                List<T> changeCells = BgmdShrekDao.ShrekDB.queryTransData(modelCache.getModelobj(), dataset, modelCache, transaction, function);
                saveList.addAll(changeCells);
            }
        }
        // 提交最后一批
        if (!batchList.isEmpty()) {
            ShrekTransactionInfo transaction = new ShrekTransactionInfo();

            try (BgmdOlapWriter writer = BgmdShrekDao.getInstance()
                    .save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId), writeDims, request.getFixMemberList(), writeOption, transaction)) {
                for (SimpleBgCell cell : batchList) {
                    writer.addValue(cell, busModelByDataSet, metricIndex);
                }
            }
            batchList.clear();
            if (writeOption.isReturnChangeData() && transaction.hasChangeData()) {
                List<T> changeCells = BgmdShrekDao.ShrekDB.queryTransData(modelCache.getModelobj(), dataset, modelCache, transaction, function);
                saveList.addAll(changeCells);
            }
        }
        return saveList;
    }

    /**
     * Returns an open writer with no write option or transaction, and the caller must close it.
     * Unlike saveList, it runs no dimension check and no leaf filtering.
     */
    public BgmdOlapWriter saveWriter(SaveRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        return BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(request.getDatasetId()), writeDims, request.getFixMemberList());
    }

    /**
     * 校验每个维度都有成员，否则提示无权限
     */
    public void checkDimension(Map<String, Set<String>> dimMemberMap, List<Dimension> dimensions) {
        List<String> errorDimNames = new ArrayList<>(16);
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                errorDimNames.add(dim.getName());
                continue;
            }
            try {
                members.removeIf(org.apache.commons.lang3.StringUtils::isEmpty);
            } catch (UnsupportedOperationException e) {
                // 只读集合不处理
            }
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(members)) {
                errorDimNames.add(dim.getName());
            }
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(errorDimNames)) {
            throw new KDBizException(ResManager.loadResFormat("用户无“%1”维度成员的权限或者被维度成员关系限制，请联系管理员。", "AbstractOlapServiceCaller_14", "epm-eb-olap", String.join("、", errorDimNames)));
        }
    }

    /**
     * Returns true as soon as any dimension has no member set or only blank members, and false
     * when all pass, without throwing. Like checkDimension, it removes blank members from writable
     * sets in place.
     */
    public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> dimMemberMap) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                return true;
            }
            try {
                members.removeIf(org.apache.commons.lang3.StringUtils::isEmpty);
            } catch (UnsupportedOperationException e) {
                // 只读集合不处理
            }
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(members)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据查询过程维度校验
     */
    private void checkDimension(Collection<String> dimList, List<Dimension> dimensions) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            boolean contains = dimList.contains(dimNumber);
            if (!contains) {
                throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少“%1”维度。", "AbstractOlapServiceCaller_10", "epm-eb-olap", dim.getName(), dim.getNumber()));
            }
        }
    }

    /**
     * 数据查询过程维度校验
     */
    private void checkDimension(String[] dimList, List<Dimension> dimensions) {
        List<String> _dimList = Arrays.stream(dimList).collect(Collectors.toList());
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            boolean contains = _dimList.contains(dimNumber);
            if (!contains) {
                throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少“%1”维度。", "AbstractOlapServiceCaller_10", "epm-eb-olap", dim.getName(), dim.getNumber()));
            }
        }
    }

    /**
     * Builds the scope one rule may write to. For each queried dimension that is neither
     * calculated nor fixed, the members are the rule's left members that are also queried. When
     * the right side needs context, or the dimension is a shifted budget period, a rule with no
     * left members uses all queried members; otherwise an unconstrained left side adds no limit.
     * Returns null as soon as a dimension's member set ends up empty.
     */
    private MemberScope getMemberScope(IModelCacheHelper modelCache, Set<String> fixDimension, Map<String, Set<String>> queryInfo, String calcDimNumber, RuleCalcContext ruleCalcContext, Options options, Map<String, Set<String>> cubeIncludeMemberMap) {
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        Map<String, Set<String>> leftMembers = ruleCalcContext.getRuleDto().getLeftMembers();
        Map<String, Set<String>> unionRightMembers = ruleCalcContext.getRuleDto().getUnionPageRightMembers();
        // 有跨期偏移或跨期公式时，期间维度需要保留
        boolean hasOffset = org.apache.commons.collections4.MapUtils.isNotEmpty(ruleCalcContext.getRuleDto().getOffsetMap()) || ruleCalcContext.getRuleDto().getFormulaString().contains("PeriodShift") ;
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
                continue;
            }
            Set<String> leftMember = leftMembers.get(dimNumber);
            Set<String> rightMember = unionRightMembers.get(dimNumber);

            Set<String> queryMember = entry.getValue();

            Set<String> filteredMember;
            if (ruleCalcContext.isRightHasNumber() || ruleCalcContext.isRightHasCalcFuncValue() || org.apache.commons.collections4.CollectionUtils.isNotEmpty(rightMember)
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset) {
                // 有数字联想 、有计算函数结果 ，仅需要左侧信息
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(leftMember)) {
                    filteredMember = queryMember;
                } else {
                    filteredMember = leftMember.stream().filter(queryMember::contains).collect(Collectors.toSet());
                }
            } else if (options.getOnlyCalc() || org.apache.commons.collections4.CollectionUtils.isEmpty(leftMember)) {
                continue;
            } else {
                filteredMember = leftMember.stream().filter(queryMember::contains).collect(Collectors.toSet());
            }
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(filteredMember)) {
                return null;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);

            String memberScope = genMemberScope(filteredMember, dimension);

            scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
        }
        // 处理剩余维度: 连接数据集信息集合维度与请求维度的差集
        Set<String> _filteredMember = null;
        // Dimensions that the connected cubes need but the request does not query are handled
        // here.
        Set<String> cubeIncludeDimSet = new HashSet<>(cubeIncludeMemberMap.keySet());
        Set<String> queryInfoDimSet = new HashSet<>(queryInfo.keySet());
        cubeIncludeDimSet.removeAll(queryInfoDimSet);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(cubeIncludeDimSet)) {
            for (String dimNumber : cubeIncludeDimSet) {
                _filteredMember = null;
                Set<String> cubeMember = cubeIncludeMemberMap.get(dimNumber);
                if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
                    continue;
                }
                // 当前剩余维度
                Set<String> rightMember = unionRightMembers.get(dimNumber);
                Dimension dimension = modelCache.getDimension(dimNumber);
                // These dimensions are scoped only when the right side needs context. The scope is
                // all of the cube's collected members plus the dimension's none member, so it is
                // never empty.
                if (ruleCalcContext.isRightHasNumber() || ruleCalcContext.isRightHasCalcFuncValue() || org.apache.commons.collections4.CollectionUtils.isNotEmpty(rightMember)
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset) {
                    // 取连接数据集成员，并补充维度默认成员
                    _filteredMember = new HashSet<>(cubeMember);
                    _filteredMember.add(dimension.getNoneNumber());
                }
                if (_filteredMember == null) {
                    continue;
                }
                String memberScope = genMemberScope(_filteredMember, dimension);
                scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
            }
        }
        // The scope is named after the rule context number, which is unique per expanded account
        // member, so scopes of expanded rules do not collide on the API.
        scopeBuilder.setName(ruleCalcContext.getNumber());
        return scopeBuilder.build();
    }

    /**
     * Builds a brace-enclosed MDX set by overwriting the trailing comma with the closing brace.
     * For short number X and members a and b, the result is {`X`->`a`,`X`->`b`} in set iteration
     * order.
     */
    private String genMemberScope(Set<String> filteredMember, Dimension dimension) {
        StringBuilder mdxStr = new StringBuilder();
        mdxStr.append('{');
        for (String number : filteredMember) {
            mdxStr.append("`").append(dimension.getShortNumber()).append("`").append("->").append("`").append(number).append("`").append(',');
        }
        mdxStr.setCharAt(mdxStr.length() - 1, '}');
        return mdxStr.toString();
    }

    /**
     * 排除汇总指标下的非叶子数据
     */
    public List<SimpleBgCell> excludeAggUnLeafBySimple(SaveRequest request, IModelCacheHelper modelCache) {
        Long datasetId = request.getDatasetId();
        List<SimpleBgCell> datas = request.getSimpleBgCells();
        List<SimpleBgCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);

        Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        // Assumes each simple cell lists its members in the dataset's dimension order, with the
        // metric at this index.
        int metricIndex = modelCache.getDimensionList(datasetId).indexOf(metricDim);
        Map<String, Member> memberMap = Maps.newHashMapWithExpectedSize(16);
        for (SimpleBgCell cell : datas) {
            String metMemberNumber = cell.getMemberNumber()[metricIndex];
            // 指标成员不存在时跳过该数据
            Member metMember = memberMap.computeIfAbsent(metMemberNumber, f -> metricDim.getMember(metMemberNumber));
            if (metMember != null) {
                if (metMember.hasAgg()) {
                    // 汇总指标只保留全部维度为叶子的数据
                    boolean isLeaf = isLeaf(modelCache, busModelByDataSet, cell);
                    if (isLeaf) {
                        cells.add(cell);
                    }
                } else {
                    // 非汇总指标直接保留
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /**
     * 排除汇总指标下的非叶子数据
     */
    public List<BGCell> excludeAggUnLeaf(SaveRequest request, IModelCacheHelper modelCache) {
        // Same filtering as excludeAggUnLeafBySimple, but the metric member is found through the
        // model cache, and no per-metric cache is used.
        Long datasetId = request.getDatasetId();
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
        for (BGCell cell : datas) {
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemberNumber);
            if (metMember.hasAgg()) {
                boolean isLeaf = isLeaf(modelCache, busModelByDataSet, cell);
                if (isLeaf) {
                    cells.add(cell);
                }
            } else {
                cells.add(cell);
            }
        }
        return cells;
    }

    // 是否叶子 & 捕捉无效成员
    private boolean isLeaf(IModelCacheHelper modelCache, Long busModelByDataSet, BGCell cell) {
        // Stops at the first non-leaf member, so members after it are not checked for existence. A
        // missing member met earlier throws with its number in the message.
        boolean isLeaf = true;
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, entry.getValue());
            if (member == null)
                throw new KDBizException(ResManager.loadResFormat("成员不存在[%1]:", "CalcBizTemplate_5", "epm-eb-olap",
                        entry.getValue()));
            if (!member.isLeaf()) {
                isLeaf = false;
                break;
            }
        }
        return isLeaf;
    }


    // 是否叶子 & 捕捉无效成员
    private boolean isLeaf(IModelCacheHelper modelCache, Long busModelByDataSet, SimpleBgCell cell) {
        // Pairs dimensions and member numbers by position and looks up each member under any view
        // of the business model. It stops at the first non-leaf member, and a missing member
        // throws.
        boolean isLeaf = true;
        for (int i = 0, in = cell.getDimNumber().length; i < in; i++) {
            String dimNumber = cell.getDimNumber()[i];
            Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, cell.getMemberNumber()[i]);
            if (member == null)
                throw new KDBizException(ResManager.loadResFormat("成员不存在[%1]:", "CalcBizTemplate_5", "epm-eb-olap",
                        cell.getMemberNumber()[i]));
            if (!member.isLeaf()) {
                isLeaf = false;
                break;
            }
        }
        return isLeaf;
    }

    /**
     * An empty or null selection means all dataset dimensions, in the order the model cache gives
     * them.
     */
    private List<String> getSelectDims(QueryRequest request, IModelCacheHelper modelCache) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(request.getSelectDims())) {
            return Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
        } else {
            return request.getSelectDims();
        }
    }

    /**
     * 判断规则是否需要升级，如果需要升级，调用升级服务进行升级并重新加载规则
     */
    public void checkRuleViewNeedUpgrade(AlgoCalcRequest request) {
        // Two conditions mark a rule for upgrade: it has views but no rule view, or some dataset
        // dimension that supports views is absent from its left members. A rule whose left main
        // member may not be calculated throws before that. Once a rule is marked, the loop stops
        // at the next rule right after that rule's own check, so later rules are not checked.
        if (request == null) {
            return;
        }
        Long modelId = request.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleDto> rules = request.getRules();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(rules)) {
            return;
        }
        boolean needUpdateRule = false;
        for (RuleDto rule : rules) {
            if (rule.isLeftMainMemNotCalc()) {
                throw new KDBizException(ResManager.loadResFormat("规则“%1”的主维度成员是不允许通过规则计算的成员，请修改对应规则。", "CalcBizTemplate_3", "epm-eb-olap", rule.getNumber()));
            }
            if (needUpdateRule) {
                break;
            }
            String ruleView = rule.getRuleView();
            if (!rule.getViewMap().isEmpty() && ruleView == null) {
                needUpdateRule = true;
            }
            Set<String> leftMemDimSet = rule.getLeftMembers().keySet();
            Set<String> hasViewDimSet = modelCacheHelper.getDimensionList(rule.getDataSetId()).stream().map(BaseCache::getNumber).filter(number -> !View.NoViewDimNums.contains(number)).collect(Collectors.toSet());
            hasViewDimSet.removeAll(leftMemDimSet);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(hasViewDimSet)) {
                needUpdateRule = true;
            }
        }
        if (needUpdateRule) {
            // 调用规则升级
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "UpdateOldRuleService",
                    "autoUpdateOldRule",
                    new Object[]{modelId, true});

            // The upgraded rules are reloaded from the local cache of the first rule's control
            // range and matched by id. If two cached rules share an id, the first is kept. Rules
            // that are no longer found are dropped from the request.
            Long bizCtrlRangeId = rules.get(0).getBizCtrlRangeId();
            Map<Long, RuleDto> allRuleMap = RuleCacheService.getInstance()
                    .listRuleFromLocalCache(bizCtrlRangeId)
                    .getRuleDtoList()
                    .stream()
                    .collect(Collectors.toMap(RuleDto::getId, v -> v, (v1, v2) -> v1));
            List<RuleDto> newRules = new ArrayList<>(16);
            for (RuleDto rule : rules) {
                if (allRuleMap.containsKey(rule.getId())) {
                    newRules.add(allRuleMap.get(rule.getId()));
                }
            }
            request.setRules(newRules);
        }
    }

    /**
     * 请求成员与规则左维度范围取交集
     */
    public boolean filterRulesRangeMember(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        List<RuleDto> rules = request.getRules();
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        boolean change = false;
        Map<String, Set<String>> resultMemberInfo = new HashMap<>(16);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(rules) && memberInfo != null) {
            Map<String, Set<String>> ruleLeftMembers = new HashMap<>(16);
            Set<String> execDims = memberInfo.keySet();


            for (String execDim : execDims) {
                // 跳过无视图维度（预算期间除外）
                if (View.NoViewDimNums.contains(execDim) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(execDim)) {
                    continue;
                }

                for (RuleDto rule : rules) {
                    Map<String, Set<String>> leftMembers = rule.getLeftMembers();
                    Set<String> rangeMemberSet = leftMembers.get(execDim);
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(rangeMemberSet)) {
                        Dimension dimension = modelCache.getDimension(execDim);
                        // 左维度未指定成员时，取规则视图或维度的全部成员
                        View view = dimension.getView(rule.getViewMap().getOrDefault(execDim, 0L));
                        if (view != null) {
                            rangeMemberSet = view.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        } else {
                            rangeMemberSet = dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        }
                    }
                    ruleLeftMembers.computeIfAbsent(execDim, k -> new HashSet<>()).addAll(rangeMemberSet);
                }
            }

            // 【维度操作权限】与【左维度范围】 交集
            for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
                String dim = entry.getKey();
                Set<String> members = entry.getValue();
                if (View.NoViewDimNums.contains(dim) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                    resultMemberInfo.put(dim, members);
                    continue;
                }
                Set<String> ruleRanges = ruleLeftMembers.get(dim);
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(members) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(ruleRanges)) {
                    // For example, queried {A, B, C} and rule range {B, C, D} give {B, C} and set
                    // change. An empty intersection keeps the original members and does not set
                    // change.
                    Set<String> intersection = Sets.intersection(members, ruleRanges);
                    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(intersection)) {
                        if (intersection.size() != members.size()) {
                            change = true;
                        }
                        resultMemberInfo.put(dim, new HashSet<>(intersection));
                    } else {
                        resultMemberInfo.put(dim, members);
                    }
                } else {
                    resultMemberInfo.put(dim, members);
                }
            }
            // 剔除不需要查询数据的成员
            RuleFunctionUtils.removeNotCalcMembers(resultMemberInfo);
            request.setMemberInfo(resultMemberInfo);
        }
        return change;
    }
}
