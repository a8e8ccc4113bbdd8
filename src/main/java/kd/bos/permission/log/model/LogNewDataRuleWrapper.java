package kd.bos.permission.log.model;

import java.util.Set;

/**
 * A role's new-style data rules, as appId|entityId strings.
 */
public class LogNewDataRuleWrapper {

    private final Set<String> newDRAppEntitySet;

    public LogNewDataRuleWrapper(Set<String> newDRAppEntitySet) {
        this.newDRAppEntitySet = newDRAppEntitySet;
    }

    public Set<String> getNewDRAppEntitySet() {
        return newDRAppEntitySet;
    }
}
