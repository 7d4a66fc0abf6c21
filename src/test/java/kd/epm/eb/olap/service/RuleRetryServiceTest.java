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
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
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

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
