/*
 * Application types with their lowercase app numbers; BGMD, "bgmd", is the only one.
 */
package kd.epm.eb.common.enums;

public enum ApplicationTypeEnum {
    BGMD("bgmd");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
