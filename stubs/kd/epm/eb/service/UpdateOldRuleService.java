// Stand-in for the rule module's UpdateOldRuleService, reached through DispatchServiceHelper under
// "UpdateOldRuleService": it keeps each upgrade call it receives instead of rewriting the rules.
package kd.epm.eb.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateOldRuleService {

    private final List<Long> upgradedModels = new CopyOnWriteArrayList<>();

    public void autoUpdateOldRule(Long modelId, Boolean force) {
        upgradedModels.add(modelId);
    }

    /** The model ids of the calls received so far, in order. */
    public List<Long> getUpgradedModels() {
        return upgradedModels;
    }
}
