/*
 * Saves a request's budget cells through OlapManager and returns the cells that the save reports
 * back. doService runs in a fixed order: return on no data, log, get the model cache, filter by
 * write permission, then save, timing the last two steps in a Stats record. The OlapWriteOption
 * field is shared state: setOlapWriteOption may replace it, filterPermWrite reads its permission
 * flag, and saveData sets its flags before the save.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

public class SaveBizTemplate {

    private static final Log log = LogFactory.getLog(SaveBizTemplate.class);
    /**
     * Starts as a default option; saveData sets flags on this same object, so they stay set for
     * later calls on the instance.
     */
    private OlapWriteOption olapWriteOption = new OlapWriteOption();
    private Stats stats = new Stats("SaveBizTemplate");


    public static SaveBizTemplate  newInstance(){
        return new SaveBizTemplate();
    }

    private SaveBizTemplate(){}


    public final List<BGCell> doService(SaveRequest request){
        // A null or empty cell list returns an empty list before any logging, cache lookup or
        // save.
        if (CollectionUtils.isEmpty(request.getDatas())) {
            return Collections.emptyList();
        }
        log.info(StrUtils.format("SaveBizTemplate,request: {}",new Object[]{request.toString()}));
        // Only the first cell is logged as a sample; the check above ensures it exists.
        stats.appendMessage(StrUtils.format("save data sampling: {}",new Object[]{request.getDatas().get(0)}));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        Stats.StatItem filterPermWrite = stats.createStatItem("filterPermWrite");
        filterPermWrite(request,modelCache);
        filterPermWrite.close();

        Stats.StatItem saveData = stats.createStatItem("saveData");
        List<BGCell> bgCells = saveData(request,modelCache);
        saveData.close();

        // An empty result is logged as the text null rather than calling get(0).
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}",new Object[]{bgCells.size(),bgCells.isEmpty()?"null":bgCells.get(0).toString()}));
        log.info(stats.toString("budget-olap-log:"));
        return bgCells;
    }


    public void filterPermWrite(SaveRequest request,IModelCacheHelper modelCache){
        // Filtering runs only when the current write option enables permission checks, and it runs
        // before saveData, so the save sees the request after filtering.
        if(olapWriteOption.isValidPerm()){
            AlgoCalcUtils.filterPermWrite(request,modelCache);
        }
    }

    /**
     * 保存数据
     */
    public List<BGCell> saveData(SaveRequest request,IModelCacheHelper modelCache){
        if(request.getDatas().isEmpty()){
            return Collections.emptyList();
        }
        // For a non-incremental write, zeros are ignored unless options exist and ask to save
        // them: null options give saveZero false, so ignoreZeroValue becomes true.
        if(!olapWriteOption.isIncrement()){
            boolean saveZero = request.getOptions() != null && request.getOptions().isSaveZero();
            olapWriteOption.setIgnoreZeroValue(!saveZero);
        }
        olapWriteOption.setReturnChangeData(true);
        return OlapManager.getInstance().saveList(request,olapWriteOption);
    }


    public void setOlapWriteOption(OlapWriteOption olapWriteOption){
        // A null argument is ignored and the current option is kept.
        if(olapWriteOption!=null){
            this.olapWriteOption = olapWriteOption;
        }
    }



}
