/*
 * Returns the app information that AppMetadataCache holds for an app id.
 */
package kd.bos.permission.cache.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class AppHelper {

    public static AppInfo getMetaAppInfo(String appId) {
        return AppMetadataCache.getAppInfo(appId);
    }
}
