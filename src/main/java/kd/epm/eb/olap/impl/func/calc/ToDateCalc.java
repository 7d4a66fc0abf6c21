/*
 * Reads a number as epoch milliseconds and returns the string that ConvertUtils.convertToOADate
 * produces for the start of that day in the JVM's default time zone. Results are cached in
 * oaDateMap by millisecond value, so a repeated timestamp skips the date conversion. The array
 * constructor leaves bigDecimalCalc null, so it must be assigned through setBigDecimalCalc before
 * evaluateString runs.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.utils.ConvertUtils;

public class ToDateCalc extends AbstractStringCalc {

    private BigDecimalCalc bigDecimalCalc;

    public ToDateCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    public ToDateCalc(Exp exp, BigDecimalCalc bigDecimalCalc) {
        super(exp, new Calc[]{bigDecimalCalc});
        this.bigDecimalCalc = bigDecimalCalc;
    }

    public BigDecimalCalc getBigDecimalCalc() {
        return bigDecimalCalc;
    }

    public void setBigDecimalCalc(BigDecimalCalc bigDecimalCalc) {
        this.bigDecimalCalc = bigDecimalCalc;
    }

    public Map<Long, String> getOaDateMap() {
        return oaDateMap;
    }

    public void setOaDateMap(Map<Long, String> oaDateMap) {
        this.oaDateMap = oaDateMap;
    }

    /**
     * Keys are raw millisecond values, so two instants on the same day get separate entries
     * holding the same string.
     */
    private Map<Long,String> oaDateMap = new HashMap<>(16);

    @Override
    public String evaluateString(Evaluator evaluator) throws OlapException {
        BigDecimal bigDecimal = bigDecimalCalc.evaluateBigDecimal(evaluator);
        if (bigDecimal==null){
            return null;
        }
        // longValue drops any fraction, so 1.7 becomes 1 ms. It keeps only the low 64 bits of
        // values outside the long range.
        long timestamp = bigDecimal.longValue();
        String oaDate = oaDateMap.get(timestamp);
        String resultOaDate;
        if (oaDate==null){
            Instant instant = Instant.ofEpochMilli(timestamp);
            // Going to a LocalDate and back to the start of the day removes the time of day, so
            // every millisecond within one local day converts to the same result.
            LocalDate ld = instant.atZone(ZoneId.systemDefault()).toLocalDate();
            if (ld == null){
                return null;
            }
            // The same default zone is used in both directions, so the Date is local midnight of
            // that day.
            Date date = Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
            resultOaDate = ConvertUtils.convertToOADate(date);
            oaDateMap.put(timestamp,resultOaDate);
        }else{
            resultOaDate = oaDate;
        }
        return resultOaDate;
    }
}
