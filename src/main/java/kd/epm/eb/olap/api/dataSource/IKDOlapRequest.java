/*
 * Carries one cube request: the target cube id, either save data or a query, and extra named
 * properties.
 */
package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * A request to the cube: data to save (IOlapData) or a query (IOlapQuery), with named properties.
 */
public interface IKDOlapRequest {

    Long getCubeId();

    void setCubeId(Long cubeId);

    IOlapData getOlapData();

    void setOlapData(IOlapData olapData);

    IOlapQuery getOlapQuery();

    void setOlapQuery(IOlapQuery olapQuery);

    /**
     * There is no setter, so properties are added to the returned object through setPropertyValue.
     */
    KDProperties getProperties();
}
