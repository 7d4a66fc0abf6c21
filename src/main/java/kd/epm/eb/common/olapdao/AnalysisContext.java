/*
 * Immutable identifiers of an analysis slice, set once in the constructor. BgmdShrekDao uses the
 * cube id to pick a sandbox named "analysis_" plus that id, e.g. analysis_7.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * Slice configuration of an analysis canvas: the analysis cube, canvas, box and dataset seq.
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final Integer seq;

    /**
     * Any argument may be null; nothing is checked.
     */
    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, Integer seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }
}
