/*
 * Read-only view of the cells to save, together with their dataset, its dimensions and the
 * modifier id.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;

/**
 * The cells of a save request, with the dataset they belong to and its dimensions.
 */
public interface IOlapData {

    Long getModifierId();

    Long getDatasetId();

    String[] getDimensions();

    List<IKDCell> getCells();
}
