/*
 * MemberExcelVO carries one spreadsheet row of dimension-member data on top of MemberVO. It adds
 * the row number, an error message, owner and executor names and numbers, and where the member
 * sits in a view: view id, parent, old parent, long number, sequence and level. Two separate
 * groups of flags classify the row as new or changed. One group compares it with an existing
 * member through checkAddNewOrUpdate; the other compares it with a view member through
 * checkAddNewOrUpdateByView. transAggoprt turns free aggregation text into an AggOprtEnum sign,
 * using the sign sets supplied by SaveMemberContext. Maps of extension field names and values can
 * also be attached.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class MemberExcelVO extends MemberVO {
    //行号
    private int rowIndex;

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }


    //错误信息
    private String errMsg = null;

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    //负责人
    private String ownerName = null;

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    private String ownerNumber = null;

    public void setOwnerNumber(String ownerNumber) {
        this.ownerNumber = ownerNumber;
    }

    public String getOwnerNumber() {
        return this.ownerNumber;
    }


    //执行人
    private String executorName = null;

    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }

    public String getExecutorName() {
        return this.executorName;
    }

    private String executorNumber = null;

    public void setExecutorNumber(String executorNumber) {
        this.executorNumber = executorNumber;
    }

    public String getExecutorNumber() {
        return this.executorNumber;
    }


    private int seq = 0;


    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return this.seq;
    }


    //成员id
    private Long viewMemberId = null;

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    public Long getViewMemberId() {
        return this.viewMemberId;
    }

    private Long viewParentId = null;

    public void setViewParentId(Long viewParentId) {
        this.viewParentId = viewParentId;
    }

    public Long getViewParentId() {
        return this.viewParentId;
    }

    /**
     * The old parent id and the old level (below) are stored next to viewParentId and viewLevel,
     * so the earlier and current placement can both be read. Nothing in this class compares them.
     */
    private Long oldViewParentId = null;

    public void setOldViewParentId(Long oldViewParentId) {
        this.oldViewParentId = oldViewParentId;
    }

    public Long getOldViewParentId() {
        return this.oldViewParentId;
    }

    private int oldViewLevel = 0;
    private Long viewId;

    public void setOldViewLevel(int oldViewLevel) {
        this.oldViewLevel = oldViewLevel;
    }

    public int getOldViewLevel() {
        return this.oldViewLevel;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    private String viewLongNumber = null;

    public void setViewLongNumber(String viewLongNumber) {
        this.viewLongNumber = viewLongNumber;
    }

    public String getViewLongNumber() {
        return this.viewLongNumber;
    }

    private int viewSeq = 0;

    public void setViewSeq(int viewSeq) {
        this.viewSeq = viewSeq;
    }

    public int getViewSeq() {
        return this.viewSeq;
    }

    private int viewLevel = 0;

    public void setViewLevel(int viewLevel) {
        this.viewLevel = viewLevel;
    }

    public int getViewLevel() {
        return this.viewLevel;
    }


    //表中数据分为 新增 修改 不变 移动
    private boolean addNew = false;//新增的

    /**
     * addNew has no setter. Only checkAddNewOrUpdate sets it, and only ever to true.
     */
    public boolean isAddNew() {
        return this.addNew;
    }

    private boolean update = false;//修改的

    public boolean isUpdate() {
        return this.update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    private boolean updateParent = false;//父关系变化的

    public void setUpdateParent(boolean updateParent) {
        this.updateParent = updateParent;
    }

    public boolean isUpdateParent() {
        return updateParent;
    }

    /**
     * 用户成员视图对应的成员比对
     */
    public void checkAddNewOrUpdate(MemberVoUtils voUtils, DimensionViewMember current) {
        // A null current means no existing member matched this row, so it is marked new and update
        // keeps its previous value. Otherwise update is replaced by the result of
        // voUtils.checkUpdate. addNew is never reset here, so a second call with a non-null member
        // leaves an earlier true in place.
        if (current == null) {
            addNew = true;
        } else {
            update = voUtils.checkUpdate(this, current);
        }
    }


    /**
     * 编辑视图，视图成员对应的成员比较,是否是新增的问题
     */
    private boolean addNewView = false;

    /**
     * These view flags are kept apart from addNew and update, so a row can be new to the view
     * while still matching an existing member.
     */
    public boolean isAddNewView() {
        return this.addNewView;
    }

    private boolean updateView = false;

    public boolean isUpdateView() {
        return this.updateView;
    }

    private boolean updateParentView = false;//父关系变化的

    public void setUpdateParentView(boolean updateParentView) {
        this.updateParentView = updateParentView;
    }

    public boolean isUpdateParentView() {
        return updateParentView;
    }


    public void checkAddNewOrUpdateByView(MemberVoUtils voUtils, DimensionViewMember current) {
        // This works like checkAddNewOrUpdate but fills only the view flags and calls
        // checkViewUpdate. As there, addNewView is only ever set to true.
        if (current == null) {
            addNewView = true;
        } else {
            updateView = voUtils.checkViewUpdate(this, current);
        }
    }

    public void transAggoprt(String aggoprt, SaveMemberContext context) {
        // The ADD set is tested first, and null or empty text also lands in the else branch, so
        // either case yields ADD. Only text outside the ADD set reaches the subtract and skip
        // tests. Example: text found only in the skip set gives AggOprtEnum.SKIP's sign. Text
        // found in no set leaves aggoprt unchanged. Text found in both the ADD and subtract sets
        // yields ADD.
        if (!StringUtils.isEmpty(aggoprt) && !context.getVoAssistUtils().getADDSign().contains(aggoprt)) {
            if (context.getVoAssistUtils().getSubSign().contains(aggoprt)) {
                this.setAggoprt(AggOprtEnum.SUBSTRACT.getSign());
            } else if (context.getVoAssistUtils().getSkipSign().contains(aggoprt)) {
                this.setAggoprt(AggOprtEnum.SKIP.getSign());
            }
        } else {
            this.setAggoprt(AggOprtEnum.ADD.getSign());
        }

    }

    //引用的视图id
    private Long refViewId = null;

    public void setRefViewId(Long refViewId) {
        this.refViewId = refViewId;
    }

    public Long getRefViewId() {
        return refViewId;
    }

    private ViewMemberSourceEnum memberSource = null;

    public void setMemberSource(ViewMemberSourceEnum memberSource) {
        this.memberSource = memberSource;
    }

    public ViewMemberSourceEnum getMemberSource() {
        return memberSource;
    }

    public String getMemberSourceIndex() {
        // With no source set, the index of ViewMemberSourceEnum.ADD is returned, so callers always
        // receive an index.
        if (this.getMemberSource() == null) {
            return ViewMemberSourceEnum.ADD.getIndex();
        } else {
            return this.getMemberSource().getIndex();
        }
    }

    /**
     * This defaults to true. Callers turn it off with setCheckParent(false).
     */
    private boolean checkParent = true;

    public void setCheckParent(boolean checkParent) {
        this.checkParent = checkParent;
    }

    public boolean isCheckParent() {
        return this.checkParent;
    }

    /**
     * 抵销分录
     */
    private String isoffsetEntry = null;

    public String getIsoffsetEntry() {
        return isoffsetEntry;
    }

    public void setIsoffsetEntry(String isoffsetEntry) {
        this.isoffsetEntry = isoffsetEntry;
    }


    /**
     * 用户自定义成员树成员对应的成员视图
     */
    private Set<Long> refViewIds = null;

    public void setRefViewIds(Set<Long> refViewIds) {
        this.refViewIds = refViewIds;
    }

    public Set<Long> getRefViewIds() {
        return this.refViewIds;
    }

    /**
     * 扩展字段支持。
     * <ul>
     * <li>extFieldMap：扩展字段映射关系，key-字段名，value-字段别名。</li>
     * <li>extFieldValueMap：扩展字段值，外部可以通过setter方法注入值。</li>
     * </ul>
     */
    private Map<String, String> extFieldMap;
    private Map<String, Object> extFieldValueMap;

    public Map<String, String> getExtFieldMap() {
        return extFieldMap;
    }

    public void setExtFieldMap(Map<String, String> extFieldMap) {
        this.extFieldMap = extFieldMap;
    }

    public Map<String, Object> getExtFieldValueMap() {
        return extFieldValueMap;
    }

    /**
     * This returns this, typed as MemberVO, so calls can be chained. The map reference is stored
     * as given.
     */
    public MemberVO setExtFieldValueMap(Map<String, Object> extFieldValueMap) {
        this.extFieldValueMap = extFieldValueMap;
        return this;
    }

}
