package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.service.RuleExecutionService;

class RuleRetryServiceTest {

    @Test
    void failedLogIsRetriedAndMarked() throws Exception {
        Example.storeModel();
        RuleExecutionService ruleService = new RuleExecutionService();
        DispatchServiceHelper.register("RuleExecutionService", ruleService);
        DynamicObject log = new DynamicObject("eb_rule_instance_log");
        log.set("id", 9101L);
        log.set("model", Example.MODEL_ID);
        log.set("executestatus", "FAIL");
        log.set("createtime", new Date());
        log.set("traceid", "trace-1");
        log.set("retrynumber", 0);
        DynamicObject detail = new DynamicObject("eb_rule_inst_detail_log");
        detail.set("id", 9102L);
        detail.set("logid", 9101L);
        detail.set("pushstatus", "FAIL");
        // The execute log's scope (gzip + base64) wins over the plain column.
        detail.set("datascope", "{}");
        RuleInstanceDetailBigText bigText = new RuleInstanceDetailBigText();
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "Currency", "DataType", "AuditTrail", "ChangeType", "Metric"};
        String[] numbers = {"E1,gone", "Revenue", "FY2024.Q1", "V1", "CNY", "Budget", "EntityInput", "CurrentPeriod", "Money"};
        Map<String, List<String>> scope = new HashMap<>();
        for (int i = 0; i < dims.length; i++) {
            scope.put(dims[i], Arrays.asList(numbers[i].split(",")));
        }
        bigText.setExescope(JSON.toJSONString(scope));
        detail.set("executelog", gzipBase64(JSON.toJSONString(bigText)));
        SaveServiceHelper.save(new DynamicObject[]{log, detail});

        RuleRetryService.getInstance().retryErrorCalc(Example.MODEL_ID, ModelCacheContext.getOrCreate(Example.MODEL_ID));
        DynamicObject stored = null;
        for (int i = 0; i < 100 && (stored == null || stored.getInt("retrynumber") == 0); i++) {
            Thread.sleep(50);
            stored = QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber,retrystatus", new QFilter("id", "=", 9101L).toArray());
        }
        assertEquals(1, stored.getInt("retrynumber"));
        assertEquals("SUCCESS", stored.getString("retrystatus"));
        assertEquals("trace-1", ruleService.getRequests().get(0).getRetrySrcTraceid());
        assertEquals(Long.valueOf(Example.DATASET_ID), ruleService.getRequests().get(0).getDatasetId());
    }

    /** 9201 stale EXECUTING, 9202 fresh EXECUTING, 9203 a retry's own log; only 9201 is sent, and only once the lock is free. */
    @Test
    void onlyFailedAndStaleRunsAreRetriedOnePassAtATime() throws Exception {
        Example.storeModel();
        RuleExecutionService ruleService = new RuleExecutionService();
        DispatchServiceHelper.register("RuleExecutionService", ruleService);
        String scope = "{Entity:['E1'],Account:['Revenue'],BudgetPeriod:['FY2024.Q1'],Version:['V1'],Currency:['CNY'],"
                + "DataType:['Budget'],AuditTrail:['EntityInput'],ChangeType:['CurrentPeriod'],Metric:['Money']}";
        for (Object[] l : new Object[][]{{9201L, "EXECUTING", 3, null}, {9202L, "EXECUTING", 0, null}, {9203L, "FAIL", 0, "trace-0"}}) {
            SaveServiceHelper.save(new DynamicObject[]{row("eb_rule_instance_log", "id", l[0], "model", Example.MODEL_ID, "executestatus", l[1],
                    "createtime", new Date(System.currentTimeMillis() - (Integer) l[2] * 3600_000L), "retrysrctraceid", l[3], "traceid", "t" + l[0],
                    "retrynumber", 0), row("eb_rule_inst_detail_log", "id", (Long) l[0] + 50, "logid", l[0], "pushstatus", "FAIL", "datascope", scope)});
        }
        DLock held = DLock.create("eb_rule_retryErrorCalc_" + Example.MODEL_ID, "test");
        for (int i = 0; i < 100 && !held.tryLock(); i++) {
            Thread.sleep(20);
        }
        RuleRetryService.getInstance().retryErrorCalc(Example.MODEL_ID, ModelCacheContext.getOrCreate(Example.MODEL_ID));
        Thread.sleep(300);
        assertEquals(0, retries(9201L));
        held.unlock();
        RuleRetryService.getInstance().retryErrorCalc(Example.MODEL_ID, ModelCacheContext.getOrCreate(Example.MODEL_ID));
        for (int i = 0; i < 100 && (retries(9201L) == 0 || !held.tryLock()); i++) {
            Thread.sleep(50);
        }
        held.unlock();
        assertEquals("1 0 0", retries(9201L) + " " + retries(9202L) + " " + retries(9203L));
        assertEquals("t9201", ruleService.getRequests().stream().map(r -> r.getRetrySrcTraceid()).collect(Collectors.joining(",")));
    }

    private static DynamicObject row(String entity, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    private static int retries(long logId) {
        return QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber", new QFilter("id", "=", logId).toArray()).getInt("retrynumber");
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
