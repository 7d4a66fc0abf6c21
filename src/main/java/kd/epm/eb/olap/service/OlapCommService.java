/*
 * Forwards cell reads to the OlapManager singleton and keeps no state of its own. One shared
 * instance is created when the class loads.
 */
package kd.epm.eb.olap.service;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Cell reads for other modules: plain reads of the cube, and reads with rules applied.
 */
public class OlapCommService {

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    public List<BGCell> queryList(QueryRequest request) {
        return OlapManager.getInstance().queryList(request);
    }

    /**
     * The cells of the request's scope computed with the request's rules; without rules, the
     * stored cells.
     */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        // A null or empty rule list counts as no rules, and the request then goes to queryList
        // like any other QueryRequest.
        if (CollectionUtils.isEmpty(request.getRules())) {
            return OlapManager.getInstance().queryList(request);
        }
        return OlapManager.getInstance().singleCalc(request);
    }
}
