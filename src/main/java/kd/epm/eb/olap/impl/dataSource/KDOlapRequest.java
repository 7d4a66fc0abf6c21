/*
 * Implements IKDOlapRequest by holding a cube id, an IOlapData, an IOlapQuery and a KDProperties
 * bag. The cube id, data and query stay null until their setters run.
 */
package kd.epm.eb.olap.impl.dataSource;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.impl.base.KDProperties;

public class KDOlapRequest implements IKDOlapRequest {

    private Long cubeId;
    private IOlapData olapData;
    private IOlapQuery olapQuery;
    /**
     * Created once and final, so getProperties always returns this same instance, and callers fill
     * it in place because they cannot replace it.
     */
    private final KDProperties properties = new KDProperties();

    @Override
    public Long getCubeId() {
        return cubeId;
    }

    @Override
    public void setCubeId(Long cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public IOlapData getOlapData() {
        return olapData;
    }

    @Override
    public void setOlapData(IOlapData olapData) {
        this.olapData = olapData;
    }

    @Override
    public IOlapQuery getOlapQuery() {
        return olapQuery;
    }

    @Override
    public void setOlapQuery(IOlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }

    @Override
    public KDProperties getProperties() {
        return properties;
    }
}
