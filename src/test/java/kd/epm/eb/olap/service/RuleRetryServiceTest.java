/*
 * Tests that RuleRetryService.retryErrorCalc resends failed rule runs for a model to the rule
 * execution service and records the retry on the run's log row. Each test seeds
 * eb_rule_instance_log rows and their eb_rule_inst_detail_log rows, then registers a recording
 * RuleExecutionService under its dispatch name. It triggers a pass and reads the log again in a
 * polling loop, so a result written after retryErrorCalc returns is still seen. The second test
 * also holds the per-model distributed lock itself, to show a pass does nothing while another
 * holds it.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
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
        // The retry reaches the execution service through this dispatch name, so registering the
        // instance lets the test read back every request it was sent via getRequests.
        DispatchServiceHelper.register("RuleExecutionService", ruleService);
        // The execute log's scope (gzip + base64) wins over the plain column.
        RuleInstanceDetailBigText bigText = new RuleInstanceDetailBigText();
        // The detail row's datascope column is only "{}", so the dataset id asserted at the end
        // can only come from this scope, which is carried gzip- and base64-encoded in executelog.
        bigText.setExescope(JSON.toJSONString(Example.scope(Example.cellMembers("E1,gone", "Revenue"))));
        SaveServiceHelper.save(new DynamicObject[]{
                Example.row("eb_rule_instance_log", "id", 9101L, "model", Example.MODEL_ID, "executestatus", "FAIL", "createtime", new Date(),
                        "traceid", "trace-1", "retrynumber", 0),
                Example.row("eb_rule_inst_detail_log", "id", 9102L, "logid", 9101L, "pushstatus", "FAIL", "datascope", "{}",
                        "executelog", gzipBase64(JSON.toJSONString(bigText)))});

        RuleRetryService.getInstance().retryErrorCalc(Example.MODEL_ID, ModelCacheContext.getOrCreate(Example.MODEL_ID));
        DynamicObject stored = null;
        // Polls up to 100 times at 50 ms, about 5 s, and stops as soon as the row exists with a
        // non-zero retrynumber.
        for (int i = 0; i < 100 && (stored == null || stored.getInt("retrynumber") == 0); i++) {
            Thread.sleep(50);
            stored = QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber,retrystatus", new QFilter("id", "=", 9101L).toArray());
        }
        assertEquals(1, stored.getInt("retrynumber"));
        assertEquals("SUCCESS", stored.getString("retrystatus"));
        // The request sent on retry carries the failed log's own traceid as its retry source.
        assertEquals("trace-1", ruleService.getRequests().get(0).getRetrySrcTraceid());
        assertEquals(Long.valueOf(Example.DATASET_ID), ruleService.getRequests().get(0).getDatasetId());
    }

    /** 9201 stale EXECUTING, 9202 fresh EXECUTING, 9203 a retry's own log; only 9201 is sent, and only once the lock is free. */
    @Test
    void onlyFailedAndStaleRunsAreRetriedOnePassAtATime() throws Exception {
        Example.storeModel();
        RuleExecutionService ruleService = new RuleExecutionService();
        DispatchServiceHelper.register("RuleExecutionService", ruleService);
        // All three logs share this one-member-per-dimension scope, so only their status, age and
        // retry source differ.
        String scope = "{Entity:['E1'],Account:['Revenue'],BudgetPeriod:['FY2024.Q1'],Version:['V1'],Currency:['CNY'],"
                + "DataType:['Budget'],AuditTrail:['EntityInput'],ChangeType:['CurrentPeriod'],Metric:['Money']}";
        // Each tuple is log id, executestatus, hours before now for createtime, and
        // retrysrctraceid; 9201 is three hours old, and its detail row id is 9201 + 50 = 9251.
        for (Object[] log : new Object[][]{{9201L, "EXECUTING", 3, null}, {9202L, "EXECUTING", 0, null}, {9203L, "FAIL", 0, "trace-0"}}) {
            SaveServiceHelper.save(new DynamicObject[]{Example.row("eb_rule_instance_log", "id", log[0], "model", Example.MODEL_ID, "executestatus", log[1],
                    "createtime", new Date(System.currentTimeMillis() - (Integer) log[2] * 3600_000L), "retrysrctraceid", log[3], "traceid", "t" + log[0],
                    "retrynumber", 0), Example.row("eb_rule_inst_detail_log", "id", (Long) log[0] + 50, "logid", log[0], "pushstatus", "FAIL", "datascope", scope)});
        }
        // Same lock name the retry pass uses for this model; tryLock is retried for up to 100 × 20
        // ms until the test owns it.
        DLock held = DLock.create("eb_rule_retryErrorCalc_" + Example.MODEL_ID, "test");
        for (int i = 0; i < 100 && !held.tryLock(); i++) {
            Thread.sleep(20);
        }
        RuleRetryService.getInstance().retryErrorCalc(Example.MODEL_ID, ModelCacheContext.getOrCreate(Example.MODEL_ID));
        // A fixed 300 ms gives a pass blocked by the held lock time to act; 9201 must still show
        // no retry.
        Thread.sleep(300);
        assertEquals(0, retries(9201L));
        held.unlock();
        RuleRetryService.getInstance().retryErrorCalc(Example.MODEL_ID, ModelCacheContext.getOrCreate(Example.MODEL_ID));
        // Waits until 9201 is retried and the test can take the lock again, so the pass has
        // finished and released it before the counts are read.
        for (int i = 0; i < 100 && (retries(9201L) == 0 || !held.tryLock()); i++) {
            Thread.sleep(50);
        }
        held.unlock();
        assertEquals("1 0 0", retries(9201L) + " " + retries(9202L) + " " + retries(9203L));
        // Exactly one request was sent, for t9201: the fresh EXECUTING run and the log carrying a
        // retry source are both skipped.
        assertEquals("t9201", ruleService.getRequests().stream().map(r -> r.getRetrySrcTraceid()).collect(Collectors.joining(",")));
    }

    private static int retries(long logId) {
        return QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber", new QFilter("id", "=", logId).toArray()).getInt("retrynumber");
    }

    /**
     * The try-with-resources closes the gzip stream before the bytes are read, which writes the
     * trailer; encoding inside the block would give a truncated stream.
     */
    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
