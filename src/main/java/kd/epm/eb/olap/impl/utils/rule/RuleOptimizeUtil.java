/*
 * Narrows the member scope that a rule must calculate. optimizeByEntity splits one dimension's
 * members into batches and lets the parsed formula trim each batch through an Evaluator. It then
 * merges the surviving scopes. getTemplateRowRelation intersects the rule's members with each area
 * of the rule's linked templates, giving triples of member map, row-relation dimensions and
 * row-relation rows, and then drops near-duplicate triples. getTemplateOptMap runs only the
 * intersection step. Both template methods load template member models through getTemplateInfo,
 * which caches them in the map the caller passes in.
 */
package kd.epm.eb.olap.impl.utils.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 规则优化工具类
 */
public class RuleOptimizeUtil {

    private final static Log log = LogFactory.getLog(RuleOptimizeUtil.class);

    /**
     * 优化组织维度
     *
     * @param modelCache
     * @param dataSetId
     * @param queryMemberMap
     * @param ruleDto
     * @param exePartition
     * @return
     */
    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap,
                                                            RuleDto ruleDto, int exePartition, String source) {
        // With no right-page members nothing is trimmed, and a new map holding the query map's own
        // set objects is returned.
        if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
            return new HashMap<>(queryMemberMap);
        }
        String formulaString = ruleDto.getFormulaString();
        // The cast throws ClassCastException unless the formula parses to a BinaryExpr; for DEPEN
        // sources only its right side is analyzed below.
        BinaryExpr expr = (BinaryExpr) ExpressionBridgeReflector.parse(formulaString);
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        //优选维度
        String partDimension = SysDimensionEnum.Entity.getNumber();
        // The query map must hold the Entity dimension, since entitySet.size() is read next.
        Set<String> entitySet = queryMemberMap.get(partDimension);

        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        int maxSize = 0;
        // The dimension is switched when Entity has more than 200 members or is the rule's main
        // dimension. The new one is the dimension with the most members among those with at most
        // 200, skipping BudgetPeriod and the main dimension. Example: Entity 500, Account 150,
        // Product 80 picks Account. If no dimension qualifies, Entity stays the partition
        // dimension.
        if (entitySet.size() > 200 || (dimension != null && dimension.getNumber().equals(partDimension))) {
            // 超过200个，则选择其他维度作为基准计算，每个维度分批处理
            log.info(ResManager.loadKDString("组织数量超过200个，请以另一个维度作为基准。", "ExecuteRuleServiceImpl_35",
                    "epm-eb-formplugin", new Object[0]));
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                // 维度成员个数不超过200的维度中，成员最多的用来作为主维度
                if (size <= 200
                        && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        && (dimension == null || !dimension.getNumber().equals(dimNumber))) { // 排除预算期间和规则主维度

                    // The strict comparison keeps the first dimension seen when two have the same
                    // size.
                    if (size > maxSize) {
                        maxSize = size;
                        partDimension = dimNumber;
                        entitySet = entry.getValue();
                    }
                }
            }
        }

        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);
        evaluator.setBpMemberYearMap(modelCache.getBpMemberYearMap());

        //每批处理后的查询条件
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        //分批处理的成员
        List<List<String>> entitypartition;
        // With more members than exePartition, pages have size/exePartition + 1 members. Example:
        // 250 members and exePartition 4 give pageSize 63 and batches of 63, 63, 63 and 61.
        // Otherwise all members form a single batch.
        if (entitySet.size() > exePartition) {
            int pageSize = entitySet.size() / exePartition + 1;
            entitypartition = Lists.partition(new ArrayList<>(entitySet), pageSize);
        } else {
            entitypartition = Lists.partition(new ArrayList<>(entitySet), entitySet.size());
        }
        for (List<String> entitys : entitypartition) {
            // Clears what the evaluator collected for the previous batch before this batch is
            // analyzed.
            evaluator.clearCollect();
            // The copy is shallow: only the partition dimension gets a new set, and the other
            // dimensions share their sets with queryMemberMap.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entitys));
            Map<String, Set<String>> hasTrimMap;
            if (RuleExecuteTypeEnum.DEPEN.getType().equals(source)) {
                hasTrimMap = expr.getRight().analyzeRange(partEntityMap, evaluator);
            } else {
                hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            }
            // A null result means no trimming, so the batch scope is used as is. An empty map, or
            // a map holding only "ignore", drops the batch. Any other result has its
            // not-calculated members removed and is kept.
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
            } else if (hasTrimMap.isEmpty()) {
                //为空，则不用执行；
            } else if (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey())) {
                //只有ignore，则不用执行；
            } else {
                //减枝处理后再进行执行
                RuleFunctionUtils.removeNotCalcMembers(hasTrimMap);
                returnCollection.add(hasTrimMap);
            }
        }
        // Every kept batch scope is merged into one map. If all batches were dropped, the result
        // is empty.
        Map<String, Set<String>> unionMap = Maps.newHashMapWithExpectedSize(queryMemberMap.size());
        for (Map<String, Set<String>> sub : returnCollection) {
            kd.epm.eb.common.utils.MapUtils.mergeMap(sub, unionMap);
        }
        return unionMap;
    }


    /**
     * 获取规则计算涉及的模板范围关系
     * 计算区域统一获取模板和报表模板涉及的成员范围和区域关系
     * 写表处理模板级别的变动、区域级别的数据处理
     *
     * @param templateMap
     * @param executeRule
     * @param calcMemberInfo
     */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateRowRelation(Map<Long, Set<Long>> templateMap, RuleDto executeRule, Map<String, Set<String>> calcMemberInfo,
                                                                                                              Long currTemplateId, Map<Long, TemplateMemberModel> templateMemberModelMap, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        // In each triple, the left is the dimension-to-members scope and the middle is the
        // row-relation dimensions. The right is the relation rows, headed by a row of dimension
        // short numbers.
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(10);

        Set<Long> templateIds = templateMap.get(executeRule.getId());
        // A positive currTemplateId replaces the rule's linked templates with just that template.
        if (currTemplateId != null && currTemplateId > 0) {
            //如果是单个模板，则规则只关联一个模板
            templateIds = Sets.newHashSet(currTemplateId);
        }
        // With no template, a single page built from calcMemberInfo as it stands is returned, and
        // the deduplication step is skipped.
        if (CollectionUtils.isEmpty(templateIds)) {
            log.info("{}：规则没关联到模板", executeRule.getNumber());

            //主要是考虑公式调用的情况
            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(calcMemberInfo, executeRule, modelCache, 1, bpMemberYearMap);
            olapRelationList.add(olapRelation);
            return olapRelationList;
        }
        log.info("{}，关联模版:{}", executeRule.getNumber(), templateIds);
        for (Long templateId : templateIds) {

            TemplateMemberModel memberRel = getTemplateInfo(templateMemberModelMap, modelCache, templateId);

            for (TemplateMemberModel.AreaMemberRel area : memberRel.getAreaMemberRelList()) {
                //克隆规则信息
                Map<String, Set<String>> exeMap = Maps.newHashMapWithExpectedSize(calcMemberInfo.size());
                kd.epm.eb.common.utils.MapUtils.mergeMap(calcMemberInfo, exeMap);

                // Later putAll calls win for the same dimension, so area row/column members
                // override view members, which override page members.
                Map<String, Set<String>> areaMap = new HashMap<>(10);
                //存放模板外面的单个、多个维度下的成员
                areaMap.putAll(memberRel.getPageMember());
                //存放模板外面的单个、多个维度下的成员
                areaMap.putAll(memberRel.getViewMember());
                //存放当前区域的行列维度和成员
                areaMap.putAll(area.getRowColMember());

                //判断模板是否涉及计算，涉及则重新组织计算条件
                boolean isCalc = true;
                // For each rule dimension, variable dimensions and dimensions the template lacks
                // are skipped. Otherwise the rule's members are cut to the template's members, and
                // an empty result skips the whole area. Example: rule Account {A1,A2,A3} and area
                // Account {A2,A4} leave {A2}.
                for (Map.Entry<String, Set<String>> entry : exeMap.entrySet()) {
                    String dim = entry.getKey();
                    //主变量整合时，不判断主变量维度
                    if (memberRel.getVarDimSet().contains(dim)) {
                        continue;
                    }
                    Set<String> memSet = entry.getValue();
                    Set<String> areaSet = areaMap.get(dim);
                    //模板内没有维度的成员，则不做处理
                    if (CollectionUtils.isEmpty(areaSet)) {
                        continue;
                    }
                    //规则涉及成员在模板范围内是否存在，如果存在进入历史数据整理进行查询
                    memSet.retainAll(areaSet);
                    if (memSet.isEmpty()) {
                        isCalc = false;
                        break;
                    }
                }
                if (!isCalc) {
                    log.info("与模板区域范围无交集，不计算：{}", templateId);
                    continue;
                }
                // A floating area (floatOnWhere not -1) sends the whole intersected scope to
                // PageUtil as one page.
                boolean isFloat = area.getFloatOnWhere() != -1;
                if (isFloat) {
                    log.info("{}-浮动模版{}", executeRule.getNumber(), templateId);
                    Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(exeMap, executeRule, modelCache, 1, bpMemberYearMap);
                    olapRelationList.add(olapRelation);
                    continue;
                }
                log.info("{}-非浮动模版：{},区域：{}", executeRule.getNumber(), templateId, area.getAreaIndex());
                List<String> rowMemberRelDims = area.getRowMemberRelDims();
                List<String[]> rowMemberRelList = area.getRowMemberRelList();
                // A non-floating area without row-relation dimensions adds no triple.
                if (CollectionUtils.isNotEmpty(rowMemberRelDims)) { //按关联方式（维度/成员）确定全局成员范围
                    //行成员关联存在时，整理成员查询条件
                    List<String[]> rowRelList = Lists.newArrayListWithExpectedSize(rowMemberRelList.size());
                    for (String[] row : rowMemberRelList) {
                        boolean contain = true;
                        for (int index = 0; index < row.length; index++) {
                            //按关联方式，关联的维度和成员有一个不存在，整个成员关系都剔除
                            if (!exeMap.get(rowMemberRelDims.get(index)).contains(row[index])) {
                                contain = false;
                                break;
                            }
                        }
                        if (contain) {
                            rowRelList.add(row);
                        }
                    }

                    //去重操作 *******************************************************************************************
                    rowRelList = rowRelList.stream()
                            .collect(Collectors.collectingAndThen(Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1), map -> new ArrayList<>(map.values())));
                    //去重操作  *******************************************************************************************

                    if (rowRelList.isEmpty()) {
                        log.info("成员关系为空，不计算");
                        continue;
                    }

                    // The relation dimensions' member sets in exeMap are replaced with the members
                    // that occur in the surviving rows.
                    Map<String, Set<String>> relMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(rowRelList, rowMemberRelDims);
                    exeMap.putAll(relMap);

                    Map<String, Set<String>> excludeRelDimMap = new HashMap<>(exeMap);
                    rowMemberRelDims.forEach(excludeRelDimMap::remove);
                    // The estimated cell count is calcDescartes of the non-relation dimensions
                    // times the number of relation rows. Example: 5,000 × 300 = 1,500,000, which
                    // exceeds 1,000,000 and triggers the data-relation pass.
                    BigInteger mapSum = kd.epm.eb.common.utils.MapUtils.calcDescartes(excludeRelDimMap);
                    BigInteger calcCnt = mapSum.multiply(BigInteger.valueOf(rowRelList.size()));
                    //模板涉及的计算范围太大，采用scope优化模板使用
                    if (BigInteger.valueOf(1_000_000).compareTo(calcCnt) < 0) {
                        log.info("模板范围交出来的范围大于100万，使用数据关系优化");
                        Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(exeMap, executeRule, modelCache, 1, bpMemberYearMap);
                        boolean retain = true;
                        for (Map.Entry<String, Set<String>> entry : excludeRelDimMap.entrySet()) {
                            String dim = entry.getKey();
                            Set<String> memSet = entry.getValue();
                            // A dimension missing from the page result gets an empty set, so its
                            // members empty out and the area is skipped.
                            Set<String> optSet = olapRelation.getLeft().computeIfAbsent(dim, v -> Collections.emptySet());
                            memSet.retainAll(optSet);
                            if (memSet.isEmpty()) {
                                retain = false;
                                break;
                            }
                        }
                        if (!retain) {
                            log.info("模板范围交出来的范围与数据关系优化处理的范围无交集，不计算");
                            continue;
                        }
                        exeMap.putAll(excludeRelDimMap);
                    }

                    // The header row is inserted at index 0, so the logged size and the size
                    // compared in deduplication count it.
                    rowRelList.add(0, rowMemberRelDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
                    log.info("成员关系维度【{}】，成员关系数量：{}", rowMemberRelDims, rowRelList.size());
                    olapRelationList.add(Triple.of(exeMap, rowMemberRelDims, rowRelList));
                }

            }
        }

        //去除重复的计算范围
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> distinctList = new ArrayList<>(olapRelationList.size());
        // A triple is added only if it differs from every triple already kept. Two triples count
        // as equal when their middle lists match, both rows are non-null and of equal size, and
        // every dimension present in both has the new set inside the kept set. Example: kept
        // Account {A1,A2} absorbs a later Account {A1}, but a later {A1,A3} is kept. Triples with
        // null rows are always kept.
        for (int i = 0; i < olapRelationList.size(); i++) {
            Triple<Map<String, Set<String>>, List<String>, List<String[]>> obj = olapRelationList.get(i);
            if (distinctList.isEmpty()) {
                distinctList.add(obj);
                continue;
            }
            int diffCnt = 0;
            for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> distinctObj : distinctList) {
                boolean diff = true;
                //1、维度相同；2、行关系存在；3、判断关系数量一致
                if (distinctObj.getMiddle().equals(obj.getMiddle())
                        && distinctObj.getRight() != null
                        && obj.getRight() != null
                        && obj.getRight().size() == distinctObj.getRight().size()) {

                    //判断成员是否存在差异
                    boolean memDiff = false;
                    for (Map.Entry<String, Set<String>> entry : obj.getLeft().entrySet()) {
                        Set<String> objMemSet = entry.getValue();
                        Set<String> distinctMemSet = distinctObj.getLeft().get(entry.getKey());
                        if (objMemSet != null && distinctMemSet != null && !Sets.difference(objMemSet, distinctMemSet).isEmpty()) {
                            //成员集合存在差异
                            memDiff = true;
                            break;
                        }
                    }
                    if (!memDiff) {
                        //如果差集都为空，认为两个对象没差异
                        diff = false;
                    }
                }
                if (diff) {
                    diffCnt++;
                }
            }
            if (diffCnt == distinctList.size()) {
                //所有对象都认定为差异（和之前所有obj都存在不一致）， 则当前obj才是差异对象
                distinctList.add(obj);
            }
        }


        return distinctList;
    }


    /**
     * 获取本规则重构的模板
     *
     * @param templateMap
     * @param executeRule
     * @param calcMemberInfo
     * @return
     */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateOptMap(Map<Long, Set<Long>> templateMap,
                                                                                                         RuleDto executeRule,
                                                                                                         Map<String, Set<String>> calcMemberInfo,
                                                                                                         Map<Long, TemplateMemberModel> templateMemberModelMap,
                                                                                                         IModelCacheHelper modelCache) {
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> optList = new ArrayList<>(1);
        // Unlike getTemplateRowRelation, there is no single-template override, and a rule without
        // templates yields an empty list.
        Set<Long> templateIds = templateMap.get(executeRule.getId());
        if (CollectionUtils.isEmpty(templateIds)) {
            log.info("{}：规则没关联到模板", executeRule.getNumber());
            return optList;
        }
        log.info("{}，关联模版:{}", executeRule.getNumber(), templateIds);
        for (Long templateId : templateIds) {

            TemplateMemberModel memberRel = getTemplateInfo(templateMemberModelMap, modelCache, templateId);
            for (TemplateMemberModel.AreaMemberRel area : memberRel.getAreaMemberRelList()) {
                //克隆规则信息
                Map<String, Set<String>> exeMap = Maps.newHashMapWithExpectedSize(calcMemberInfo.size());
                kd.epm.eb.common.utils.MapUtils.mergeMap(calcMemberInfo, exeMap);

                Map<String, Set<String>> areaMap = new HashMap<>(10);
                //存放模板外面的单个、多个维度下的成员
                areaMap.putAll(memberRel.getPageMember());
                //存放模板外面的单个、多个维度下的成员
                areaMap.putAll(memberRel.getViewMember());
                //存放当前区域的行列维度和成员
                areaMap.putAll(area.getRowColMember());

                //判断模板是否涉及计算，涉及则重新组织计算条件
                boolean isCalc = true;
                for (Map.Entry<String, Set<String>> entry : exeMap.entrySet()) {
                    String dim = entry.getKey();
                    //主变量整合时，不判断主变量维度
                    if (memberRel.getVarDimSet().contains(dim)) {
                        continue;
                    }
                    Set<String> memSet = entry.getValue();
                    Set<String> areaSet = areaMap.get(dim);
                    //模板内没有维度的成员，则不做处理
                    if (CollectionUtils.isEmpty(areaSet)) {
                        continue;
                    }
                    //规则涉及成员在模板范围内是否存在，如果存在进入历史数据整理进行查询
                    memSet.retainAll(areaSet);
                    if (memSet.isEmpty()) {
                        isCalc = false;
                        break;
                    }
                }
                // Each area with a non-empty intersection adds its scope with an empty dimension
                // list and null rows. There is no floating, row-relation or deduplication
                // handling.
                if (isCalc) {
                    optList.add(Triple.of(exeMap, new ArrayList<>(0), null));
                }
            }
        }
        return optList;
    }

    /**
     * 获取模板信息：内存优化
     *
     * @param templateMemberModelMap
     * @param modelCache
     * @param templateId
     * @return
     */
    private static TemplateMemberModel getTemplateInfo(Map<Long, TemplateMemberModel> templateMemberModelMap, IModelCacheHelper modelCache, Long templateId) {
        // Each template model is fetched once per passed map from the TemplateService getMemberRel
        // business service, using the model id and template id. A null result is not stored in the
        // map.
        return templateMemberModelMap.computeIfAbsent(templateId, v ->
                (TemplateMemberModel) DispatchServiceHelper.invokeBizService("epm", "eb",
                        "TemplateService", "getMemberRel", new Object[]{modelCache.getModelobj().getId(), templateId}));
    }

}
