package kd.epm.eb.common.thread;

import kd.bos.threads.ThreadPool;

public class EpmThreadPools {

    /** Paged cube reads; DATA_QUERY_THREAD_SIZE allows up to 8 pages at a time. */
    public static final ThreadPool QUERY_DATA_POOL = new ThreadPool("epm-eb-query-data", 8);

    /** Background rule runs such as retries. */
    public static final ThreadPool RULE_CALL_EXECUTION_POOL = new ThreadPool("epm-eb-rule-call-execution", 4);
}
