/*
 * Wraps one audit event, fixed at construction, which OlapContext.setSaveDataContext binds to the
 * current thread.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * Audit source of the saves that follow on this thread.
 */
public class SaveDataContext {

    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }
}
