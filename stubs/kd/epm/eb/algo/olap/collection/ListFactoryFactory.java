// Stand-in for the MDX engine's list factory access point (kd.epm.eb.algo.olap.collection.ListFactoryFactory).
package kd.epm.eb.algo.olap.collection;

public class ListFactoryFactory {

    private static final ListFactory FACTORY = new ListFactory();

    public static ListFactory getListFactory() {
        return FACTORY;
    }
}
