/*
 * Returns the localized save label, resource key ConstantsHelper_0, from the bos-permission-cache
 * resources.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_0", "bos-permission-cache");
    }
}
