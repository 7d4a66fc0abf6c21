// Stand-in for the MDX engine's list of members (kd.epm.eb.algo.olap.collection.IMemberList).
package kd.epm.eb.algo.olap.collection;

import java.util.Collections;

public interface IMemberList extends IList {

    IMemberList EMPTY = new ArrayIList(Collections.emptyList());
}
