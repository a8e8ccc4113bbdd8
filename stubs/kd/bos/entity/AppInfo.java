// Stand-in for the platform's application metadata.
package kd.bos.entity;

public class AppInfo {

    private final String cloudId;

    AppInfo(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
