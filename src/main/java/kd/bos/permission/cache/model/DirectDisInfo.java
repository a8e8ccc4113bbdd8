package kd.bos.permission.cache.model;

/**
 * One permission item to disable: its business app, entity type and permission item.
 */
public class DirectDisInfo {

    private final String bizAppId;
    private final String entityTypeId;
    private final String permItemId;

    public DirectDisInfo(String bizAppId, String entityTypeId, String permItemId) {
        this.bizAppId = bizAppId;
        this.entityTypeId = entityTypeId;
        this.permItemId = permItemId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
