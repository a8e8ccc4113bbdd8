/*
 * Runs as a background job behind a direct disable-permission page: it reads the user and
 * dimension rows from the open form, checks the request, and rebuilds that user's
 * disable-permission records. For each dimension row whose id is in the page's set of possibly
 * changed dimensions, a callable on a shared pool turns the permission trees into records to save,
 * or into a rejection message. The results are gathered in grid order, and a second pool job
 * deletes the old records and inserts the new ones in one transaction. Afterwards it clears
 * caches, writes a permission log and reports back to the page through progress and custom-data
 * feedback.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.permission.cache.model.DirectDisInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UserAssignDisFunPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Scheduled task whose entry point is execute; all messages reach the page through
 * feedbackProgress and feedbackCustomdata instead of return values.
 */
public class UserAssignDisFunTask extends AbstractTask{

    private static final Log logger = LogFactory.getLog(UserAssignDisFunTask.class);
    /**
     * Static, so every running instance of the task shares it; both the per-dimension callables
     * and the final save job are submitted here.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignDisFunTask", 2);
    /**
     * Prefix of the cache key that holds a page's possibly changed dimension ids;
     * clearDisFunMayChangedDimId appends "_" and the page id, so each open page keeps its own set.
     */
    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignDisFunTask_0", 
                "bos-permission-formplugin");
        feedbackProgress(0, desc, null);
        try {
            // 获取当前页面标示
            String pageId = (String)params.get("pageId");
            // The view is looked up by page id in the current session, so the page must still be
            // open; any failure here or later falls into the catch below.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            saveDisablePerm(params, dataModel, view);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserAssignDisFunTask_1", 
                    "bos-permission-formplugin");
            // 98 is the same ceiling the save wait loop in saveDisablePerm stops at.
            feedbackProgress(98, desc, null);
        } catch (Exception e) {
            // Catches everything, including the KDBizException thrown by saveDisablePerm, so the
            // task ends normally and the page gets an error notice that carries the exception
            // message.
            logger.warn("UserAssignDisFunTask.execute error", e);
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UserAssignDisFunTask_2", 
                    "bos-permission-formplugin"), e.getMessage()), null);
        }
    }

    /**
     * Checks run in order (user present, not self, robot, something to save), and any failing
     * check sends an error notice and returns without touching the database. Then the
     * per-dimension work is fanned out, the results are collected, and the thread waits on the
     * save job.
     */
    private void saveDisablePerm(Map<String, Object> params, IDataModel dataModel, IFormView view) {
        String SYSTEM_TYPE_FORMPLUGIN = "bos-permission-formplugin";
        try {
            // 获取当前保存用户并校验不能给自己授权
            DynamicObject user = (DynamicObject) dataModel.getValue("user");
            // A primary key of 0 is treated the same as a missing user.
            Long uId = (Long)user.getPkValue();
            if (null == uId || 0 == uId) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败:当前用户不存在", "UserAssignDisFunTask_3", 
                        SYSTEM_TYPE_FORMPLUGIN), null);
                return;
            }
            // 校验不能给自己授权
            Long adminId = RequestContext.get().getCurrUserId();
            // The operator is compared with the target user, so an administrator can never change
            // their own disable permissions.
            if (adminId.equals(uId)) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("不允许给自己授权。", "UserAssignDisFunTask_4", 
                        SYSTEM_TYPE_FORMPLUGIN), null);
                return;
            }
            // 给'机器人用户'授权 提示 
            List<Long> robotIds = PermCommonUtil.getRobotIds();
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
            int dimObjsSize = dimObjs.size();
            // Robots are blocked only when at least one dimension row exists; a robot with an
            // empty grid passes on to the existing-record check.
            if (robotIds.contains(uId) && dimObjsSize > 0) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("“机器人用户”不可直接禁权。", "UserAssignDisFunTask_5", 
                        SYSTEM_TYPE_FORMPLUGIN), null);
                return;
            }
            // 未选择维度且用户没有已有禁权时，提示先选择维度
            String curCtrlTypeEntityNum = (String)params.get("curCtrlTypeEntityNum");
            String curCtrlTypeName = (String)params.get("curCtrlTypeName");
            // Number of existing records for this user under the current control type. It lets an
            // empty grid still be saved when it is meant to remove old records.
            Long urCount = DirectDisFunHelper.getCountByUserId(uId, curCtrlTypeEntityNum);
            // Example: an empty grid with 0 stored records asks the user to pick a dimension, but
            // an empty grid with 3 stored records goes on.
            if (0 == dimObjsSize && 0 == urCount) {
                wrapFeedBack(false, "errorNotice", 
                        ResManager.loadKDString("请先选择“%s”。", "UserAssignDisFunTask_6", 
                                "bos-permission-formplugin", curCtrlTypeName), 
                        null);
                return;
            }
            String desc = ResManager.loadKDString("直接禁权界面数据获取完毕，准备进行解析。", "UserAssignDisFunTask_7", 
                    "bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);
            // 获取可能变更的维度id，为空则直接完成保存
            String pageId = (String)params.get("pageId");
            // An empty set means no dimension was edited, so busiAfterSave is called with no lists
            // and only clears the page key and reports success.
            Set<String> disfunMayChangedDimIdStrSet = UserAssignDisFunPlugin.getMayChangedDimId(pageId);
            if (CollectionUtils.isEmpty(disfunMayChangedDimIdStrSet)) {
                busiAfterSave(null, null, params, user);
                return;
            }
            // The literal "null" entry is dropped first because Long.valueOf would throw
            // NumberFormatException on it.
            disfunMayChangedDimIdStrSet.remove("null");
            // Converted to Long so it can be matched against the parsed dim_identity values below
            // and joined into the delete statement.
            Set<Long> disfunMayChangedDimIdSet = disfunMayChangedDimIdStrSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");
            List<Future> busiFutureList = new ArrayList<Future>(dimObjsSize);
            // One map object is handed to every callable, so all dimensions work from the same
            // id-to-name lookup.
            Map<String, String> nodeIdAndNameMap = getNodeIdAndNameMap(permPageCacheUtil);
            TreeView allFuncPermTreeView = (TreeView)view.getControl("tree_allperm");
            TreeView disablePermTreeView = (TreeView)view.getControl("tree_disfunperm");
            // 当前控制类型是否为单组织
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlTypeEntityNum);
            DynamicObject dimObj = null;
            String dimObjName = "";
            String dimObjFieldKey = "";
            // 组织维度取 org_number 字段，否则取 dim_num 字段
            boolean isOrgDimType = (boolean)params.get("isOrgDimType");
            if (isOrgDimType) {
                dimObjFieldKey = "org_number";
            } else {
                dimObjFieldKey = "dim_num";
            }
            // The loop index is passed on to each callable, which turns it into the 1-based number
            // shown in rejection messages.
            for (int i = 0; i < dimObjsSize; i ++) {
                dimObj = dimObjs.get(i);
                // Rows whose id is not in the changed set are skipped entirely, so their stored
                // records are neither deleted nor rewritten.
                Long curDimObjId = Long.parseLong(dimObj.getString("dim_identity"));
                // 仅处理可能变更的维度
                if (disfunMayChangedDimIdSet.contains(curDimObjId)) {
                    DynamicObject dimFieldObj = dimObj.getDynamicObject(dimObjFieldKey);
                    // A row with no dimension object is named "null" in any rejection message.
                    if (dimFieldObj == null) {
                        dimObjName = "null";
                    } else {
                        dimObjName = dimFieldObj.getString("name");
                    }
                    Object includeSubOrg = dimObj.get("org_include_sub");
                    busiFutureList.add(pool.submit(
                            wrapParamCallable(uId, appNum, nodeIdAndNameMap, curDimObjId, includeSubOrg, curCtrlTypeEntityNum, 
                            allFuncPermTreeView, disablePermTreeView, permPageCacheUtil, 
                            disfunMayChangedDimIdSet, dimObjName, i, isSingleOrg)));
                    desc = ResManager.loadKDString("禁用权限界面信息解析中。", "UserAssignDisFunTask_8", 
                            "bos-permission-formplugin");
                    // Integer division: with 2 rows the step is 5, so row 0 adds 0 and row 1 adds
                    // 5; with more than 10 rows the step is 0 and progress stays at 10.
                    progress += (10 / dimObjsSize) * i;
                    feedbackProgress(progress, desc, null);
                }
            }
            desc = ResManager.loadKDString("禁用权限界面信息解析完毕，进行数据存储。", "UserAssignDisFunTask_9", 
                    "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            List<DynamicObject> forSaveObjs = new ArrayList<DynamicObject>(dimObjsSize);
            // Futures are read in submission order, and each get blocks until its callable ends.
            // The first rejection found stops the save before anything is written, and the page's
            // changed-dimension key is left in place.
            for (Future busiFuture : busiFutureList) {
                Map<String, Object> futureMap = (Map<String, Object>)busiFuture.get();
                List<DynamicObject> futureForSaveObjs = (List<DynamicObject>)futureMap.get("forSaveObjs");
                String busiCheckMsg = (String)futureMap.get("busiCheckMsg");
                if (StringUtils.isNotEmpty(busiCheckMsg)) {
                    wrapFeedBack(false, "errorNotice", busiCheckMsg, null);
                    return;
                }
                // Records from all accepted dimensions are merged into one list, so the later
                // delete and insert cover every changed dimension together.
                forSaveObjs.addAll(futureForSaveObjs);
            }
            // 任务被终止时停止
            if (isStop()) {
                stop();
            }
            // 异步数据存储
            Future<Object> future = pool.submit(
                    new Callable<Object>(){
                        @Override
                        public Object call () {
                            try {
                                List<LogDimDis> preList = DirectDisFunHelper.getLogDimDisList(uId, curCtrlTypeEntityNum);
                                saveDisFun2DB(disfunMayChangedDimIdSet, uId, curCtrlTypeEntityNum, forSaveObjs);
                                busiAfterSave(preList, DirectDisFunHelper.getLogDimDisList(uId, curCtrlTypeEntityNum), params, user);
                                return 1;
                            } catch (Throwable e) {
                                logger.warn("UserAssignDisFunTask.saveDisFun2DB all error", e);
                                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存错误：内部错误，请联系相关开发人员查看Log。",
                                        "UserAssignDisFunTask_11", "bos-permission-formplugin"), null);
                                return 0;
                            }
                        }
            });
            // 等待异步存储结果，超时则推进进度条，以避免看起来像是假死
            Object futureResult = null;
            int target = 98;
            // Polls the save job every 500 ms. Each timeout or interrupt advances the bar by one
            // through dataSavingProgress, for example 20 rising to 23 after three timeouts, and a
            // result (1 saved, 0 failed and already reported) jumps straight to 98 and ends the loop.
            while (progress < target) {
                try {
                    futureResult = future.get(500, TimeUnit.MILLISECONDS);
                    if (null != futureResult) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
            return;
        } catch (Exception e) {
            logger.warn("UserAssignDisFunTask.saveDisablePerm error", e);
            // Turns any failure into a KDBizException with error code "0", which execute then
            // reports as a failed save.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    // 比对保存前后的禁权，清理缓存并记录权限日志，反馈保存结果
    private void busiAfterSave (List<LogDimDis> preList, List<LogDimDis> afterList, Map<String, Object> params, 
            DynamicObject user) {
        // The page's changed-dimension key is cleared before anything else, so the next save on
        // this page starts with an empty set. Empty or null before and after lists only report
        // success.
        String pageId = (String)params.get("pageId");
        // 清除可能变更维度id的缓存
        clearDisFunMayChangedDimId(pageId);
        // 保存后，清空缓存，反馈保存结果
        String saveOkMsg = ResManager.loadKDString("保存成功。", "UserAssignDisFunTask_10", 
                "bos-permission-formplugin");
        // 没有变更项 直接返回
        if (CollectionUtils.isEmpty(preList) && CollectionUtils.isEmpty(afterList)) {
            wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
            return;
        }
        // 如果需要 权限日志
        // 比对两个对象
        Map<String, Object> diffDimDisMap = LogDimDis.logCompareMutiThread(preList, afterList);
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // Caches are cleared and a log is written only when permission logging is on and a
        // difference exists; every other path reports success without clearing caches.
        if (enablePermLog && !CollectionUtils.isEmpty(diffDimDisMap)) {
            // 获取相关数据
            List<LogDimDis> add = (List<LogDimDis>)diffDimDisMap.get("add");
            List<LogDimDis> del = (List<LogDimDis>)diffDimDisMap.get("del");
            // 为空 ，则没有变化，不进行日志保存
            if (CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(del)) {
                wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
                return;
            }
            Long uId = (Long)user.getPkValue();
            // 清理权限缓存
            reloadCache(uId);
            PermCommonUtil.cancelShowForm(Collections.singletonList(uId), null, false);
            // 构建日志内容
            Map<String, Object> logMap = new HashMap<>(2);
            logMap.put("langStr", RequestContext.get().getLang().name());
            // The check above has already ensured the map is not empty, so the stored value here
            // is always diffDimDisMap.
            logMap.put("diffDimDisMap", CollectionUtils.isEmpty(diffDimDisMap) ? new HashMap<>(1) : diffDimDisMap);
            logMap.put("influenceUsers", Collections.singletonList(String.valueOf(uId)));
            String userName = user.getString("name");
            String userNumber = user.getString("number");
            String opbtn = ConstantsHelper.getSave();
            // The target user's id, number and name become the logged operation target, under the
            // "baritem_save" operation.
            save2PermLog("baritem_save",
                    opbtn, String.valueOf(uId) , userNumber, userName, logMap, params);
            wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
            return;
        }
        wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
    }

    /**
     * Builds a single log row and hands it to BDLogHelper. Any exception, such as an unknown
     * appId, is only logged, so a logging failure never changes the save result shown to the user.
     */
    private void save2PermLog(final String op, final String opbtn, final String opItemId, final String opItemNumber, 
            final String opItemName, final Map<String, Object> diffLogMap, final Map<String, Object> params) {
        try {
            String appId = (String)params.get("appId");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = (String)params.get("formNum");
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfun_save");
            // A missing business type leaves both busi_from and busi_type as empty strings rather
            // than null.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", UserAssignDisFunTask.class.getName() + ".save2PermLog");
            map.put("op_item_id", opItemId); // 操作目标
            map.put("op_item_number", opItemNumber); // 操作目标
            map.put("op_item_name", opItemName);   // 操作目标
            // The diff map is serialized to JSON with Jackson and then compressed before it is
            // stored.
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffLogMap)));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("UserAssignDisFunTask.save2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Builds the work for one dimension. The callable returns a map holding either busiCheckMsg,
     * which rejects the whole save, or forSaveObjs with the records to insert, never both. The
     * tree views, page cache and maps are shared by every callable running on the pool.
     */
    private Callable<Map<String, Object>> wrapParamCallable (final Long userId, final String appNum, 
            final Map<String, String> nodeIdAndNameMap, final Long curDimObjId, final Object includeSubOrg, final String curCtrlTypeEntityNum, 
            final TreeView allFuncPermTreeView, final TreeView disablePermTreeView, final PermPageCacheUtil permPageCacheUtil, 
            final Set<Long> disfunMayChangedDimIdSet, final String dimObjName, final int i, final boolean isSingleOrg){
        return new Callable<Map<String, Object>> () {
            @Override
            public Map<String, Object> call() {
                // 获取直接禁权界面中的权限项
                List<Long> allBizAppList = Collections.emptyList();
                // The permission items are read from the two trees, limited by the
                // changed-dimension set; an empty business-app list is passed in for the app
                // filter.
                List<DirectDisInfo> disfunpermList = DirectDisFunHelper.handleDisfunpermTree(
                        allFuncPermTreeView, disablePermTreeView, appNum, true, curCtrlTypeEntityNum, 
                        permPageCacheUtil, allBizAppList, nodeIdAndNameMap, disfunMayChangedDimIdSet);
                // 校验是否包含当前用户的业务角色,校验不通过则提示给授权者，并且中断保存
                boolean isContainsUserOwnedRole = DirectDisFunHelper.isContainsUserOwnedRole(disfunpermList, 
                        curDimObjId, allBizAppList, curCtrlTypeEntityNum, null, userId, PermLogUtil.USERDIRECT_DISFUN);
                if (!isContainsUserOwnedRole) { 
                    // 1-based position in the grid, so the second row (i = 1) appears as dimension
                    // 2 in the message.
                    int dimIndex = i + 1;
                    Map<String, Object> callback = new HashMap<>(1);
                    callback.put("busiCheckMsg", String.format(ResManager.loadKDString("维度%1$s“%2$s”包含自己被授权人拥有的业务角色，不允许禁权。", 
                    "UserAssignDisFunTask_13", 
                    "bos-permission-formplugin"), dimIndex, dimObjName));
                    return callback;
                }
                // 构建待保存的禁权数据
                List<DynamicObject> forSaveObjs = DirectDisFunHelper.structureRes(disfunpermList, userId, curCtrlTypeEntityNum, 
                        curDimObjId, isSingleOrg, includeSubOrg);
                Map<String, Object> callback = new HashMap<>(1);
                callback.put("forSaveObjs", forSaveObjs);
                return callback;
            }
        };
    }

    /**
     * Runs inside TX.required. The delete and the insert either both take effect or both roll
     * back, because the inner catch marks the transaction for rollback before rethrowing.
     */
    private void saveDisFun2DB (final Set<Long> disfunMayChangedDimIdSet, 
            final Long userId, final String curCtrlTypeEntityNum, final List<DynamicObject> forSaveObjs) {
        // DB 数据存储
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除用户在可能变更维度上的原有禁权
                if (!CollectionUtils.isEmpty(disfunMayChangedDimIdSet)) {
                    List<String> disfunMayChangedDimIdList = disfunMayChangedDimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                    // Only the user's records on the changed dimensions and the current control
                    // type are removed; for example, the set {101, 102} produces "forgid
                    // in(101,102)".
                    DB.execute(DBRoute.permission, "delete from t_perm_disfunperm where fuserid = ? and forgid in(" 
                            + String.join(",", disfunMayChangedDimIdList) + ") and fdimtype = ? ",
                            new Object[] {userId, curCtrlTypeEntityNum});
                }
                // 保存数据库
                if (!CollectionUtils.isEmpty(forSaveObjs)) {
                    int size = forSaveObjs.size();
                    List<Object[]> paramList = new ArrayList<Object[]>(size);
                    // One generated id per record, used up in list order through index, so ids[k]
                    // goes with the k-th record.
                    String[] ids = DB.genStringIds("t_perm_disfunperm", size);
                    int index = 0;
                    for (DynamicObject forSaveObj : forSaveObjs) {
                        // Array order must match the nine placeholders: bizapp, permitem,
                        // entitytype, org, user, includesuborg, dimtype, source, then the
                        // generated id.
                        paramList.add(new Object[] {forSaveObj.get("bizapp"), forSaveObj.get("permitem"), forSaveObj.get("entitytype"), 
                                forSaveObj.get("org"), forSaveObj.get("user"), forSaveObj.get("includesuborg"),
                                forSaveObj.get("dimtype"), forSaveObj.get("source"), ids[index ++]});
                    }
                    // fbizroleid and ffrom are written as 0 and fentryid as a single space; only
                    // the other columns come from the records.
                    String sql = "insert into t_perm_disfunperm"
                            + "(fbizroleid,fbizappid,fpermitemid,fentitytypeid,forgid,fuserid,fisincludesuborg,fdimtype,fsource"
                            + ",ffrom,fentryid,fid"
                            + ") values (0,?,?,?,?,?,?,?,?,"
                            + "0,' ',?)";
                    SqlUtil.syncInsert(paramList, sql, null, DBRoute.permission, true);
                }
            } catch (Exception ex) {
                logger.warn("UserAssignDisFunTask.saveDisFun2DB tx error", ex);
                txHandle.markRollback();
                throw new KDBizException(new ErrorCode("0", ex.getMessage()));
            }
        }
    }


    protected void reloadCache(Long userId) {
        CacheMrg.clearAllCache();
    }

    // 获取当前界面权限项 id 和 name 的映射
    private final Map<String, String> getNodeIdAndNameMap (PermPageCacheUtil permPageCacheUtil) {
        Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get("nodeIdAndNameMap");
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<String, String>();
            permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
        } else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }

    private void clearDisFunMayChangedDimId (String pageId) {
        String type = CacheMrg.getType4UserDirectDisFunPerm();
        // Same key layout the page uses for its changed-dimension set, built from the prefix, "_"
        // and the page id.
        String key = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.clearCache(type, key);
    }

    // 数据存储进度推动
    private int dataSavingProgress (int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "UserAssignDisFunTask_12", 
                "bos-permission-formplugin");
        // Adds one only while the value is below target - 1, so with target 98 it stalls at 97
        // until the save finishes; feedback is still sent on every call.
        if (progress < target - 1) {
            progress ++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    // 返回前端信息
    private void wrapFeedBack(final boolean success, final String msgType, final String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        // showTime is sent only when given; success notices pass 3000 and error notices pass null.
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
