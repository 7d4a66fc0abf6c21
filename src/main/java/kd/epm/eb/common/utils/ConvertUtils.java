package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Value conversions. Dates are kept in cells as OLE-Automation dates: days since 1899-12-30 in
 * local time, the fraction being the time of day.
 */
public class ConvertUtils {

    private static final LocalDateTime OA_BASE = LocalDate.of(1899, 12, 30).atStartOfDay();
    private static final BigDecimal MILLIS_PER_DAY = BigDecimal.valueOf(86400000L);

    /**
     * A number or numeric text as BigDecimal; null, blank or unparsable input gives null.
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return StringUtils.isBlank(value.toString()) ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The OA date of a date, e.g. 2024-01-01 00:00 gives "45292".
     */
    public static String convertToOADate(Date date) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        BigDecimal days = BigDecimal.valueOf(ChronoUnit.MILLIS.between(OA_BASE, time))
                .divide(MILLIS_PER_DAY, 10, RoundingMode.HALF_UP);
        return days.stripTrailingZeros().toPlainString();
    }

    /**
     * The date of an OA date text; null for blank or non-numeric text.
     */
    public static Date from(String oaDate) {
        BigDecimal days = toDecimal(oaDate);
        if (days == null) {
            return null;
        }
        LocalDateTime time = OA_BASE.plus(days.multiply(MILLIS_PER_DAY).longValue(), ChronoUnit.MILLIS);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * yyyy-MM-dd in local time; empty text for null.
     */
    public static String toDateString(Date date) {
        return date == null ? "" : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_LOCAL_DATE);
    }
}
