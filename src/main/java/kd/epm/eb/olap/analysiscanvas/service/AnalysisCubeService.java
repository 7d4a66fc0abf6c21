/*
 * Finds which analysis cube holds a canvas box's copy of a dataset, and has that cube's sandbox
 * created on the dataset. checkCubeSandbox reads the canvas and box ids from the analysis context,
 * finds the entry through getAnalysisDataset, and then calls OlapManager.createSandbox.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;

/**
 * The datasets of analysis canvases (eb_analysiscanvasdataset: canvas, box, dataset, analysiscube, seq).
 */
public class AnalysisCubeService {

    /**
     * Eager singleton without state; every call queries again.
     */
    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }

    /**
     * The entry of the dataset in the canvas box, or null when the box does not hold the dataset.
     */
    public AnalysisCanvasDataset getAnalysisDataset(Long canvasId, Long boxId, long datasetId) {
        // All three keys filter together, so a dataset that is used only in another box of the
        // same canvas is not found here.
        DynamicObject row = QueryServiceHelper.queryOne("eb_analysiscanvasdataset", "model,analysiscube,seq",
                new QFilter("canvas", "=", canvasId).and("box", "=", boxId).and("dataset", "=", datasetId).toArray());
        return row == null ? null : AnalysisCanvasDataset.of(row);
    }

    /**
     * Makes sure the dataset's cube has the sandbox of the analysis cube named by the thread's
     * analysis context. Without a context, or when the canvas box does not hold the dataset,
     * nothing happens.
     */
    public void checkCubeSandbox(Long datasetId) {
        AnalysisContext context = OlapContext.getAnalysisContext();
        if (context == null) {
            return;
        }
        AnalysisCanvasDataset dataset = getAnalysisDataset(context.getAnalysisCanvasId(), context.getAnalysisBoxId(), datasetId);
        if (dataset != null) {
            // The sandbox name is derived from the analysis cube id, e.g. cube 1001 gives
            // "analysis_1001", so datasets in the same analysis cube share a name; the model id
            // comes from the same row.
            OlapManager.getInstance().createSandbox(dataset.getModelId(), datasetId, "analysis_" + dataset.getAnalysisCubeId());
        }
    }
}
