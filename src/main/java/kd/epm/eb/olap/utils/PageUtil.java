/*
 * Splits multidimensional member scopes into query pages and narrows the range a business rule has
 * to calculate. The paging methods split each dimension's members into pages and combine one page
 * per dimension into page maps or QueryRequests. Some methods split only the entity dimension;
 * others split every dimension except the budget period and any chosen whole ones, sized by a cell
 * estimate. getOlapRelationPage chooses an IF path, a multiply/divide path or a member-relation
 * path. Each path analyses the left data set and the right items' data sets through
 * ShrekExecuteServiceHelper or BgmdShrekDao, then trims the result to the raw range. Several
 * helpers fill or change collections that their callers pass in.
 */
package kd.epm.eb.olap.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.entity.DimPage;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Descriptions: 分页工具，分页查询数据
 */
public class PageUtil {

    /**
     * Shared by every static method and by PageIterator, which logs its page count when it is
     * built.
     */
    private static final Log log = LogFactory.getLog(PageUtil.class);

    /**
     * 分页查询：按实体优先分页
     */
    public static List<QueryRequest> getSelectCommandInfoPage(SelectCommandInfo sci, int orgPageSize) {
        // Start time for the elapsed-time figure logged once all requests are built.
        long st = System.currentTimeMillis();
        log.info("开始分页");
        // Entity values come back split into chunks of orgPageSize; every other filter dimension
        // is a single page holding all its values.
        Map<String, List<List<String>>> dimPageMap = getTotalPageMapExcludeBp(sci, orgPageSize);
        List<QueryRequest> result = new ArrayList<>(16);
        List<List<List<String>>> allMembers = new ArrayList<>(dimPageMap.size());
        // Fixes one dimension order: allMembers.get(i) and memberPage.get(i) both belong to
        // dimensions.get(i), and that is how each page in a combination is mapped back to its
        // dimension number.
        List<String> dimensions = new ArrayList<>(dimPageMap.keySet());
        for (String dimNumber : dimensions) {
            allMembers.add(dimPageMap.get(dimNumber));
        }
        // Caches the member set of each non-entity dimension by position. Those dimensions have a
        // single page, so every request receives the same Set instance for them, and a change made
        // to that set through one request shows in all of them.
        Map<Integer, Set<String>> dimIndexMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        // memberPage holds one page per dimension in the order of dimensions, which the index
        // lookups below rely on.
        CommonServiceHelper.buildDescartes(allMembers, memberPage -> {
            QueryRequest request = new QueryRequest();
            Map<String, Set<String>> memberInfo = new HashMap<>(dimensions.size());
            for (int dimIndex = 0; dimIndex < dimensions.size(); dimIndex++) {
                // Copy of the loop index that the computeIfAbsent lambda can capture, since a
                // lambda can only use an effectively final local.
                int _dimIndex = dimIndex; //传lambda中引用
                String dimNumber = dimensions.get(_dimIndex);
                Set<String> members;
                if (!StringUtils.equals(dimNumber, "Entity")) {
                    members = dimIndexMap.computeIfAbsent(_dimIndex, f -> new HashSet<>(memberPage.get(_dimIndex)));
                } else {
                    // The entity page differs from one combination to the next, so it gets a new
                    // set each time instead of the cached one.
                    members = new HashSet<>(memberPage.get(_dimIndex));
                }
                memberInfo.put(dimNumber, members);
            }
            request.setMemberInfo(memberInfo);
            result.add(request);
            return false;
        });
        log.info("分页数：" + result.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return result;
    }

    /**
     * Lazy variant of getPageMapExcludeBp: the combinations are prepared up front, but each page
     * map and its member sets are created only when PageIterator.next is called.
     */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> memberScope, int pageSize) {
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, null, 0);
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator<>(list);
    }

    /**
     * Dimensions in noPageDims stay whole in every page, and noPageDataSize is multiplied into the
     * cell estimate that getPageMap compares with pageSize, so the remaining dimensions are split
     * finer to leave room for them.
     */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> memberScope, int pageSize,
                                                                                     List<String> noPageDims,
                                                                                     int noPageDataSize) {
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, noPageDims, noPageDataSize);
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator<>(list);
    }

    /**
     * 按实体重新分页，非实体成员只分一页
     *
     * @param memberScope 总的成员范围
     * @return 分页结果
     */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> memberScope, int orgPageSize) {
        // The Entity dimension must be present in memberScope; its members are copied to a list so
        // Lists.partition can cut it into chunks of orgPageSize, which must be positive.
        Set<String> entitySet = memberScope.get(SysDimensionEnum.Entity.getNumber());
        //按接口传入pagesize分实体就行
        List<List<String>> partition = Lists.partition(new ArrayList<>(entitySet), orgPageSize);
        List<Map<String, Set<String>>> orgPages = Lists.newArrayListWithExpectedSize(orgPageSize);
        for (List<String> orgs : partition) {
            // Shallow copy: each page replaces only the Entity entry, so all pages share the same
            // non-entity Set objects from memberScope. Example: 5 entities with orgPageSize 2 give
            // three maps holding 2, 2 and 1 entities.
            Map<String, Set<String>> sub = new HashMap<>(memberScope);
            sub.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(orgs));
            orgPages.add(sub);
        }
        return orgPages;
    }

    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> memberScope, int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        // No noPageDims are passed, so only the budget period is kept whole and the other
        // dimensions are split by getPageMap's cell estimate.
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, null, 0);
        // Builds every page map at once, unlike the PageIterator overloads.
        List<Map<String, Set<String>>> pageList = getSubMap(dimPageMap);
        log.info("分页数：" + pageList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return pageList;
    }

    /**
     * Turns each combination of DimPage objects into a map from dimension number to a fresh member
     * set, giving one map per combination.
     */
    private static List<Map<String, Set<String>>> getSubMap(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> resultList = getDimPage(dimPageMap);
        List<Map<String, Set<String>>> pageList = Lists.newArrayListWithExpectedSize(20);
        for (List<DimPage> dimPages : resultList) {
            Map<String, Set<String>> scopeMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                scopeMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            pageList.add(scopeMap);
        }
        return pageList;
    }

    /**
     * Wraps each page of each dimension in a DimPage and returns Lists.cartesianProduct over the
     * per-dimension lists, so each inner list picks exactly one page per dimension. Example:
     * Entity with 3 pages and Account with 2 give 6 combinations. A dimension with no pages makes
     * the product empty, while an empty input map gives a single empty combination.
     */
    private static List<List<DimPage>> getDimPage(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> list = new ArrayList<>(dimPageMap.size());
        // Dimension order inside each combination follows the iteration order of dimPageMap's
        // entries.
        for (Map.Entry<String, List<List<String>>> entry : dimPageMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<List<String>> pageList = entry.getValue();
            List<DimPage> dimPageList = new ArrayList<>(pageList.size());
            for (List<String> page : pageList) {
                DimPage dimPage = new DimPage(dimNumber, page);
                dimPageList.add(dimPage);
            }
            list.add(dimPageList);
        }
        return Lists.cartesianProduct(list);
    }

    /**
     * Builds the per-dimension page lists straight from a select command's filter: Entity values
     * are cut into chunks of orgPageSize and any other dimension gets one page with all its
     * values. A later filter item with the same name replaces an earlier one in the map.
     */
    public static Map<String, List<List<String>>> getTotalPageMapExcludeBp(SelectCommandInfo queryInfo, int orgPageSize) {
        //计算每个维度分页成员
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // Lists.partition returns views backed by the filter's value list, so the pages
                // follow that list rather than a copy of it.
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
            } else {
                List<List<String>> memberList = Lists.newArrayListWithExpectedSize(1);
                memberList.add(members);
                dimPageMap.put(dimNumber, memberList);
            }
        }
        return dimPageMap;
    }

    /**
     * 是否使用乘除法优化
     */
    private static final String USE_MULDIVOPT_KEY = "use_muldivopt";

    /**
     * 是否使用If公式进行优化
     */
    private static final String USE_IF_OPT = "use_ifopt";

    /**
     * 获取成员关系分页
     *
     * @param rawRange 原始范围
     * @param ruleDto  规则信息
     * @return Triple, left：优化后的范围  middle：要做成员关系的维度  right：成员关系，若为null则不走成员关系
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(
            Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache, int exePartition, Map<String, String> bpMemberYearMap) {
        // The right-hand expression of the rule decides which optimisation path is taken below.
        IExpress rightExpress = AlgoCalcUtils.getRightExpress(ruleDto);
        // Passed to checkOperIsUnion to be filled; the multiply/divide path below requires it to
        // stay empty.
        Set<Boolean> hasUnion = Sets.newHashSetWithExpectedSize(1);
        AlgoCalcUtils.checkOperIsUnion(rightExpress, hasUnion);
        // A supplier of TRUE is passed as the fallback value, and only a TRUE result allows the
        // multiply/divide path.
        Boolean useMulDivOpt = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", USE_MULDIVOPT_KEY, () -> Boolean.TRUE);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Any right item with period shift rules out the multiply/divide path, though not the IF
        // path that is checked first.
        boolean hasPeriodShift = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift);
        //单右式IF优化
        boolean canIfOpt = canIfOpt(rightExpress);
        // Checked before the other branches, so a qualifying IF expression takes the IF path
        // whatever the period shift or union state is.
        if (canIfOpt) {
            IfExpr ifExpr = (IfExpr) rightExpress;
            return getIfOptRange(rawRange, ruleDto, modelCache, bpMemberYearMap, ifExpr);
        } else if (!hasPeriodShift && BooleanUtils.isTrue(useMulDivOpt) && rightExpress instanceof BinaryExpr && hasUnion.isEmpty()) { //允许use_muldivopt参数关掉左右式相乘除优化
            return getMulDivOlapRelationPage(rawRange, ruleDto, modelCache, bpMemberYearMap);
        } else {
            // Defaults to true. When the right side contains a literal number the raw range itself
            // is returned, with an empty dimension list and a null relation list.
            boolean skipRelOptWhenHasNumber = BgParamUtils.loadBooleanParam("SKIP_REL_OPT_HAS_NUMBER", true);
            if (skipRelOptWhenHasNumber && rightExpress.checkRightHasNumber()) {
                log.info("规则：" + ruleDto.getNumber() + " 右式含实数，跳过成员关系优化");
                return Triple.of(rawRange, new ArrayList<>(0), null);
            }
            // Remaining case: member relations are built from dimensions shared by the left and
            // right data.
            return getRealOlapRelationPage(rawRange, ruleDto, modelCache, bpMemberYearMap);
        }
    }

    /**
     * Decides whether an IF right side qualifies for getIfOptRange. It needs use_ifopt (TRUE as
     * fallback), both branches present with one printing as null, and a binary condition with
     * exactly one member side. For > and < the other side must be 0 or null; for = it must be a
     * non-empty constant other than 0 or null; for <> it must be 0, null or empty. Examples:
     * IF(A>0, A, null) qualifies, IF(A=0, B, null) does not. Every other shape returns false.
     */
    public static boolean canIfOpt(IExpress right) {
        Boolean useIfOpt = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", USE_IF_OPT, () -> Boolean.TRUE);
        if (!useIfOpt) {
            return false;
        }
        if (right instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) right;
            IExpress ifLeftExp = ifExpr.getLeft();
            IExpress ifRightExp = ifExpr.getRight();
            if (ifLeftExp == null || ifRightExp == null) {
                return false;
            }
            //没有null的过滤掉
            boolean hasNull = StringUtils.equalsIgnoreCase(ifLeftExp.toString(), "null") || StringUtils.equalsIgnoreCase(ifRightExp.toString(), "null");
            if (!hasNull) {
                return false;
            }
            //条件不为二元的不优化
            if (ifExpr.getCondition() instanceof BinaryExpr) {
                BinaryExpr ifCondition = (BinaryExpr) ifExpr.getCondition();
                //>/<符号，必须有一个成员
                if (ifCondition.getOperType() instanceof GreaterThanOper || ifCondition.getOperType() instanceof LessthanOper) {
                    // If both sides are members, neither of the returns below fires and the method
                    // ends with false.
                    boolean conditionHasMember = (ifCondition.getLeft() instanceof MdxMemberExpr) || (ifCondition.getRight() instanceof MdxMemberExpr);
                    if (!conditionHasMember) {
                        return false;
                    }
                    //一个是成员，一个不是，则跟0或者null比较
                    if ((!(ifCondition.getLeft() instanceof MdxMemberExpr))) {
                        return StringUtils.equalsAnyIgnoreCase(ifCondition.getLeft().toString(), new CharSequence[]{"0", "null"});
                    }
                    if ((!(ifCondition.getRight() instanceof MdxMemberExpr))) {
                        return StringUtils.equalsAnyIgnoreCase(ifCondition.getRight().toString(), new CharSequence[]{"0", "null"});
                    }
                } else if (ifCondition.getOperType() instanceof AssignmentOper) {
                    // True only when exactly one side is a member: at least one is, and not both.
                    boolean conditionHasOneMember = ((ifCondition.getLeft() instanceof MdxMemberExpr) || (ifCondition.getRight() instanceof MdxMemberExpr)) &&
                            ((!(ifCondition.getLeft() instanceof MdxMemberExpr)) || (!(ifCondition.getRight() instanceof MdxMemberExpr)));
                    if (!conditionHasOneMember) {
                        return false;
                    }
                    if (!(ifCondition.getLeft() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getLeft().toString();
                        // An equality test passes only against a real constant such as A = 5; a 0,
                        // null or empty string on the constant side fails it.
                        return !StringUtils.equalsIgnoreCase(str, "0") && !StringUtils.equalsIgnoreCase(str, "null") && !StringUtils.isEmpty(str);
                    }
                    if (!(ifCondition.getRight() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getRight().toString();
                        return !StringUtils.equalsIgnoreCase(str, "0") && !StringUtils.equalsIgnoreCase(str, "null") && !StringUtils.isEmpty(str);
                    }
                } else if (ifCondition.getOperType() instanceof NotEqualOper) {
                    boolean conditionHasOneMember = ((ifCondition.getLeft() instanceof MdxMemberExpr) || (ifCondition.getRight() instanceof MdxMemberExpr)) &&
                            ((!(ifCondition.getLeft() instanceof MdxMemberExpr)) || (!(ifCondition.getRight() instanceof MdxMemberExpr)));
                    if (!conditionHasOneMember) {
                        return false;
                    }
                    //非成员一侧须为0、null或空
                    if (!(ifCondition.getLeft() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getLeft().toString();
                        return StringUtils.equalsIgnoreCase(str, "0") || StringUtils.equalsIgnoreCase(str, "null") || StringUtils.isEmpty(str);
                    }
                    if (!(ifCondition.getRight() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getRight().toString();
                        return StringUtils.equalsIgnoreCase(str, "0") || StringUtils.equalsIgnoreCase(str, "null") || StringUtils.isEmpty(str);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Computes the IF-optimised range. Each condition side that is a member is looked up among the
     * right items by name and turned into a left-side range by getOptMapFromRightItem. Those
     * ranges are merged together and then into the left data set's own analyzeRange result, and
     * every dimension is finally cut down to the raw range. The Triple carries an empty dimension
     * list and a null relation list.
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getIfOptRange(Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap, IfExpr ifExpr) {
        log.info("规则：" + ruleDto.getNumber() + " IF规则优化");
        List<RuleRightItemDto> ruleRightItems = ruleDto.getRuleRightItemDto();
        Map<String, Set<String>> rightOptMap = new HashMap<>(16);
        //右式成员key与右式项映射
        Map<String, RuleRightItemDto> rightItemMap = ruleRightItems.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, x -> x, (v1, v2) -> v1));
        if (ifExpr.getCondition() instanceof BinaryExpr) {
            BinaryExpr condition = (BinaryExpr) ifExpr.getCondition();
            //if中条件的左或右需要在右式项中找到优化范围，进行左右优化求并集运算
            //左为成员的情况
            if (condition.getLeft() instanceof MdxMemberExpr) {
                MdxMemberExpr ifLeft = (MdxMemberExpr) condition.getLeft();
                // The member name must match a right item's member key, because
                // getOptMapFromRightItem reads that item's reference map straight away.
                RuleRightItemDto rightItemDto = rightItemMap.get(ifLeft.getName());
                Map<String, Set<String>> itemOptMap = getOptMapFromRightItem(rightItemDto, rawRange, ruleDto, modelCache, bpMemberYearMap);
                MapUtils.mergeMap(itemOptMap, rightOptMap);
            }
            //右为成员的情况
            if (condition.getRight() instanceof MdxMemberExpr) {
                MdxMemberExpr ifRight = (MdxMemberExpr) condition.getRight();
                RuleRightItemDto rightItemDto = rightItemMap.get(ifRight.getName());
                Map<String, Set<String>> itemOptMap = getOptMapFromRightItem(rightItemDto, rawRange, ruleDto, modelCache, bpMemberYearMap);
                MapUtils.mergeMap(itemOptMap, rightOptMap);
            }
        }
        //左规则进行优化
        Map<String, Set<String>> leftOptMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), modelCache.getDataSet(ruleDto.getDataSetId()), null, rawRange);
        //左式与右式相加
        MapUtils.mergeMap(rightOptMap, leftOptMap);
        //根据原范围求交叉、修正成员顺序
        for (Map.Entry<String, Set<String>> entry : rawRange.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memSet = entry.getValue();
            // Dimensions present only in the result are kept unchanged, and raw dimensions missing
            // from it are passed over.
            Set<String> optSet = leftOptMap.get(dimNumber);
            if (optSet == null) {
                continue;
            }
            // retainAll edits the set held in leftOptMap directly.
            optSet.retainAll(memSet);
            if (optSet.isEmpty()) {
                log.warn("任一维度为空，则返回空集合");
                // One empty dimension means no cell can match, so the whole map is replaced by an
                // empty one rather than returned with a gap.
                leftOptMap = new HashMap<>(0);
                break;
            }
        }
        return Triple.of(leftOptMap, new ArrayList<>(0), null);
    }

    /**
     * Projects one right item onto the rule's left data set. It picks the item's data set and
     * metric, builds a member filter for each item dimension, shifts budget periods for an offset
     * item, runs analyzeRange on the item data set and lifts leaf results back to parents when
     * needed. It then builds a range for each left dimension. An empty map is returned when the
     * item names an empty member set, leaf expansion yields nothing, or the analysis returns
     * nothing.
     */
    public static Map<String, Set<String>> getOptMapFromRightItem(RuleRightItemDto rightItemDto, Map<String, Set<String>> rawRange, RuleDto ruleDto,
                                                                  IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        // Precondition: the rule's left members include at least one Metric member; only the first
        // one is used.
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Dimension mainDim = modelCache.getDimension(ruleDto.getMainDimensionId());
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        //determine item的value数据集
        Long itemDataSetId = ruleDataSetId;
        // If the item references Account members, the first one decides the data set the item
        // reads from, which may differ from the rule's own.
        Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(itemAccSet)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
            itemDataSetId = accountMember.getDatasetId();
        }
        //item的metric
        String itemMet = ruleMet;
        // An explicit Metric reference on the item overrides the rule's metric; only its first
        // member counts.
        Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(itemMetSet)) {
            itemMet = itemMetSet.iterator().next();
        }
        Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
        List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
        //item是否放大维度
        Map<String, Set<String>> rightItemHasMemMap = AlgoCalcUtils.getRightItemHasMemMap(ruleDto);
        // Dimensions in which the item names members; they are passed to analyzeRange as skip
        // dimensions and may gain the budget period below.
        Set<String> itemSkipDims = rightItemHasMemMap.get(rightItemDto.getMemberKey());
        if (itemSkipDims == null) {
            itemSkipDims = new HashSet<>(0);
        }
        Set<String> enlargeDimNumSet = AlgoCalcUtils.getEnlargeDimNumSet(ruleDto);
        Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
        //左规则聚合标志为N，右式有聚合，需要把右式index转换为leaf成员
        boolean leftNotHasAggRightHasAgg = !ruleMetMember.hasAgg() && itemMetMember.hasAgg();
        for (Dimension itemDimension : itemDimList) {
            String dimNumber = itemDimension.getNumber();
            Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
            Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
            // Neither side constrains this dimension, so it is filtered by the raw range, and only
            // when the raw range has members for it.
            if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                //原始范围有此维度，才当做条件进行优化
                Set<String> rawSet = rawRange.get(dimNumber);
                if (CollectionUtils.isNotEmpty(rawSet)) {
                    itemDistinctMap.put(dimNumber, rawSet);
                }
                continue;
            }
            // View used to resolve members of this dimension; 0 when the rule sets none.
            Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
            if (itemMemSet != null) {
                //右式有指定成员，但成员为空就直接退出
                if (itemMemSet.isEmpty()) {
                    // optMap is still empty at this point, so the caller gets an empty range for
                    // this item.
                    return optMap;
                }
                // Parents are replaced by their leaves so the filter matches the leaf-level cells
                // an aggregating metric reads. Example: members {P, L3} where P has leaves L1 and
                // L2 become {L1, L2, L3}.
                if (itemMetMember.hasAgg()) {//右式含聚合就取所有叶子
                    Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                    for (String rightRefMember : itemMemSet) {
                        Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                        if (member.isLeaf()) {
                            leafMembers.add(member.getNumber());
                        } else {
                            leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                        }
                    }
                    itemDistinctMap.put(dimNumber, leafMembers);
                } else {
                    itemDistinctMap.put(dimNumber, itemMemSet);
                }
            } else { //右式没有指定成员，取左的
                Set<String> leftSet;
                if (CollectionUtils.isEmpty(leftMemSet)) {
                    leftSet = new HashSet<>(rawRange.get(dimNumber));
                } else {
                    //求左式和原始范围的交集
                    leftSet = new HashSet<>(leftMemSet);
                    // rawRange must hold this dimension, since retainAll needs a non-null
                    // collection; the filter then covers only left members the raw range allows.
                    leftSet.retainAll(rawRange.get(dimNumber));
                }
                //左不含聚合，右式含聚合单元格，需要取所有叶子
                if (leftNotHasAggRightHasAgg) {
                    Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftSet.size());
                    for (String leftMember : leftSet) {
                        Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                        if (member.isLeaf()) {
                            leafMembers.add(member.getNumber());
                        } else {
                            leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                        }
                    }
                    // No leaves means nothing can match, so the item yields an empty range.
                    if (leafMembers.isEmpty()) {
                        return optMap;
                    }
                    itemDistinctMap.put(dimNumber, leafMembers);
                } else {
                    itemDistinctMap.put(dimNumber, leftSet);
                }
            }
        }
        //处理偏移范围
        String memberKey = rightItemDto.getMemberKey();
        // The offset defaults to 0 when the item has none; any non-zero value, negative or
        // positive, counts as an offset.
        Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
        Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
        String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
        boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
        if (itemHasOffSet) {
            //修正期间左右范围，并将期间维度排除，保证刚好所在期间全量成员都够
            itemSkipDims.add(bpDimNumber);
            // The shifted period set replaces the left periods in the filter; with no period
            // members in the filter nothing is replaced.
            Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
            if (CollectionUtils.isNotEmpty(leftBps)) {
                Set<String> realMembers = Sets.newHashSet();
                realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod,
                        leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                itemDistinctMap.put(bpDimNumber, realMembers);
            }
        }
        // Runs against the item's data set, not the rule's, with the item's skip dimensions.
        Map<String, Set<String>> _itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                modelCache.getDataSet(itemDataSetId), itemSkipDims, itemDistinctMap);
        // Converts leaf results back to parents when the left metric does not aggregate but the
        // item's does; otherwise the analysis result is used as it is.
        Map<String, Set<String>> itemMap = getOptRightItemMap(rawRange, ruleDto, modelCache, mainDim, itemSkipDims, leftNotHasAggRightHasAgg, _itemMap);
        if (org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
            return optMap;
        }
        // The result is shaped by the left data set's dimensions, since it becomes a range for the
        // left side. Skip dimensions covered by the item result, the main dimension and enlarged
        // dimensions keep the full raw range; the rest take the item result trimmed to the raw
        // range.
        for (Dimension leftDimension : leftDimensions) {
            String dimNumber = leftDimension.getNumber();
            Set<String> rightRefMembers = itemMap.get(dimNumber);
            if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                //偏移的期间维度，直接设置全量范围
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else if (rightRefMembers != null && itemSkipDims.contains(dimNumber)) {
                //右式有成员的维度，非跳试情况，也就要全取
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else if (mainDim.getNumber().equals(dimNumber)) {
                //主体维度直接设置全量范围
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else if (CollectionUtils.isNotEmpty(enlargeDimNumSet) && enlargeDimNumSet.contains(dimNumber)) {
                //放大维度取全量范围
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else {
                Set<String> value = itemMap.get(dimNumber);
                if (value == null) {//右规则没有优化出来，就取原始范围
                    value = rawRange.get(dimNumber);
                }
                if (value == null) {
                    // Thrown when a left dimension has neither an item result nor a raw range,
                    // meaning the rule's dimensions no longer match the data set.
                    throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                }
                //排序问题修正
                value.retainAll(rawRange.get(dimNumber));
                optMap.put(dimNumber, value);
            }
        }
        return optMap;
    }

    /**
     * Multiply/divide optimisation: the left range comes from analyzeRange on the left data set,
     * and each right item contributes a left-side range built the same way as in
     * getOptMapFromRightItem, with period-shift support added. Item ranges are intersected per
     * dimension, or merged when the rule has period shift, then merged into the left result and
     * trimmed to the raw range. Items dropped for empty members or an empty analysis take no part
     * in the intersection.
     */
    private static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getMulDivOlapRelationPage(Map<String, Set<String>> rawRange, RuleDto ruleDto,
                                                                                                            IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        log.info("规则：" + ruleDto.getNumber() + " algo计算乘法优化");
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        //左表跳试，拿到左式结果
        Map<String, Set<String>> leftExecuteMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                modelCache.getDataSet(ruleDataSetId), null, rawRange);
        // optMap starts as the left result; the combined item ranges are merged into it after the
        // loop.
        MapUtils.mergeMap(leftExecuteMap, optMap);
        //左数据集维度与单元格标志
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        Map<String, Set<String>> rightItemHasMemMap = AlgoCalcUtils.getRightItemHasMemMap(ruleDto);
        Set<String> enlargeDimNumSet = AlgoCalcUtils.getEnlargeDimNumSet(ruleDto);
        // Running result across right items: seeded by the first item, then intersected or merged
        // with each later one.
        Map<String, Set<String>> rightItemBackLeftRange = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension mainDim = modelCache.getDimension(mainDimensionId);
        //遍历右式相乘除不影响左式范围
        boolean hasPeriodShift = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift);
        // The label lets the inner dimension loop drop the whole right item at once.
        itemLoop:
        for (int i = 0; i < ruleRightItemDto.size(); i++) {
            RuleRightItemDto rightItemDto = ruleRightItemDto.get(i);
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            //item的metric
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Set<String> itemDimSet = itemDimList.stream().map(Dimension::getNumber).collect(Collectors.toSet());
            String memberKey = rightItemDto.getMemberKey();
            //item跳试维度
            Set<String> itemSkipDims = new HashSet<>(16);
            //右式含有成员的维度
            Set<String> rightItemHasMemSet = rightItemHasMemMap.get(memberKey);
            // Only dimensions that exist in the item's data set become skip dimensions; each item
            // starts from a fresh skip set.
            addItemSkipDims(itemDimSet, itemSkipDims, rightItemHasMemSet);
            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            //遍历item维度
            boolean leftNotHasAggRightHasAgg = !ruleMetMember.hasAgg() && itemMetMember.hasAgg();
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                Set<String> rowRangeMemSet = rawRange.get(dimNumber);
                //左右都没有，就取原始范围
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    // The raw range is used only when it has members; otherwise the dimension is
                    // left out of the filter.
                    if (CollectionUtils.isNotEmpty(rowRangeMemSet)) {
                        itemDistinctMap.put(dimNumber, rowRangeMemSet);
                    }
                    continue;
                }
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                if (itemMemSet != null) {
                    //右式有指定成员，但成员为空就跳过该右式
                    if (itemMemSet.isEmpty()) {
                        // The item can select no cells, so it adds no constraint and is left out
                        // of the combined range.
                        continue itemLoop;
                    }
                    if (itemMetMember.hasAgg()) {//右式含聚合就取所有叶子
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                        continue;
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                        continue;
                    }
                } else { //右式没有指定成员，取左的
                    //求左式和原始范围的交集
                    Set<String> leftSet = new HashSet<>(leftMemSet);
                    // rawRange is expected to hold this dimension, since retainAll needs a
                    // non-null collection.
                    leftSet.retainAll(rowRangeMemSet);
                    //左不含聚合，右式含聚合单元格，需要取所有叶子
                    if (!leftNotHasAggRightHasAgg) {
                        itemDistinctMap.put(dimNumber, leftSet);
                        continue;
                    } else {
                        //叶子为空就跳过该右式
                        if (handleLeftNotHasAggRightHasAgg(modelCache, itemDistinctMap, dimNumber, viewId, leftSet)) {
                            // handleLeftNotHasAggRightHasAgg found no leaves, so the item is
                            // dropped.
                            continue itemLoop;
                        }
                    }
                }
            }
            //处理偏移范围
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
            // Adds the budget period to the skip dimensions and swaps in shifted periods when the
            // item has a non-zero offset.
            boolean itemHasOffSet = handleItemHasOffSet(modelCache, bpMemberYearMap, itemSkipDims, itemDistinctMap, itemOffset, isYearOffset, definePeriod);
            //item是否含期间平移
            boolean periodShift = handlePeriodShift(modelCache, rightItemDto, itemSkipDims, itemDistinctMap);
            // A copy of the skip set is passed so the local set stays as built; it is read again
            // when the left range is shaped.
            Map<String, Set<String>> _itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims), itemDistinctMap);
            //将计算后成员映射到左，计算优化后的范围
            Map<String, Set<String>> itemMap = getOptRightItemMap(rawRange, ruleDto, modelCache, mainDim, itemSkipDims, leftNotHasAggRightHasAgg, _itemMap);
            // An empty analysis drops the item instead of forcing an empty result.
            if (org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
                continue;
            }
            Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
            for (Dimension leftDimension : leftDimensions) {
                String dimNumber = leftDimension.getNumber();
                Set<String> rightRefMembers = itemMap.get(dimNumber);
                // The item reads periods other than the left ones, so its period result cannot
                // trim the left side.
                if (itemHasOffSet || periodShift) {
                    //偏移或平移的期间维度，直接设置全量范围
                    if (bpDimNumber.equals(dimNumber)) {
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                        continue;
                    }
                }
                // A dimension skipped in the item analysis is not narrowed by it, so the left side
                // keeps the full raw range there.
                if (rightRefMembers != null && itemSkipDims.contains(dimNumber)) {
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else if (mainDim.getNumber().equals(dimNumber)) {
                    //主体维度直接设置全量范围
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else if (CollectionUtils.isNotEmpty(enlargeDimNumSet) && enlargeDimNumSet.contains(dimNumber)) {
                    //放大维度取全量范围
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else {
                    Set<String> value = itemMap.get(dimNumber);
                    if (value == null) {//右规则没有优化出来，就取原始范围
                        value = rawRange.get(dimNumber);
                    }
                    if (value == null) {
                        throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                    }
                    //排序问题修正
                    value.retainAll(rawRange.get(dimNumber));
                    returnBackLeftTrimRange.put(dimNumber, value);
                }
            }
            //右式优化结果进行求交
            if (i == 0) {
                MapUtils.mergeMap(returnBackLeftTrimRange, rightItemBackLeftRange);
            } else {
                //多右式
                if (hasPeriodShift) {
                    MapUtils.mergeMap(returnBackLeftTrimRange, rightItemBackLeftRange);
                } else {
                    //求交
                    Map<String, Set<String>> resultMap = Maps.newHashMapWithExpectedSize(rawRange.size());
                    // For each dimension, an empty set on either side gives an empty set. Example:
                    // item 1 gives Account {A, B, C} and item 2 gives {B, C, D}, so the running
                    // result becomes {B, C}.
                    for (Map.Entry<String, Set<String>> entry : returnBackLeftTrimRange.entrySet()) {
                        String dim = entry.getKey();
                        Set<String> mems = entry.getValue();
                        if (CollectionUtils.isEmpty(mems)) {
                            resultMap.put(dim, Sets.newHashSetWithExpectedSize(0));
                        } else {
                            Set<String> intersection = new HashSet<>(mems);
                            Set<String> mems2 = rightItemBackLeftRange.get(dim);
                            if (CollectionUtils.isEmpty(mems2)) {
                                resultMap.put(dim, Sets.newHashSetWithExpectedSize(0));
                            } else {
                                intersection.retainAll(mems2);
                                resultMap.put(dim, intersection);
                            }
                        }
                    }
                    rightItemBackLeftRange = resultMap;
                }
            }
        }
        // The combined item ranges are merged into the left result before the final trim.
        MapUtils.mergeMap(rightItemBackLeftRange, optMap);
        //与原始范围取交集，任一维度为空则返回空集合
        for (Map.Entry<String, Set<String>> entry : rawRange.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memSet = entry.getValue();
            Set<String> optSet = optMap.get(dimNumber);
            if (optSet == null) {
                continue;
            }
            optSet.retainAll(memSet);
            // Any dimension emptied by the raw range empties the whole result, so the caller gets
            // an empty range for this rule.
            if (optSet.isEmpty()) {
                log.warn("规则：" + ruleDto.getNumber() + "乘除法优化与原始范围取交集后维度：" + entry.getKey() + "成员为空");
                optMap = new HashMap<>(0);
                break;
            }
        }
        return Triple.of(optMap, new ArrayList<>(0), null);
    }

    /**
     * Expands left members to leaves for a non-aggregating left metric and an aggregating item
     * metric. Returns true when no leaf is found, telling the caller to drop the item; otherwise
     * it stores the leaves in the filter and returns false.
     */
    private static boolean handleLeftNotHasAggRightHasAgg(IModelCacheHelper modelCache, Map<String, Set<String>> itemDistinctMap,
                                                          String dimNumber, Long viewId, Set<String> leftSet) {
        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftSet.size());
        for (String leftMember : leftSet) {
            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
            if (member.isLeaf()) {
                leafMembers.add(member.getNumber());
            } else {
                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
            }
        }
        if (leafMembers.isEmpty()) {
            return true;
        }
        itemDistinctMap.put(dimNumber, leafMembers);
        return false;
    }

    /**
     * Applies a non-zero offset to the item filter: the budget period joins the skip dimensions
     * and its members are replaced by the set getNewBpMemSetByOffset returns for that offset.
     * Returns whether an offset applies; a null or zero offset leaves both collections unchanged.
     */
    private static boolean handleItemHasOffSet(IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap, Set<String> itemSkipDims,
                                               Map<String, Set<String>> itemDistinctMap, Integer itemOffset, Boolean isYearOffset,
                                               String definePeriod) {
        boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        if (itemHasOffSet) {
            //修正期间左右范围，并将期间维度排除，保证刚好所在期间全量成员都够
            itemSkipDims.add(bpDimNumber);
            Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
            if (CollectionUtils.isNotEmpty(leftBps)) {
                Set<String> realMembers = Sets.newHashSet();
                realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod,
                        leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                itemDistinctMap.put(bpDimNumber, realMembers);
            }
        }
        return itemHasOffSet;
    }

    /**
     * For a period-shifting item, adds the budget period to the skip dimensions and replaces its
     * members with the periods calcBp returns for the window below. Returns the item's
     * period-shift flag whether or not the filter held period members.
     */
    private static boolean handlePeriodShift(IModelCacheHelper modelCache, RuleRightItemDto rightItemDto, Set<String> itemSkipDims,
                                             Map<String, Set<String>> itemDistinctMap) {
        boolean periodShift = rightItemDto.isPeriodshift();
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        //成员平移范围取前移120到后移120
        Integer min = -120;
        Integer max = 120;
        if (periodShift) {
            itemSkipDims.add(bpDimNumber);
            Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
            if (CollectionUtils.isNotEmpty(leftBps)) {
                Set<String> realMembers = Sets.newHashSet();
                realMembers.addAll(AlgoCalcUtils.calcBp(modelCache, leftBps, min, max, null));
                itemDistinctMap.put(bpDimNumber, realMembers);
            }
        }
        return periodShift;
    }

    /**
     * Maps item results back to the left side when the left metric does not aggregate but the
     * item's does. Skip dimensions and the main dimension pass through; in any other dimension
     * each member is replaced by what getParents returns for it, trimmed to the raw range when
     * that range is non-empty. Example: if getParents gives {P, Root} for L1 and the raw range is
     * {P, Q}, the result is {P}. Otherwise the source map itself is returned.
     */
    private static Map<String, Set<String>> getOptRightItemMap(Map<String, Set<String>> rawRange, RuleDto ruleDto,
                                                               IModelCacheHelper modelCache, Dimension mainDim,
                                                               Set<String> itemSkipDims, boolean leftNotHasAggRightHasAgg,
                                                               Map<String, Set<String>> srcItemMap) {
        Map<String, Set<String>> itemMap = Maps.newHashMapWithExpectedSize(16);
        if (leftNotHasAggRightHasAgg) {
            for (Map.Entry<String, Set<String>> entry : srcItemMap.entrySet()) {
                String dimNum = entry.getKey();
                Set<String> memSet = entry.getValue();
                if (itemSkipDims.contains(dimNum) || mainDim.getNumber().equals(dimNum)) {
                    itemMap.put(dimNum, memSet);
                    continue;
                }
                Set<String> parentMembers = Sets.newHashSetWithExpectedSize(16);
                for (String memberNum : memSet) {
                    // View used to find the parents; 0 when the rule sets none.
                    Long viewId = ruleDto.getViewMap().getOrDefault(dimNum, 0L);
                    Member member = modelCache.getMember(dimNum, viewId, memberNum);
                    parentMembers.addAll(modelCache.getParents(viewId, member, true).stream().map(Member::getNumber).collect(Collectors.toList()));
                }
                Set<String> rawRangeSet = rawRange.get(dimNum);
                // With no raw members for the dimension the parents are kept untrimmed.
                if (CollectionUtils.isNotEmpty(rawRangeSet)) {
                    parentMembers.retainAll(rawRangeSet);
                }
                itemMap.put(dimNum, parentMembers);
            }
        } else {
            itemMap = srcItemMap;
        }
        return itemMap;
    }

    /**
     * Adds to itemSkipDims each dimension of the given set that the item's data set has; a null or
     * empty set adds nothing.
     */
    private static void addItemSkipDims(Set<String> itemDimSet, Set<String> itemSkipDims, Set<String> itemEnlargeDimSet) {
        if(CollectionUtils.isNotEmpty(itemEnlargeDimSet)) {
            for (String s : itemEnlargeDimSet) {
                if (itemDimSet.contains(s)) {
                    itemSkipDims.add(s);
                }
            }
        }
    }

    /**
     * 真实生成olap成员关系，为了区分取名为get
     */
    private static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getRealOlapRelationPage(Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        //按原始范围大小倒排
        List<Pair<String, Set<String>>> rangeList = Lists.newArrayListWithExpectedSize(rawRange.size());
        // Pairs each raw dimension with its members so they can be ordered by size.
        rawRange.forEach((dimNumber, leftR) -> rangeList.add(Pair.of(dimNumber, leftR)));
        // Largest member sets first, so relation dimensions are listed in descending size.
        // Example: Entity with 50, Account with 20 and Product with 3 members keep that order.
        rangeList.sort((o1, o2) -> Integer.compare(o2.getValue().size(), o1.getValue().size()));
        Long ruleDataSetId = ruleDto.getDataSetId();
        // Precondition: the left members include a Metric member; the first one is used.
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        //跨表维度
        Set<String> leftMulDims = new HashSet<>(rangeList.size());
        List<String> relDims = Lists.newArrayListWithExpectedSize(5);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // With no right items there is nothing to relate, so the raw range is returned with no
        // relation data.
        if (CollectionUtils.isEmpty(ruleRightItemDto)) {
            log.warn("无右式，直接跳过成员关系优化");
            return Triple.of(rawRange, new ArrayList<>(0), null);
        }
        //左条件中跨表的维度
        handleLeftMulDims(modelCache, ruleDataSetId, leftMulDims, ruleRightItemDto);
        //是否开启x=x优化
        List<String> xRangeDims = getXRangeDims(ruleDto);
        //规则实际不放大维度
        Set<String> actNoLargeDims = AlgoCalcUtils.getActNoLargeDims(ruleDto);
        // Collects relation dimensions. A dimension qualifies when it is not the budget period,
        // has at least two raw members, is not fixed by any right item, and exists in every
        // cross-table right item's data set.
        dimRangeLoop:
        for (Pair<String, Set<String>> dimRange : rangeList) {
            String dimNumber = dimRange.getLeft();
            //跳过期间和原始范围小于2的
            if (bpDimNumber.equals(dimNumber) || dimRange.getRight().size() < 2) {
                continue;
            }
            //右式含维度成员的，排除该维度
            for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
                Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                // A right item that names members in this dimension fixes it, so the dimension
                // cannot relate left and right cells.
                if (refMemberMap.containsKey(dimNumber)) {
                    continue dimRangeLoop;
                }
                // The first Account formula member decides which data set the right item reads.
                Optional<FormulaMemberDto> accountOptional = rightItemDto.getFormulaMemberList().stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
                if (accountOptional.isPresent()) {
                    FormulaMemberDto formulaMemberDto = accountOptional.get();
                    Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
                    Long currentDataSetId = accountMember.getDatasetId();
                    //跨表的时候判断下，右式模型是否有这个维度，若无就排除
                    if (!ruleDataSetId.equals(currentDataSetId)) {
                        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(currentDataSetId);
                        if (!dimensionMap.containsKey(dimNumber)) {
                            continue dimRangeLoop;
                        }
                    }
                }
            }
            relDims.add(dimNumber);
        }
        //xRange维度和规则实际不放大维度手动加进来，跨表维度除外
        addActNoEnlargeDims2RelDims(leftMulDims, xRangeDims, relDims, ResManager.loadResFormat("XRange 维度【%1】", "PageUtil_0", "epm-eb-olap", xRangeDims));
        addActNoEnlargeDims2RelDims(leftMulDims, actNoLargeDims, relDims, ResManager.loadResFormat("规则实际不放大 维度【%1】", "PageUtil_1", "epm-eb-olap", actNoLargeDims));
        // A relation needs at least two dimensions.
        if (relDims.size() < 2) {
            log.warn("成员关系维度少于2个，不做成员关系优化");
            //单成员关系维度优化
            if (relDims.size() == 1) {
                log.warn("成员关系维度只有1个，单维度优化");
                // Every raw dimension except the single relation dimension is passed to
                // analyzeRange as a skip dimension.
                Set<String> dimSet = new HashSet<>(rawRange.keySet());
                dimSet.remove(relDims.get(0));
                Map<String, Set<String>> optMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                        modelCache.getDataSet(ruleDataSetId), new HashSet<>(dimSet), rawRange);
                //算一遍右式放到左式里
                Map<String, Set<String>> rightOptMap = getRightAnalyzeRange(rawRange, relDims, ruleDto, modelCache, bpMemberYearMap);
                MapUtils.mergeMap(rightOptMap, optMap);
                return Triple.of(optMap, new ArrayList<>(0), null);
            } else {
                // No relation dimension at all: the raw range is returned unchanged.
                return Triple.of(rawRange, new ArrayList<>(0), null);
            }
        }
        log.info("成员关系维度【" + relDims + "】");
        Map<String, Set<String>> leftExecuteMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        // Distinct combinations of the relation dimensions in the left cube within the raw range.
        // Rows are indexed by relDims position, as the x=x swap below relies on, and the list is
        // appended to later, so it has to be modifiable.
        List<String[]> leftRelRowList = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(), AlgoCalcUtils.getCubeNumber(ruleDataSetId), relDims, rawRange);
        //左规则有关联对
        if (!leftRelRowList.isEmpty()) {
            // The map relRowToMap builds from the left rows is merged into the left range.
            Map<String, Set<String>> relMap = MapUtils.relRowToMap(leftRelRowList, relDims);
            MapUtils.mergeMap(relMap, leftExecuteMap);
        }
        //遍历右式相乘除不影响左式范围
        itemLoop:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // Each item's cube is queried for the same relation dimensions; its rows join the
            // relation list and the map built from them is merged into the left range.
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            //item的metric
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            //遍历item维度
            boolean leftNotHasAggRightHasAgg = !ruleMetMember.hasAgg() && itemMetMember.hasAgg();
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                //左右都没有，跳过该维度
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    // Unlike the multiply/divide path, a dimension neither side names is left out
                    // of the filter instead of taking the raw range.
                    continue;
                }
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                if (itemMemSet != null) {
                    //右式有指定成员，但成员为空就跳过该右式
                    if (itemMemSet.isEmpty()) {
                        // An empty member set means the item reads no cells, so it adds no
                        // relation rows.
                        continue itemLoop;
                    }
                    if (itemMetMember.hasAgg()) {//右式含聚合就取所有叶子
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                } else { //右式没有指定成员，取左的
                    Set<String> leftSet;
                    if (CollectionUtils.isEmpty(leftMemSet)) {
                        leftSet = new HashSet<>(rawRange.get(dimNumber));
                    } else {
                        //求左式和原始范围的交集
                        leftSet = new HashSet<>(leftMemSet);
                        leftSet.retainAll(rawRange.get(dimNumber));
                    }
                    // Left members are used without leaf expansion here, unlike the other paths.
                    itemDistinctMap.put(dimNumber, leftSet);
                }
            }
            //处理偏移范围
            String memberKey = rightItemDto.getMemberKey();
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
            // Here a zero offset also counts, so getNewBpMemSetByOffset is called with 0 whenever
            // the filter holds period members; no skip set exists on this path.
            boolean itemHasOffSet = itemOffset != null;
            if (itemHasOffSet) {
                //修正期间左右范围，保证刚好所在期间全量成员都够
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {
                    Set<String> realMembers = Sets.newHashSet();
                    realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod,
                            leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                    itemDistinctMap.put(bpDimNumber, realMembers);
                }
            }
            List<String[]> itemRelRowList;
            //leftNotHasAggRightHasAgg右式替换维度值
            if (leftNotHasAggRightHasAgg) {
                itemRelRowList = BgmdShrekDao.getInstance().distinctIncludeDynamic(modelCache.getModelobj(), AlgoCalcUtils.getCubeNumber(itemDataSetId), relDims, itemDistinctMap);
            } else {
                itemRelRowList = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(), AlgoCalcUtils.getCubeNumber(itemDataSetId), relDims, itemDistinctMap);
            }
            // No matching rows: the item adds nothing to the relation list or the range.
            if (itemRelRowList.isEmpty()) {
                continue;
            }
            //处理x=x
            if (!xRangeDims.isEmpty() && relDims.containsAll(xRangeDims)) {
                int index1 = relDims.indexOf(xRangeDims.get(0));
                int index2 = relDims.indexOf(xRangeDims.get(1));
                List<String[]> newRowList = new ArrayList<>(itemRelRowList.size());
                for (String[] row : itemRelRowList) {
                    String[] newRow = row.clone();
                    String temp = newRow[index1];
                    newRow[index1] = newRow[index2];
                    newRow[index2] = temp;
                    newRowList.add(newRow);
                }
                //成员关系结果缓存
                leftRelRowList.addAll(newRowList);
            } else {
                //成员关系结果缓存
                leftRelRowList.addAll(itemRelRowList);
            }
            //右规则有关联对，计算左式的最大范围
            Map<String, Set<String>> itemRelMap = MapUtils.relRowToMap(itemRelRowList, relDims);
            //将右式结果合并到左式中，计算左式交叉影响维度的范围
            MapUtils.mergeMap(itemRelMap, leftExecuteMap);
        }
        // Raw dimensions not touched by any relation keep their raw members, so the range still
        // covers every dimension.
        if (!leftExecuteMap.isEmpty()) {
            rawRange.forEach((dimNumber, memberSet) -> {
                if (!leftExecuteMap.containsKey(dimNumber)) {
                    leftExecuteMap.put(dimNumber, memberSet);
                }
            });
        }
        //关联关系去重
        leftRelRowList = leftRelRowList.stream().collect(
                Collectors.collectingAndThen(Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1), map -> new ArrayList<>(map.values())));
        // The rows above were deduplicated by printed content, keeping the first copy; putAll then
        // replaces the entries for the keys of relRowToMap's map built from the deduplicated rows.
        Map<String, Set<String>> relMap = MapUtils.relRowToMap(leftRelRowList, relDims);
        leftExecuteMap.putAll(relMap);
        // A header row of dimension short numbers goes first, in relDims order, and the logged
        // count includes it. Example: 3 distinct rows give a list of 4.
        leftRelRowList.add(0, relDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
        log.info("成员关系维度【" + relDims + "】，成员关系数量：" + leftRelRowList.size());
        // Triple of the range with relation members, the relation dimensions, and the header plus
        // rows.
        return Triple.of(leftExecuteMap, relDims, leftRelRowList);
    }

    /**
     * 获取olap规则优化范围
     *
     * @param rawRange 原始范围
     * @param ruleDto  规则信息
     * @return 优化后的范围
     */
    public static Map<String, Set<String>> getOlapOptRange(Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache) {
        // Narrows only the rule's non-enlarged dimensions: the left data set is analysed with all
        // other left dimensions skipped, and each right item whose data set shares one of those
        // dimensions adds its analysed members for them. Other raw dimensions are copied over
        // unchanged. rawRange itself is returned when there are no right items or the left data
        // set has no non-enlarged dimension.
        Long ruleDataSetId = ruleDto.getDataSetId();
        // Precondition: the left members include a Metric member; the first one is used.
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        //实际不放大维度
        Set<String> actNoLargeDims = new HashSet<>(16);
        //左式不放大维度
        Set<String> leftActNoLargeDims = new HashSet<>(16);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        if (CollectionUtils.isEmpty(ruleRightItemDto)) {
            log.warn("无右式，直接跳过成员关系优化");
            return rawRange;
        }
        // Replaces the empty set created above with the rule's non-enlarged dimensions.
        actNoLargeDims = AlgoCalcUtils.getActNoLargeDims(ruleDto);
        Map<String, Dimension> leftDimensionMap = modelCache.getDimensionMap(ruleDataSetId);
        //找出左式不放大的跳试维度
        Set<String> skipDim = new HashSet<>(16);
        Set<String> finalActNoLargeDims = actNoLargeDims;
        // Splits the left data set's dimensions: non-enlarged ones are to be narrowed, every other
        // one goes to skipDim.
        leftDimensionMap.forEach((k, v) -> {
            if (finalActNoLargeDims.contains(k)) {
                leftActNoLargeDims.add(k);
            } else if (leftDimensionMap.containsKey(k)) {
                skipDim.add(k);
            }
        });
        // No non-enlarged dimension in the left data set means nothing to narrow, so the raw range
        // is returned.
        if (CollectionUtils.isEmpty(leftActNoLargeDims)) {
            log.warn("不做范围优化");
            return rawRange;
        }
        // This result is the map the right items add to and the method returns.
        Map<String, Set<String>> leftOptRange = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), modelCache.getDataSet(ruleDataSetId), skipDim, rawRange);
        //遍历右式相乘除不影响左式范围
        itemLoop:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            //item的value数据集不同，必须保证数据集存在左式需要不放大的维度
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            //item的metric
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Map<String, Dimension> itemDimMap = modelCache.getDimensionMap(itemDataSetId);
            //item模型不存在左式不放大维度
            if (Collections.disjoint(itemDimMap.keySet(), leftActNoLargeDims)) {
                continue;
            }
            Map<String, Set<String>> itemMemberMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            //遍历item维度
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                //左右都没有，跳过该维度
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                if (itemMemSet != null) {
                    //右式有指定成员，但成员为空就跳过该右式
                    if (itemMemSet.isEmpty()) {
                        // An empty member set drops the item; the left result stands without it.
                        continue itemLoop;
                    }
                    if (itemMetMember.hasAgg()) {//右式含聚合就取所有叶子
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemMemberMap.put(dimNumber, leafMembers);
                    } else {
                        itemMemberMap.put(dimNumber, itemMemSet);
                    }
                } else { //右式没有指定成员，取左的
                    //左不含聚合，右式含聚合单元格，需要取所有叶子
                    if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) {
                        // Here the left members are used without trimming to the raw range;
                        // parents are expanded to their leaves.
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                        for (String leftMember : leftMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemMemberMap.put(dimNumber, leafMembers);
                    } else {
                        itemMemberMap.put(dimNumber, leftMemSet);
                    }
                }
            }
            // The item's data set is analysed with no skip dimensions.
            Map<String, Set<String>> itemOptRange = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), modelCache.getDataSet(itemDataSetId),
                    null, itemMemberMap);
            //放到左式优化范围
            itemOptRange.forEach((k, v) -> {
                // Only non-enlarged dimensions are added to, as a union. Example: the left
                // analysis gives Entity {E1} and an item gives {E2}, so Entity becomes {E1, E2}.
                if (leftActNoLargeDims.contains(k)) {
                    leftOptRange.computeIfAbsent(k, v1 -> Sets.newHashSetWithExpectedSize(v.size())).addAll(v);
                }
            });
        }
        rawRange.forEach((k, v) -> {
            // A non-enlarged dimension that no analysis returned stays absent instead of falling
            // back to the raw range.
            if (!leftOptRange.containsKey(k) && !leftActNoLargeDims.contains(k)) {
                leftOptRange.put(k, v);
            }
        });
        return leftOptRange;
    }

    /**
     * Fills leftMulDims with left data set dimensions that a cross-table right item's data set
     * lacks. An item is cross-table when its first Account formula member belongs to another data
     * set; items without an Account formula member are ignored. Example: left dimensions {Entity,
     * Account, Project} against right {Entity, Account} add Project.
     */
    public static void handleLeftMulDims(IModelCacheHelper modelCache, Long ruleDataSetId, Set<String> leftMulDims,
                                         List<RuleRightItemDto> ruleRightItemDto) {
        Set<String> leftDimNumSet = modelCache.getDimensionList(ruleDataSetId).stream().map(Dimension::getNumber).collect(Collectors.toSet());
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Optional<FormulaMemberDto> accountOptional = rightItemDto.getFormulaMemberList().stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
            if (accountOptional.isPresent()) {
                FormulaMemberDto formulaMemberDto = accountOptional.get();
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
                Long currentDataSetId = accountMember.getDatasetId();
                if (ruleDataSetId.equals(currentDataSetId)) {
                    continue;
                }
                // A copy, so each item is compared against the full left set.
                Set<String> _leftDimNumSet = new HashSet<>(leftDimNumSet);
                Set<String> rightDimNumSet = modelCache.getDimensionList(currentDataSetId).stream().map(Dimension::getNumber).collect(Collectors.toSet());
                _leftDimNumSet.removeAll(rightDimNumSet);
                if (CollectionUtils.isEmpty(_leftDimNumSet)) {
                    continue;
                }
                leftMulDims.addAll(_leftDimNumSet);
            }
        }
    }

    /**
     * 将不放大维度加进关联维度
     *
     * @param relDims   所有关联维度
     * @param noLargeDims 不放大的维度
     * @param logMessage 特定日志信息
     */
    public static void addActNoEnlargeDims2RelDims(Set<String> leftMulDims, Collection<String> noLargeDims,
                                                   List<String> relDims, String logMessage) {
        // A null or empty collection adds nothing and logs nothing. Otherwise dimensions are
        // appended in the collection's order, skipping ones already listed and cross-table ones.
        if(noLargeDims == null) {
            return;
        }
        //规则实际不放大维度
        if (!noLargeDims.isEmpty()) {
            log.info(logMessage);
            log.info("leftMulDims:" + leftMulDims);
            for (String dimNumber : noLargeDims) {
                if (!relDims.contains(dimNumber) && !leftMulDims.contains(dimNumber)) {
                    relDims.add(dimNumber);
                }
            }
        }
    }

    private static List<String> getXRangeDims(RuleDto ruleDto) {
        List<String> xRangeDims = Lists.newArrayListWithExpectedSize(2);
        Set<String> fixMemberDims = Sets.newHashSetWithExpectedSize(8);
        // Right items are scanned in order; the rule's function keys must be unique, because the
        // lookup map below is built with Collectors.toMap, which throws IllegalStateException on a
        // duplicate key.
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        //缓存规则依赖函数
        Map<String, RuleFunction> funMap = ruleDto.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, e -> e));
        //获取一个公共的xrange维度
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            List<String> functionRefDimList = rightItemDto.getFunctionRefDimList();
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            // Stays false when the item has no function key or its function is not among the
            // rule's functions.
            boolean currMbrCount2 = false;
            //右式是否有函数
            if (StringUtils.isNotBlank(rightItemDto.getRefFunctionKey())) {
                RuleFunction ruleFunction = funMap.get(rightItemDto.getRefFunctionKey());
                if(ruleFunction != null) {
                    //当前右式函数包含@CurrMBR数量必须为2
                    String functionShowStr = ruleFunction.getFunctionShowStr();
                    currMbrCount2 = StringUtils.countMatches(functionShowStr, "@CurrMBR") == 2;
                }
            }
            if (StringUtils.containsIgnoreCase(rightItemDto.getRefFunctionKey(), "xrange") &&
                    functionRefDimList != null && functionRefDimList.size() == 2 && currMbrCount2) {
                // The first qualifying item fixes the pair; later ones must contain both of its
                // dimensions.
                if (xRangeDims.isEmpty()) {
                    xRangeDims.addAll(functionRefDimList);
                } else {
                    //右式xrange维度不一致
                    if (!functionRefDimList.containsAll(xRangeDims)) {
                        xRangeDims.clear();
                        return xRangeDims;
                    }
                }
            } else {
                // Dimensions referenced by an item that does not qualify are fixed by it and
                // cannot serve as an x=x pair.
                if (refMemberMap != null) {
                    fixMemberDims.addAll(refMemberMap.keySet());
                }
            }
            //xRange维度若有固定成员，立马退出
            if (!Collections.disjoint(xRangeDims, fixMemberDims)) {
                xRangeDims.clear();
                break;
            }
        }
        return xRangeDims;
    }

    /**
     * 规则右式优化范围
     */
    public static Map<String, Set<String>> getRightAnalyzeRange(Map<String, Set<String>> rawRange, List<String> optDims, RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        // Analyses every right item with only optDims left out of the skip set and maps each
        // result onto the left data set's dimensions. An offset period and any dimension outside
        // optDims that the item returned keep the full raw range; the rest take the item result
        // trimmed to the raw range. Item ranges are merged into one map, which is finally
        // intersected with the raw range where both have a dimension.
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        //遍历右式相乘除不影响左式范围
        itemLoop:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            //item的metric
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Set<String> itemDimSet = itemDimList.stream().map(Dimension::getNumber).collect(Collectors.toSet());
            //在跳试维度中移除此维度
            Set<String> itemSkipDims = new HashSet<>(itemDimSet);
            // Every item dimension is skipped except those in optDims, so optDims are the only
            // item dimensions left open to analyzeRange.
            optDims.forEach(dim -> itemSkipDims.remove(dim));
            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            //遍历item维度
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                //左右都没有，跳过该维度
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                if (itemMemSet != null) {
                    //右式有指定成员，但成员为空就跳过该右式
                    if (itemMemSet.isEmpty()) {
                        continue itemLoop;
                    }
                    if (itemMetMember.hasAgg()) {//右式含聚合就取所有叶子
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                } else { //右式没有指定成员，取左的
                    //求左式和原始范围的交集
                    Set<String> leftSet = new HashSet<>(leftMemSet);
                    // rawRange must contain the dimension; the left members are cut down to it
                    // first.
                    leftSet.retainAll(rawRange.get(dimNumber));
                    //左不含聚合，右式含聚合单元格，需要取所有叶子
                    if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) {
                        // Leaves are taken from the trimmed left set.
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                        for (String leftMember : leftSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, leftSet);
                    }
                }
            }
            //处理偏移范围
            String memberKey = rightItemDto.getMemberKey();
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
            // As in getOptMapFromRightItem, only a non-zero offset adds the period to the skip set
            // and shifts its members.
            boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
            if (itemHasOffSet) {
                //修正期间左右范围，保证刚好所在期间全量成员都够
                itemSkipDims.add(bpDimNumber);
                //需要跳试的期间成员范围
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {
                    Set<String> realMembers = Sets.newHashSet();
                    realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod,
                            leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                    itemDistinctMap.put(bpDimNumber, realMembers);
                }
            }
            // A copy of the skip set is passed.
            Map<String, Set<String>> itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims), itemDistinctMap);
            if (org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
                continue;
            }
            Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
            for (Dimension leftDimension : leftDimensions) {
                String dimNumber = leftDimension.getNumber();
                Set<String> rightRefMembers = itemMap.get(dimNumber);
                if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                    //偏移的期间维度，直接设置全量范围
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else if (rightRefMembers != null && !optDims.contains(dimNumber)) {
                    // Outside optDims the item result does not constrain the left side, so the
                    // full raw range is kept.
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else {
                    Set<String> value = itemMap.get(dimNumber);
                    if (value == null) {//右规则没有优化出来，就取原始范围
                        value = rawRange.get(dimNumber);
                    }
                    if (value == null) {
                        throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                    }
                    //排序问题修正
                    value.retainAll(rawRange.get(dimNumber));
                    returnBackLeftTrimRange.put(dimNumber, value);
                }
            }
            // Each item's left range is merged into optMap, so items add to one another rather
            // than intersect.
            MapUtils.mergeMap(returnBackLeftTrimRange, optMap);
        }
        //求优化范围与原始范围的交集
        rawRange.forEach((dimNumber, value) -> {
            // Dimensions only in optMap are left alone; retainAll changes the merged sets in
            // place.
            Set<String> optSet = optMap.get(dimNumber);
            if (optSet != null) {
                optSet.retainAll(value);
            }
        });
        return optMap;
    }


    /**
     * 维度分页
     *
     * @param queryInfo 当前范围
     * @param pageSize  批量数
     * @return java.util.Map<java.lang.String, java.util.List < java.util.List < java.lang.String>>>
     */
    public static Map<String, List<List<String>>> getPageMap(Map<String, Set<String>> queryInfo, int pageSize, List<String> noPageDims, int noPageDataSize) {
        // Running count of cells in one page: the product of the page sizes chosen so far, kept at
        // or below pageSize where possible. Example with pageSize 1000: 12 periods give 12; Entity
        // with 200 members would give 2400, so it is cut into pages of 1000 / 12 = 83 (83, 83, 34)
        // and the count becomes 996; the next dimension then fits only 1 member per page.
        int currDescar = 1;
        //计算每个维度分页成员
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        // The BudgetPeriod dimension must be present; its members are never split, so all of them
        // count towards every page.
        currDescar *= queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()).size();
        // Dimensions kept whole by the caller count as noPageDataSize cells.
        if (CollectionUtils.isNotEmpty(noPageDims) && noPageDataSize > 0) {
            currDescar *= noPageDataSize;
        }
        // Dimensions are handled in the caller map's iteration order, so earlier ones get the
        // larger pages.
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> members = new ArrayList<>(entry.getValue());
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) ||
                    (CollectionUtils.isNotEmpty(noPageDims) && noPageDims.contains(dimNumber))) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
            } else {
                // The count already exceeds pageSize, so this dimension gets one member per page
                // and the count stays as it is.
                if (currDescar > pageSize) {
                    List<List<String>> memberPageList = Lists.partition(members, 1);
                    dimPageMap.put(dimNumber, memberPageList);
                } else {
                    // Largest factor that can multiply the count without passing
                    // Integer.MAX_VALUE. The count stays at least 1 while every earlier set is
                    // non-empty, and pageSize / count is then at least 1 in both branches, because
                    // the count does not exceed pageSize here.
                    int tmp = Integer.MAX_VALUE / currDescar;
                    List<List<String>> memberPageList = new ArrayList<>(16);
                    if (tmp >= members.size()) {
                        int oldDescar = currDescar;
                        currDescar *= members.size();
                        // The whole dimension would overflow the page, so each page takes as many
                        // members as still fit: pageSize / oldDescar.
                        if (currDescar > pageSize) {
                            int partSign = pageSize / oldDescar;
                            memberPageList = Lists.partition(members, partSign);
                            // The count after this dimension uses the size of a full page of it,
                            // not the smaller last page.
                            currDescar = oldDescar * partSign;
                        } else {
                            // The whole dimension fits, so it stays one page and the count keeps
                            // the full product.
                            memberPageList.add(members);
                        }
                    } else {
                        // Multiplying by the full size could overflow int, so the dimension is
                        // split straight away by what still fits.
                        int partSign = pageSize / currDescar;
                        memberPageList = Lists.partition(members, partSign);
                        currDescar *= partSign;
                    }
                    dimPageMap.put(dimNumber, memberPageList);
                }
            }
        }
        return dimPageMap;
    }

    /**
     * Iterator over page combinations: each next call builds a new map from dimension number to a
     * new member set, and next after the last page throws NoSuchElementException as the backing
     * list iterator does.
     */
    public static class PageIterator<E> implements Iterator<Map<String, Set<String>>> {

        public PageIterator(List<List<DimPage>> list) {
            log.info("PageIterator分页数量：" + list.size());
            // Total number of pages, fixed at construction and not reduced by iteration.
            this.page = list.size();
            this.dataIterator = list.iterator();
        }

        private Iterator<List<DimPage>> dataIterator;

        private int page = 0;

        @Override
        public boolean hasNext() {
            return dataIterator.hasNext();
        }

        @Override
        public Map<String, Set<String>> next() {
            List<DimPage> dimPages = dataIterator.next();
            Map<String, Set<String>> pageMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                pageMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            return pageMap;
        }

        /**
         * Returns the total page count from construction, not the number of pages still left.
         */
        public int getPage() {
            return page;
        }
    }

}
