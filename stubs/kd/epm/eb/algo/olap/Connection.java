// Stand-in for the MDX engine's connection to one in-memory cube (kd.epm.eb.algo.olap.Connection).
package kd.epm.eb.algo.olap;

import kd.epm.eb.algo.olap.impl.Cube;

/**
 * Load it with dimensions (addDimension, then Dimension.addMember and Member.setProperty), then
 * with cells (addCell); register functions, scopes and scoped expressions through
 * getMetadataAPI(); then run queries with executeQuery.
 */
public class Connection {

    private final Cube cube;

    /** cubeName is the name the FROM clause of a query must give (null: any). */
    public Connection(String cubeName) {
        this.cube = new Cube(cubeName);
    }

    /**
     * name is the dimension's short number (the name used in MDX); caption its dimension number
     * (what Member.getDimension().getCaption() gives back in result cells).
     */
    public Dimension addDimension(String name, String caption) {
        return cube.addDimension(name, caption);
    }

    public Dimension getDimension(String name) {
        return cube.getDimension(name);
    }

    /** A loaded cell: its value, then one member name per dimension in the order they were added. */
    public void addCell(Object value, String... memberNames) throws OlapException {
        cube.addCell(value, memberNames);
    }

    /** Queries here run without a time limit. */
    public void setOutTime(long outTime) {
    }

    public MetadataAPI getMetadataAPI() {
        return new MetadataAPI(cube);
    }

    public MdxResult executeQuery(String mdx) throws OlapException {
        return cube.execute(mdx);
    }

    public void close() throws OlapException {
    }
}
