/*
 * Retries failed rule-chain executions for a model. Under a per-model distributed lock, a pooled
 * task reads main execution logs and keeps the ones that are not themselves retries and that
 * either failed or have been executing for over two hours. For each failed detail row it rebuilds
 * the data scope, queries the cells in that scope, and dispatches the rule chain again as a repeat
 * calculation tied to the original trace id. Every kept log gets its retry count raised and a
 * success or fail status, and all of them are saved in one update.
 */
package kd.epm.eb.olap.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.execute.RulePushStatusEnum;
import kd.epm.eb.common.rule.execute.RuleRetryStatusEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.LogBillUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 规则重试服务
 */
public class RuleRetryService {

    private static final Log log = LogFactory.getLog(RuleRetryService.class);

    private RuleRetryService() {
    }

    /**
     * The enum holder makes the JVM create the single instance once, the first time getInstance
     * touches it.
     */
    private enum Singleton {
        INSTANCE;
        private final RuleRetryService instance;

        Singleton() {
            instance = new RuleRetryService();
        }
    }

    public static RuleRetryService getInstance() {
        return Singleton.INSTANCE.instance;
    }


    /**
     * 重试错误跟踪
     */
    public void retryErrorCalc(Long modelId, IModelCacheHelper modelCache) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Only logs with retrynumber below 1 qualify, so a log goes through this entry point at
        // most once.
        qf.and("retrynumber", "<", 1);
        qf.and("executestatus", "in", Arrays.asList(RuleExecuteLogStatusEnum.EXECUTING.getCode(),
                RuleExecuteLogStatusEnum.FAIL.getCode()));
        retryErrorCalc(qf, modelCache);
    }

    /**
     * 重试错误跟踪
     */
    public void retryErrorCalc(QFilter qf, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();

        // The lock key includes the model id, so different models can retry at the same time while
        // a second retry for the same model is skipped.
        DLock lock = DLock.create("eb_rule_retryErrorCalc_" + modelId, ResManager.loadKDString("依赖计算重试锁", "RuleRetryService_0", "epm-eb-olap"));
        lock.fastMode();
        // When the lock is held elsewhere, the call returns without queuing anything.
        if (!lock.tryLock()) {
            log.info("依赖计算重试锁获取失败");
            return;
        }
        // The lock is taken on the calling thread but released in the task's finally block, so it
        // stays held until the background work ends.
        EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> {
            try {
                DynamicObjectCollection logs = LogBillUtils.query("eb_rule_instance_log", "id,opdate,executestatus,createtime,traceid,retrysrctraceid,retrynumber,retrystatus", qf.toArray());
                List<DynamicObject> logMainList = logs.stream().filter(logEntry -> {
                    // Logs that carry a retry source trace id were created by a retry and are
                    // skipped.
                    if (StringUtils.isNotBlank(logEntry.getString("retrysrctraceid"))) {
                        //已经是重试数据不再重试
                        return false;
                    }
                    String executestatus = logEntry.getString("executestatus");
                    //失败
                    if (RuleExecuteLogStatusEnum.FAIL.getCode().equals(executestatus)) {
                        return true;
                    }
                    //服务重启数据变成错误/且超过两小时才重试
                    if (RuleExecuteLogStatusEnum.EXECUTING.getCode().equals(executestatus)) {
                        Date createtime = logEntry.getDate("createtime");
                        Date twoHoursLater = DateUtils.addHours(createtime, 2);
                        Date now = new Date();
                        // For example, a log created at 10:00 and still executing at 12:01 is
                        // retried, while at 11:59 it is left alone.
                        if (twoHoursLater.getTime() < now.getTime()) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }).collect(Collectors.toList());
                for (DynamicObject logMainObj : logMainList) {
                    QFilter qfDet = new QFilter("logid", "=", logMainObj.getLong("id"));
                    // Only detail rows whose push failed are retried.
                    qfDet.and("pushstatus", "=", RulePushStatusEnum.FAIL.getCode());
                    //失败的明细日志
                    DynamicObjectCollection logDets = LogBillUtils.query("eb_rule_inst_detail_log", "pushstatus,datascope,executelog", qfDet.toArray());
                    String traceid = logMainObj.getString("traceid");
                    boolean hasError = false;
                    for (DynamicObject logDet : logDets) {
                        String datascope = logDet.getString("datascope");
                        try {
                            // executelog holds compressed JSON. A non-blank exescope in it
                            // replaces the datascope column, and any failure to decode keeps the
                            // column value.
                            String compress =  logDet.getString("executelog");

                            String unCompress = GZIPUtils.unZipAndBase64(compress);
                            //执行范围
                            RuleInstanceDetailBigText bigText = JSON
                                    .parseObject(unCompress, RuleInstanceDetailBigText.class);
                            if (bigText != null && StringUtils.isNotBlank(bigText.getExescope())) {
                                datascope = bigText.getExescope();
                            }
                        } catch (Exception ignore) {
                            //无需处理
                        }
                        Map<String, Set<String>> dataMap = JSON.parseObject(datascope, new TypeReference<Map<String, Set<String>>>() {
                        });
                        Set<String> accountSet = dataMap.get(SysDimensionEnum.Account.getNumber());
                        // Without an account member the dataset cannot be chosen, so the detail is
                        // skipped.
                        if (accountSet == null || accountSet.isEmpty()) {
                            continue;
                        }
                        // isEmptyMember also prunes members that no longer exist, so the query
                        // below uses only members that still exist.
                        boolean emptyMember = isEmptyMember(modelCache, dataMap);
                        if (emptyMember) {
                            log.error("重试执行报错，成员不存在: {}", dataMap);
                            continue;
                        }
                        // The first account member decides which dataset the cells are queried
                        // from.
                        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountSet.iterator().next());
                        try {
                            Long datasetId = account.getDatasetId();
                            List<BGCell> bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dataMap));
                            RuleExecutionRequest request = new RuleExecutionRequest();
                            request.setDatasetId(datasetId);
                            request.setModelId(modelId);
                            request.setCells(bgCells);
                            // The run is marked as a repeat calculation and linked to the original
                            // trace id.
                            request.setExeType(RuleExecuteTypeEnum.REPEAT_CALC.getType());
                            request.setRetrySrcTraceid(traceid);
                            calcRule(request);
                        } catch (Exception ex) {
                            log.error("重试执行报错", ex);
                            // One failing detail does not stop the others; it only marks the whole
                            // main log as failed.
                            hasError = true;
                        }
                    }
                    //已经重试次数加上
                    logMainObj.set("retrynumber", logMainObj.getInt("retrynumber") + 1);
                    if (hasError) {
                        logMainObj.set("retrystatus", RuleRetryStatusEnum.FAIL.getCode());
                    } else {
                        logMainObj.set("retrystatus", RuleRetryStatusEnum.SUCCESS.getCode());
                    }
                }
                // All kept logs are saved in one batch after the loop. An exception before this
                // point skips the update, but the lock is still released.
                LogBillUtils.updateLogs(logMainList);
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Returns true as soon as any dimension has no member found in any view. Otherwise each set is
     * rewritten in place to keep only existing members; for example, {Account:[A1,X]} with X
     * missing becomes {Account:[A1]}.
     */
    private boolean isEmptyMember(IModelCacheHelper modelCache, Map<String, Set<String>> dataMap) {
        boolean emptyMember = false;
        for (Map.Entry<String, Set<String>> entry : dataMap.entrySet()) {
            Set<String> memberSet = entry.getValue();
            Set<String> existSet = Sets.newHashSet();
            memberSet.forEach(memberNumber -> {
                if (modelCache.getMemberByAnyView(entry.getKey(), memberNumber) != null) {
                    existSet.add(memberNumber);
                }
            });
            if (existSet.isEmpty()) {
                emptyMember = true;
                break;
            }
            memberSet.clear();
            memberSet.addAll(existSet);
        }
        return emptyMember;
    }

    /**
     * Calls executeRuleChain of RuleExecutionService through DispatchServiceHelper with a new
     * Options, and any exception thrown here is caught by the retry loop.
     */
    private void calcRule(RuleExecutionRequest request) {
        //调用规则链执行服务
        DispatchServiceHelper.invokeBizService(
                "epm",
                "eb",
                "RuleExecutionService",
                "executeRuleChain",
                new Object[]{request, new Options()});
    }

}
