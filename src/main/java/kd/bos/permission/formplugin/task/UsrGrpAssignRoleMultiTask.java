/*
 * Runs as a background task that saves a user group's role and dimension grants edited on a form
 * page, reading the pending edits from that page's cache and writing them to t_perm_usrgrprole.
 * execute reports progress while dealMainBusi turns the cached edits into SQL and parameter lists,
 * then hands the database work to a static one-thread pool, so saves from every instance of this
 * task in the process run one after another. The pooled job runs save2DB in one transaction:
 * deletions of rows never loaded on the page go first, then inserts, updates and deletes of shown
 * rows, then batch-added role and dimension pairs not yet stored. busiAfterSave then clears caches
 * and reports success. Meanwhile the task thread polls the future every 500 ms to advance the
 * progress bar, and failures are logged and sent back to the page as an error notice through
 * custom feedback data.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户组通用角色多选保存异步任务
 */
public class UsrGrpAssignRoleMultiTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UsrGrpAssignRoleMultiTask.class);
    // 单线程池，保存操作串行执行
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UsrGrpAssignRoleMultiTask", 1);
    /**
     * Project key passed as the third argument of each ResManager.loadKDString call in this class.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";

    /**
     * Model field key of the user-group reference; dealMainBusi and save2DB both read the group
     * from it, and dealMainBusi returns with an error notice when it is null.
     */
    private static final String USRGRP = "usrgrp";
    // 页面缓存标识
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    /**
     * Page cache key for a JSON map whose values are JSON lists of DimUserEdit records for rows
     * shown and edited on the page.
     */
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    /**
     * Page cache key for a JSON map from a role key like role$r1$r2, or a dimension key like
     * dimType$id1$id2, to the entries chosen for the other side; read by the log scan in
     * dealMainBusi and by saveBatchAddData.
     */
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    /**
     * Fixed end time given to every row inserted by handleInsertParamListAndSave, parsed with the
     * pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * 任务执行入口方法
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {

        // Progress 0 is sent before any parsing so the page shows that the task has started.
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UsrGrpAssignRoleMultiTask_0", systemTypeFormplugin);
        feedbackProgress(0, desc, null);
        try {
            // Any exception from the main work, including the KDBizException that dealMainBusi
            // wraps its own failures in, is caught below and turned into an error notice instead
            // of failing the task.
            dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UsrGrpAssignRoleMultiTask_1", systemTypeFormplugin);
            // Stops at 98, the same target that cycle2GetDataSaveProgress polls toward, rather
            // than 100.
            feedbackProgress(98, desc, null);
        } catch (Exception e) {
            log.warn("UsrGrpAssignRoleMultiTask.execute error", e);
            // The exception message fills %1$s in the localized save-failed text; no showTime is
            // passed, so the feedback map carries none.
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UsrGrpAssignRoleMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
        }

    }

    /**
     * 任务主要业务执行方法
     */
    @SuppressWarnings("unchecked")
    private void dealMainBusi(Map<String, Object> params) {
        // Reads the view by pageId, builds both parameter maps from its page cache on this thread,
        // then runs the save on the pool and blocks until it ends, so execute only continues after
        // the database work and the post-save steps are done.
        try {
            String pageId = (String) params.get("pageId");
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject usrGrp = (DynamicObject) dataModel.getValue(USRGRP);
            // Without a selected user group nothing is saved; the error notice is sent and the
            // method returns normally, so execute still reports progress 98 afterwards.
            if (null == usrGrp) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择用户组", "UsrGrpAssignRoleMultiTask_3", systemTypeFormplugin), null);
                return;
            }

            // The group id stays a string here and is turned into a Long at each SQL parameter.
            String usrGrpId = usrGrp.getString("id");


            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "UsrGrpAssignRoleMultiTask_4", systemTypeFormplugin), null);

            //获取界面删除了但没有被加载到界面的授权体参数 【1】
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(usrGrpId, view, pageId);


            //获取界面上删除了并且加载到界面的授权体参数 和  （重新添加的授权体参数或修改了的授权体数据）【2】
            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "UsrGrpAssignRoleMultiTask_5", systemTypeFormplugin), null);


            // Both parameter maps are complete before the pool job starts, so the pooled save only
            // runs SQL and the batch-add step.
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(usrGrpId, view, pageId);

            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "UsrGrpAssignRoleMultiTask_5", systemTypeFormplugin), null);

            // 统一日志
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<String> roleId4log = new HashSet<>(8);
            // 处理例如列表详情多选带入的场景 例如列表多选后带入到普授引入角色或普授引入实体的情况
            if (PermCommonUtil.isEnablePermLog()) {
                // Only scanned when permission logging is enabled; the same cache entry is read
                // again by saveBatchAddData during the save.
                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
                    Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
                        Set<String> keySet = batchAddDataMap.keySet();
                        for (String key : keySet) {
                            // A key such as role$r1$r2 yields roles r1 and r2; segment 0 is the
                            // role prefix and is skipped by starting at index 1.
                            if (key.contains("role$")) {
                                String[] roleSplit = key.split("\\$");
                                if (roleSplit.length == 0) {
                                    continue;
                                }
                                for (int i = 1; i < roleSplit.length; i++) {
                                    String roleId = roleSplit[i];
                                    roleId4log.add(roleId);
                                }
                            } else {
                                // A key such as org$10$20 yields type org and ids 10 and 20; a
                                // non-numeric id segment makes Long.valueOf throw, which the outer
                                // catch rethrows as KDBizException.
                                String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }
                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; i++) {
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }


            // This is the only stop check in the method; the polling loop below does not look at
            // it.
            if (isStop()) {
                stop();
            }

            // Submitted to the shared single-thread pool, so this job waits behind any earlier
            // save from another task instance.
            Future<Object> saveDataFuture = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // 数据库操作部分 包括【1】 和 【2】
                    save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);

                    // Runs only if save2DB returned, so cache clearing and the success notice
                    // never follow a rolled-back save; it receives a new empty diff map.
                    busiAfterSave(usrGrpId, new HashMap<>(8), params);


                    // The value 1 is what cycle2GetDataSaveProgress checks to treat the save as
                    // finished.
                    return 1;
                }
            });


            // Blocks until the job ends, raising progress by one per 500 ms wait from 25 up to at
            // most 97.
            cycle2GetDataSaveProgress(progress, saveDataFuture, 98);


        } catch (Exception e) {
            log.warn("UsrGrpAssignRoleMultiTask.dealMainBusi error", e);
            // Wrapped with error code 0 and the original message; execute catches it and shows
            // that message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }

    }

    /**
     * From the add and del UgRoleDim lists in diffPURMap, gathers the touched role ids and the
     * users of groups in the add list; clears login organisations of the changed group's users,
     * cancels shown forms for the app and entity pairs that those roles' data rules cover, adds
     * license groups, writes a permission log when enabled and the diff has rows, clears all
     * permission caches and sends a success notice.
     */
    @SuppressWarnings("unchecked")
    private void busiAfterSave(String usrGrpId, Map<String, Object> diffPURMap, Map<String, Object> params) throws Exception {
        // The list always holds this one group, so the login-organisation clearing below always
        // runs.
        List<Long> changedUsrGrpIdList = Lists.newArrayList(Long.valueOf(usrGrpId));
        Set<Long> licenseUserIdSet = new HashSet<>(1);
        List<UgRoleDim> delList = new LinkedList<>();
        List<UgRoleDim> addList = new LinkedList<>();
        Set<String> roleIds = new HashSet<>(8);
        // With an empty or null diff map the role and license sets stay empty, so the role-based
        // steps below are skipped.
        if (!CollectionUtils.isEmpty(diffPURMap)) {
            delList = (List<UgRoleDim>) diffPURMap.get("del");
            addList = (List<UgRoleDim>) diffPURMap.get("add");

            if (null != addList && !addList.isEmpty()) {

                for (UgRoleDim ugRoleDim : addList) {
                    roleIds.add(ugRoleDim.getRoleId());

                    Long addUsrGrpId = ugRoleDim.getUsrGrpId();
                    // Users of every group in the add list are collected for license assignment;
                    // entries in the del list add none.
                    licenseUserIdSet.addAll(UserGroupService.getUsersIdByUsrGrpId(addUsrGrpId));
                }
            }
            if (null != delList && !delList.isEmpty()) {
                for (UgRoleDim ugRoleDim : delList) {
                    roleIds.add(ugRoleDim.getRoleId());
                }
            }
        }


        if (!CollectionUtils.isEmpty(changedUsrGrpIdList)) {
            Set<Long> changedUserIdSet = UserGroupService.getUsersIdByUsrGrpIds(changedUsrGrpIdList);
            // 清除用户的登录组织以及有权限的全部组织
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
            List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(roleIds)) {
                // 数据规则有变化的时候的处理逻辑
                String langStr = RequestContext.get().getLang().name();


                // Entries are kept as appId|entityId strings so duplicates across roles collapse
                // before being split again.
                Set<String> appEntityAllSet = new HashSet<>(16);
                // 启用了老版本数据规则
                if (PermCommonUtil.hasEnableOldDataRule()) {
                    // Old-style rules give one app and entity per rule; the new-style branch adds
                    // the wrapper's set directly, which the split below reads in the same
                    // app|entity form.
                    for (String roleId : roleIds) {
                        List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                        for (LogOldDataRule oldDataRule : oldDataRuleList) {
                            appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                        }
                    }
                } else {
                    for (String roleId : roleIds) {
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                }

                if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                    appEntityAllList = appEntityAllSet.stream().map(x -> {
                        // Limit 2 splits only at the first bar, so app1|ent1 becomes the one-entry
                        // map {app1=ent1} and any later bar stays in the entity part.
                        String[] split = x.split("\\|", 2);
                        Map<String, String> map = new HashMap<>(2);
                        map.put(split[0], split[1]);
                        return map;
                    }).collect(Collectors.toList());
                    // Only reached when at least one app and entity pair was found; it covers all
                    // users of the changed group.
                    PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), appEntityAllList, false);

                }

            }
        }
        // Runs even with no roles; licenseUserIdSet holds only users of groups in the add list.
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(licenseUserIdSet), appEntityMap);

        // 记录权限日志
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap) && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
            // The language is put into the diff map itself before serialization, so the logged
            // content includes it.
            diffPURMap.put("langStr", RequestContext.get().getLang().name());
            String opbtn = ConstantsHelper.getSave();
            // The diff map is written as JSON with Jackson and compressed by StrUtil before it is
            // stored as diff_content.
            usrGrpAssignCommRoleMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffPURMap)), params);
        }


        // 清理权限缓存
        PermissionServiceHelper.clearAllCache();
        // The 3000 becomes the showTime entry of the feedback map.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UsrGrpAssignRoleMultiTask_6", systemTypeFormplugin), 3000);
    }

    /**
     * Builds one permission log row from the task params and the compressed diff under the
     * usergroup_assigncommrole business type and adds it through BDLogHelper; any exception, such
     * as a missing oper_id or oper_org_id, is only logged with the group number, so logging never
     * fails the save.
     */
    private void usrGrpAssignCommRoleMulti2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
        String opItemNumber = (String) params.get("usrGrpNumber");
        try {
            String opItemId = (String) params.get("usrGrpId");
            String opItemName = (String) params.get("usrGrpName");
            String appId = (String) params.get("appId");
            String formNum = (String) params.get("formNum");
            // The cloud id comes from the metadata of the app named in params.
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            String pageId = (String) params.get("pageId");
            SessionManager.getCurrent().getViewNoPlugin(pageId);

            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_assigncommrole");
            // Without a registered business type both busi fields become empty strings instead of
            // null.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", UsrGrpAssignRoleMultiTask.class.getName() + ".usrGrpAssignCommRoleMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // Ids arrive in params as any object and are parsed from their string form.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UsrGrpAssignRoleMultiTask.usrGrpAssignCommRoleMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }


    /**
     * 数据保存到数据库操作
     *
     * @param pageId                        界面标识
     */
    @SuppressWarnings("unchecked")
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap, Map<String, Object> loadedAndModifiedDataParamMap, String pageId) {
        // All SQL of the save shares one required transaction; on any exception the handle is
        // marked for rollback and the error is rethrown as KDBizException, and the
        // try-with-resources closes the handle either way.
        try (TXHandle txHandle = TX.required()) {
            try {
                List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
                // Role deletes for entries never loaded on the page use the prepared deleteSql;
                // only when that list is empty does the dimension delete builder run, if
                // getNotLoadedButDelDataParam created one.
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
                } else {
                    if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
                        DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                    }
                }
                // These lists are never null because getLoadedAndModifiedDataParam always puts
                // empty defaults, so isEmpty checks are enough.
                List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
                if (!insertParamList.isEmpty()) {
                    String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
                }

                List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
                if (!updateParamList.isEmpty()) {
                    String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
                }

                // Deletes of shown rows run after inserts and updates; they match on role,
                // dimension id, dimension type and group.
                List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("deleteParamList");
                if (!deleteParamList.isEmpty()) {
                    String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
                }
                // 例如常规角色普授、数据管控引入实体维度、数据管控新建实体维度
                IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                // A null group here throws inside the try and rolls back everything done above.
                IDataModel dataModel = view.getModel();
                DynamicObject usrGrp = (DynamicObject) dataModel.getValue(USRGRP);
                String usrGrpId = usrGrp.getString("id");
                // Batch-added pairs are written last, within the same transaction.
                saveBatchAddData(usrGrpId, view);
            } catch (Exception e) {
                txHandle.markRollback();
                log.warn("UsrGrpAssignRoleMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
            }
        }
    }


    /**
     * Writes the page's batch-added pairs: each cache key with a non-empty value list goes to
     * saveRoleLeft when it contains role$ and to saveRoleRight otherwise; an absent or empty cache
     * entry writes nothing.
     */
    @SuppressWarnings("unchecked")
    private static void saveBatchAddData(String usrGrpId, IFormView view) {

        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        }

        Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
        if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
            // 角色标识或维度数据标识
            String key = entry.getKey();
            // 对应的另一侧数据
            List<String> value = entry.getValue();
            // Keys whose other side is empty produce no pairs and are skipped.
            if (null == value || value.isEmpty()) {
                continue;
            }
            // 处理例如常规角色普授的场景，左边是角色，右边是维度。
            if (key.contains("role$")) {
                saveRoleLeft(usrGrpId, key, value);
            }
            // 处理例如常规角色普授、数据管控 引入实体维度、数据管控 新建实体维度等
            else {
                saveRoleRight(usrGrpId, key, value);
            }

        }


    }

    /**
     * 常规角色普授、数据管控 引入实体维度、数据管控 新建实体维度
     *
     * @param key   维度数据 例如 维度类型$维度id$维度id
     * @param value 角色数据，$ 后第一段为角色id
     */
    private static void saveRoleRight(String usrGrpId, String key, List<String> value) {
        // Pairs every dimension id in the key with each role in value as dimType$dimId$roleId,
        // asks UserGroupService for the ones this group already has and inserts only the rest.
        // Example: key org$1$2 with value [role$r1] gives org$1$r1 and org$2$r1.
        String[] dimSplit = key.split("\\$");
        if (dimSplit.length == 0) {
            return;
        }
        // 用于查询数据库中已存在的授权记录
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);

        Set<String> dimRoleStrSet = new HashSet<>(8);
        String dimType = dimSplit[0];
        // 这里只会有一个
        queryDBDimTypeSet.add(dimType);
        // Starts at 1 because segment 0 is the dimension type.
        for (int i = 1; i < dimSplit.length; i++) {
            // 数据量过大时分批处理
            if (dimRoleStrSet.size() > 1000000) {
                // When more than 1,000,000 pairs are pending before the next id, that batch is
                // checked and inserted, then the pair set and the id and role query sets are
                // cleared while the single type stays.
                Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
                handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }

            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (String v : value) {
                // Only segment 1 of each value is used as the role id, so each value must contain
                // a $.
                String roleId = v.split("\\$")[1];
                queryDBRoleIdSet.add(roleId);
                dimRoleStrSet.add(dimType + "$" + dimId + "$" + roleId);
            }
        }

        // Handles the final batch, which is the only one for inputs under the threshold.
        Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
        // Sets.difference keeps the pairs of dimRoleStrSet that the returned set lacks, so only
        // those are inserted.
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
        handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
    }

    /**
     * 例如常规角色普授
     *
     * @param key   例如 role$角色id$角色id
     * @param value 例如 维度类型$维度id
     */
    private static void saveRoleLeft(String usrGrpId, String key, List<String> value) {
        // Mirror of saveRoleRight with roles in the key and dimensions in the value: key
        // role$r1$r2 with value [org$1] gives org$1$r1 and org$1$r2, in the same
        // dimType$dimId$roleId form.
        String[] roleSplit = key.split("\\$");
        if (roleSplit.length == 0) {
            return;
        }

        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);

        Set<String> dimRoleStrSet = new HashSet<>(8);
        // Index 0 holds the role prefix, so roles start at 1.
        for (int i = 1; i < roleSplit.length; i++) {

            // Same flush at more than 1,000,000 pending pairs as in saveRoleRight.
            if (dimRoleStrSet.size() > 1000000) {
                Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
                handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }

            String roleId = roleSplit[i];
            queryDBRoleIdSet.add(roleId);
            for (String v : value) {
                dimRoleStrSet.add(v + "$" + roleId);
                // Each value must be dimType$dimId with a numeric id; it feeds both the pair
                // string and the type and id query sets.
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }

        // Handles the final or only batch.
        Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
        handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
    }

    /**
     * Inserts one t_perm_usrgrprole row per dimType$dimId$roleId string with a new id, this group
     * and ENDTIMECONST as the end time; include-sub and start time are not set by this statement.
     */
    private static void handleInsertParamListAndSave(String usrGrpId, Sets.SetView<String> dbNotExistsDimUserSet) {
        int size = dbNotExistsDimUserSet.size();
        // Exactly one id per string is generated up front and taken in iteration order.
        long[] ids = DB.genLongIds("t_perm_usrgrprole", size);
        // Parsed once per call and shared by every row.
        Date defaultEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);
        for (String dimUser : dbNotExistsDimUserSet) {
            String[] split = dimUser.split("\\$");
            long dimId = Long.parseLong(split[1]);
            String roleId = split[2];
            // The array order matches the column list of batchAddInsertSql: id, dimension id,
            // group, role, type, end time.
            insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(usrGrpId), roleId, split[0], defaultEndTime});
        }

        // 维度数据区  操作数据库
        if (null != insertParamList && !insertParamList.isEmpty()) {
            String batchAddInsertSql = "insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fdimtype,fendtime) values (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
        }

    }


    /**
     * 获取界面上修改了并且加载到界面的授权体参数 和添加了的授权体数据
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getLoadedAndModifiedDataParam(String usrGrpId, IFormView view, String pageId) {
        // Builds insert, update and delete SQL for rows shown on the page and fills their
        // parameter lists from the cached DimUserEdit records by status; the map always carries
        // all three SQL strings and lists, empty when the cache has no edits, plus the log sets.
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);
        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);

        // 插入
        StringBuilder insertSql = new StringBuilder("insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fincludesub, fdimtype, fstarttime, fendtime) ")
                .append("values (?,?,?,?,?,?,?,?)");


        map.put("insertSql", insertSql.toString());
        // Empty default so save2DB can call isEmpty without a null check.
        map.put("insertParamList", new ArrayList<>(1));
        // 更新的继承使用和有效期参数
        StringBuilder updateSql = new StringBuilder("update t_perm_usrgrprole set fincludesub = ? , fstarttime = ? , fendtime = ? ")
                .append(" where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");

        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<>(1));

        // 删除
        StringBuilder deleteSql = new StringBuilder("delete from t_perm_usrgrprole where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<>(1));

        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
        // 例如此处可能有多个列表区域，故values有多条
        Collection<String> values = loadedAndModifiedDataMap.values();
        // Each value is one JSON list of DimUserEdit, as several list areas can each store one;
        // empty strings are skipped.
        if (!values.isEmpty()) {
            List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
            for (String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }
            int size = dimUserEdits.size();
            // One id per edit is generated though only INSERT edits take one, so ids never run
            // short.
            long[] ids = DB.genLongIds("t_perm_usrgrprole", size);
            int index = 0;
            List<Object[]> insertParamList = new ArrayList<>(size);
            List<Object[]> updateParamList = new ArrayList<>(size);
            List<Object[]> deleteParamList = new ArrayList<>(size);

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                Long dimId = dimUserEdit.getDimId();
                String roleId = dimUserEdit.getRoleId();
                Boolean includeSub = dimUserEdit.getIncludeSub();
                String dimType = dimUserEdit.getDimType();
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();
                // INSERT rows get a fresh id and all eight columns in the insertSql order.
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(usrGrpId), roleId, includeSub, dimType, startTime, endTime});
                } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                    // UPDATE sets include-sub and the period, matched by role, dimension, type and
                    // group in the updateSql order.
                    updateParamList.add(new Object[]{includeSub, startTime, endTime, roleId, dimId, dimType, Long.valueOf(usrGrpId)});
                } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    deleteParamList.add(new Object[]{roleId, dimId, dimType, Long.valueOf(usrGrpId)});
                }
                // Edits with any other or a null status add no SQL but still reach these log sets.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                roleIdForlogSet.add(roleId);
            }

            // The sized lists replace the defaults put earlier.
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }


        return map;
    }


    /**
     * 获取 pageCache 里面的数据，该数据是界面上修改了并且加载到界面的授权体参数 和添加了的授权体数据
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
        // Returns the cached edit map; when the entry is absent or empty it also writes an empty
        // JSON map back to the page cache so later reads find one.
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        }
        // Values stay JSON strings and are parsed by the caller.
        Map<String, String> map = SerializationUtils.fromJsonString(json, Map.class);
        return map;
    }

    /**
     * 获取变动的参数值
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getNotLoadedButDelDataParam(String usrGrpId, IFormView view, String pageId) {
        // 处理没有加载到界面但被删除的授权数据
        // Reads the cached list of deleted left-side entries never loaded on the page and prepares
        // their deletes: role$id entries become one delete of this group's rows with those roles,
        // and dimType$dimId entries become a delete of the matching row ids found by a query run
        // now. deleteSqlBuilder is added only when matching rows exist.

        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);
        Map<String, Object> map = new HashMap<>(8);
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);
        String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // A missing entry or a JSON empty list means nothing was deleted, and the defaults are
        // returned.
        if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]", delDimIds)) {
            return map;
        }
        List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
        // 没有加载到界面上但被删除的授权数据
        List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
        Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
        for (String delLeftIds : delLeftIdsList) {
            String[] split = delLeftIds.split("\\$");
            // Segment 0 is either the word role or a dimension type; segment 1 is the id.
            if ("role".equals(split[0])) {
                roleIdForlogSet.add(split[1]);
            } else {
                String dimType = split[0];
                Long dimId = Long.valueOf(split[1]);
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                // Type and id are joined without a separator to match the CONCAT(fdimtype,fdimid)
                // value the query returns.
                delDimInfoStrSet.add(dimType + dimId);
            }
        }

        if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
            // 先查出要删除的记录id，再按id删除
            SqlBuilder sb = new SqlBuilder();
            sb.append("select CONCAT(fdimtype,fdimid) as res, fid ");
            sb.append("from t_perm_usrgrprole ");
            // The separate IN filters on type and id match every type and id combination, e.g.
            // pairs (org,1) and (dept,2) also fetch (org,2), so rows are filtered again by exact
            // pair below.
            sb.append(" where fusrgrpid = ?", Long.valueOf(usrGrpId));
            if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
                sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
            }
            if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
                sb.appendIn(" and fdimid ", dimIdForlogSet.toArray());
            }
            Set<Long> delUsrGrpRoleIds = DB.query(DBRoute.basedata, sb, rs -> {
                Set<Long> result = new HashSet<>(10);
                while (rs.next()) {
                    String res = rs.getString("res");
                    // Keeps only rows whose joined type and id is one of the deleted pairs.
                    if (delDimInfoStrSet.contains(res)) {
                        result.add(rs.getLong("fid"));
                    }
                }
                return result;
            });
            // Deleting by the collected fids removes exactly the rows that matched.
            if (!delUsrGrpRoleIds.isEmpty()) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_perm_usrgrprole ");
                sqlBuilder.appendIn(" where fid ", delUsrGrpRoleIds.toArray());
                map.put("deleteSqlBuilder", sqlBuilder);
            }
        }
        // Without role entries the map holds only the dimension result.
        if (null == roleIdForlogSet || roleIdForlogSet.isEmpty()) {
            return map;
        }
        StringBuilder roleIdStr = new StringBuilder();
        List<Object> deleteParams = new ArrayList<>(roleIdForlogSet.size() + 1);
        // The group id is the first parameter, followed by one per role, matching the placeholder
        // order.
        deleteParams.add(Long.valueOf(usrGrpId));
        for (String roleId : roleIdForlogSet) {
            roleIdStr.append("?,");
            deleteParams.add(roleId);
        }
        // Drops the trailing comma: roles r1 and r2 give ?,? and the SQL ends with froleid in
        // (?,?).
        roleIdStr.deleteCharAt(roleIdStr.length() - 1);
        map.put("deleteSql", new StringBuilder("delete from t_perm_usrgrprole where fusrgrpid = ? and froleid in (").append(roleIdStr).append(")").toString());
        // All role deletes go in one parameter row of the batch.
        deleteParamList.add(deleteParams.toArray());
        map.put("deleteParamList", deleteParamList);
        return map;
    }

    /**
     * 循环获得异步线程数据保存进度
     */
    private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target) throws ExecutionException {
        // Waits on the save future in 500 ms slices; each timeout or interrupt raises progress
        // through dataSavingProgress, and a result of 1 ends the loop. Because dataSavingProgress
        // stops one below target, the loop leaves only on that result or when get throws, and an
        // ExecutionException from the job propagates to dealMainBusi.
        Object futureResult = null;
        while (progress < target) {
            try {
                futureResult = saveDataFuture.get(500, TimeUnit.MILLISECONDS);
                // The job returns Integer 1 on success, which moves progress straight to target.
                if (1 == (Integer) futureResult) {
                    progress = target;
                }
            } catch (InterruptedException e) {
                // An interrupt is treated like a timeout and polling continues.
                progress = dataSavingProgress(progress, target);
            } catch (TimeoutException e) {
                progress = dataSavingProgress(progress, target);
            }
        }
        // 对最终结果进行处理
        if (null == futureResult || 1 != (Integer) futureResult) {
            // Waits again without a time limit when no success value was seen; an interrupt there
            // sends an error notice.
            try {
                saveDataFuture.get();
            } catch (InterruptedException e) {
                log.warn("UsrGrpAssignRoleMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error.", e);
                wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UsrGrpAssignRoleMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
            }
        }
    }

    /**
     * Adds one to progress while it is below target minus one, then reports it; with target 98 it
     * climbs from 25 to 97 and stays there until the job ends.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "UsrGrpAssignRoleMultiTask_7", systemTypeFormplugin);
        if (progress < target - 1) {
            progress++;
        }
        // Sent on every call, even after the value has stopped rising.
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * 封装反馈信息
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        // Packs success, message type and text, plus showTime when given, into the map sent to the
        // page by feedbackCustomdata.
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        this.feedbackCustomdata(result);
    }
}
