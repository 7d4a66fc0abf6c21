/*
 * Builds backtick-quoted MDX member paths from "!"-separated long numbers; a number with no "!"
 * gives a single quoted segment.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MemberServiceHelper {

    /** The MDX path of a long number: "A!A1" gives `A`.`A1`. */
    public static String getMdx(String longNumber) {
        return Arrays.stream(longNumber.split("!")).map(n -> '`' + n + '`').collect(Collectors.joining("."));
    }
}
