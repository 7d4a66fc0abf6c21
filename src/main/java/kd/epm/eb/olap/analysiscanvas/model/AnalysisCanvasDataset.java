/*
 * Immutable value object for a canvas box's dataset entry, built from a query row by of.
 */
package kd.epm.eb.olap.analysiscanvas.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One dataset of an analysis canvas box: the analysis cube that holds its copy and its order in the box.
 */
public class AnalysisCanvasDataset {

    private final Long modelId;
    private final Long analysisCubeId;
    private final Integer seq;

    public AnalysisCanvasDataset(Long modelId, Long analysisCubeId, Integer seq) {
        this.modelId = modelId;
        this.analysisCubeId = analysisCubeId;
        this.seq = seq;
    }

    public static AnalysisCanvasDataset of(DynamicObject row) {
        // The row must carry the model, analysiscube and seq fields, which are the fields
        // AnalysisCubeService.getAnalysisDataset selects.
        return new AnalysisCanvasDataset(row.getLong("model"), row.getLong("analysiscube"), row.getInt("seq"));
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Integer getSeq() {
        return seq;
    }
}
