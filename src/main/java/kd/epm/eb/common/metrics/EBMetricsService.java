/*
 * Process-wide singleton that records each business metric as one info log line of app, type, tags
 * and value; nothing is aggregated or kept.
 */
package kd.epm.eb.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business metrics of the application; each measurement is written to the log.
 */
public class EBMetricsService {

    private static final Log log = LogFactory.getLog(EBMetricsService.class);
    private static final EBMetricsService INSTANCE = new EBMetricsService();

    public static EBMetricsService getInstance() {
        return INSTANCE;
    }

    public void bizMetrics(String appNum, BizMetricsTypeEnum type, Map<String, String> tags, long value) {
        // The tags print through the map's toString.
        log.info("biz-metrics app:{} type:{} tags:{} value:{}", appNum, type, tags, value);
    }
}
