/*
 * Single source of the user id; getUserId returns the constant 0.
 */
package kd.epm.eb.common.utils;

public class UserUtils {

    /**
     * The signed-in user. This module runs without a user session, so it is 0 (no user).
     */
    public static Long getUserId() {
        return 0L;
    }
}
