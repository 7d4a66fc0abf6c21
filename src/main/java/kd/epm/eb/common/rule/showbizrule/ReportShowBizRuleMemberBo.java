package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * One side of a traced rule: the left cell or one right item, with its members and value.
 */
public class ReportShowBizRuleMemberBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataSetId;
    /** Dimension numbers of the dataset. */
    private String[] dimensionNums;
    /** The right item's key, or the rule's left member key. */
    private String memberKey;
    /** Name of the member of the rule's main dimension. */
    private String name;
    private String accountName;
    private String refFunctionKey;
    /** False when some dimension has not exactly one member. */
    private boolean canTraceBack = true;
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;
    private AggType aggType;
    private RealDataType dataType;
    private boolean left;
    /** The value: the sum of the numeric cell values added, otherwise the first value added. */
    private Object value;

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String[] getDimensionNums() {
        return dimensionNums;
    }

    public void setDimensionNums(String[] dimensionNums) {
        this.dimensionNums = dimensionNums;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public boolean isCanTraceBack() {
        return canTraceBack;
    }

    public void setCanTraceBack(boolean canTraceBack) {
        this.canTraceBack = canTraceBack;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }

    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }

    public AggType getAggType() {
        return aggType;
    }

    public void setAggType(AggType aggType) {
        this.aggType = aggType;
    }

    public RealDataType getDataType() {
        return dataType;
    }

    public void setDataType(RealDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Adds one cell value. Numeric values are summed, so an item that reads several cells shows
     * their total; a non-numeric value is kept only when no value is there yet.
     */
    public void addValue(String cellValue) {
        if (cellValue == null) {
            return;
        }
        BigDecimal number = ConvertUtils.toDecimal(cellValue);
        if (value == null) {
            value = number != null ? number : cellValue;
        } else if (value instanceof BigDecimal && number != null) {
            value = ((BigDecimal) value).add(number);
        }
    }
}
