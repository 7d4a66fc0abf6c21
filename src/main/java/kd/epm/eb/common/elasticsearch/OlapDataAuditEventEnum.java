/*
 * Save-causing events for the data audit; BizRule is the only constant.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * The event that causes a data save, recorded by the data audit.
 */
public enum OlapDataAuditEventEnum {
    BizRule
}
