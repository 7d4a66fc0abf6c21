// Stand-in for the rule module's RuleExecutionService, reached through DispatchServiceHelper under
// "RuleExecutionService": it keeps each rule-chain request it receives instead of running the chain.
package kd.epm.eb.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.service.request.Options;

public class RuleExecutionService {

    private final List<RuleExecutionRequest> requests = new CopyOnWriteArrayList<>();

    public void executeRuleChain(RuleExecutionRequest request, Options options) {
        requests.add(request);
    }

    /** The requests received so far, in order. */
    public List<RuleExecutionRequest> getRequests() {
        return requests;
    }
}
