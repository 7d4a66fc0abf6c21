/*
 * Roll-up operators with one-character signs; the cube reader compares a member's aggregation type
 * against SUBSTRACT's "-" to flip the sign.
 */
package kd.epm.eb.common.enums;

/** How a member rolls up into its parent. */
public enum AggOprtEnum {
    ADD("+"), SUBSTRACT("-"), SKIP("~");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
