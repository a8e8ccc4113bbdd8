package kd.bos.permission.log.model;

/**
 * An old-style data rule of a role: the app and entity it applies to.
 */
public class LogOldDataRule {

    private final String appId;
    private final String entityId;

    public LogOldDataRule(String appId, String entityId) {
        this.appId = appId;
        this.entityId = entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }
}
