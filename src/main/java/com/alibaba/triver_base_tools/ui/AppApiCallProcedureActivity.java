/*
 * Reads the cached log file for the current app and shows which known API-call steps it recorded.
 * It matches flow and error log records against a list of manifest items, groups the matches by
 * stage in an expandable list, and shows a red hint for the first matching error tip. onCreate
 * fills errorTipList, bcApiList, blackApis and itemList on the main thread, then starts a
 * background task that reads and filters the log into parsedGroupList plus a flat list of matches.
 * onPostExecute moves the groups into groupList, which the adapter reads, and computes the hint
 * from the flat list. The "group" extra ("triver" or "baichuan") selects the filtering path; the
 * "type" extra equal to "open" drops flow logs.
 */
package com.alibaba.triver_base_tools.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.ariver.commonability.file.MD5Util;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.triver.kit.api.proxy.IConfigProxy;
import com.alibaba.triver.kit.api.proxy.ITriverAppMonitorProxy;
import com.alibaba.triver.utils.CommonUtils;
import com.alibaba.triver.utils.ErrorLogInfo;
import com.alibaba.triver.utils.FlowLogInfo;
import com.alibaba.triver.utils.LogInfo;
import com.alibaba.triver_base_tools.BaseLogInfo;
import com.alibaba.triver_base_tools.R;
import com.alibaba.triver_base_tools.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppApiCallProcedureActivity extends AppCompatActivity {

    /**
     * Log tag passed to RVLogger when a log line fails to parse.
     */
    private static final String TAG = AppApiCallProcedureActivity.class
        .getSimpleName();
    /**
     * Groups the adapter displays. Only clearList and onPostExecute change it, both on the main
     * thread, so the adapter never sees a list that is half filled.
     */
    private List<ManifestGroup> groupList = new ArrayList<>();
    /**
     * Filled with the groups found while parsing, then copied into groupList on the main thread.
     */
    private List<ManifestGroup> parsedGroupList = new ArrayList<>();
    /**
     * Created in initView; onPostExecute calls notifyDataSetChanged on it once the groups are in
     * place.
     */
    private MyBaseExpandableListAdapter adapter;
    /**
     * Hint line under the list; findPossibleErrorInfo sets its text and colour, or hides it when
     * no tip matches.
     */
    private TextView mPossibleResultView;
    /**
     * API names whose flow logs filterTriverLog leaves out. internalAPI calls are checked as
     * "internalAPI.<method>", which is why entries exist in both forms. Being a set, a name added
     * twice is stored once.
     */
    private Set<String> blackApis = new HashSet<>();
    /**
     * Manifest templates matched against log records. Entries from remote config are appended
     * before the built-in ones, and the filters stop at the first match, so order decides which
     * template a log is bound to.
     */
    private ArrayList<ManifestItem> itemList = new ArrayList<>();
    /**
     * Tips checked in list order by findPossibleErrorInfo; configured tips come first, then the
     * built-in ones.
     */
    private List<ErrorTip> errorTipList = new ArrayList<>();
    /**
     * Names searched for in a flow log's info text when the group is "baichuan"; a flow log is
     * kept there only if it mentions one of them.
     */
    private List<String> bcApiList = new ArrayList<>();
    /**
     * Starts as "open" but onCreate replaces it with the "type" extra, which is null when the
     * extra is absent, so a missing extra does not count as "open".
     */
    private String type = "open";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_apicall_layout);
        // Stays empty if reading the extras throws. An empty or unknown group matches neither
        // "triver" nor "baichuan", so the task collects nothing and the list stays empty.
        String group = "";
        // Any failure reading the extras is logged and onCreate goes on with whatever values were
        // read before the failure.
        try {
            Intent intent = getIntent();
            group = intent.getStringExtra("group");
            type = intent.getStringExtra("type");
        } catch (Throwable t) {
            RVLogger.e(Log.getStackTraceString(t));
        }

        // Order matters here. The lists are emptied before the builders append to them, and
        // loadLogFromFile needs errorTipList, blackApis and itemList filled first. initView may
        // run after the task starts because onPostExecute is delivered on the main thread only
        // after onCreate returns, and by then adapter and mPossibleResultView exist.
        clearList();
        buildErrorTip();
        initBcApiList();
        setupBlackList();
        initGroup();
        loadLogFromFile(group, type);
        initView();
    }

    private void initBcApiList() {
        // 百川相关API，用于筛选百川分组下的流程日志
        bcApiList.add("tbGetBizParam");
        bcApiList.add("tbSetBizParam");
        bcApiList.add("tbLogin");
        bcApiList.add("tbLogout");
        bcApiList.add("tbIsLogin");
        bcApiList.add("bcGetPageUrl");
        bcApiList.add("tbRebate");
        bcApiList.add("bcGetClickId");
        bcApiList.add("bcConvertUrl");
        bcApiList.add("tbJumpNative");
        bcApiList.add("bcNavigateToOutside");
        bcApiList.add("tbGetSuiteConfig");
        bcApiList.add("sendMtop");
    }


    /**
     * Builds errorTipList from the apiCallErrorTips config, a JSON array whose entries carry
     * errorId, conditions (keyword strings) and tip. If parsing fails at any point, including when
     * the config is missing and no array comes back, the exception is logged and only the built-in
     * tips below are added, along with any configured tips read before the failure.
     */
    private void buildErrorTip() {
        try {
            JSONArray tips = JSON.parseArray(getTriverToolsErrorTip());
            for (int i = 0; i < tips.size(); i++) {
                JSONObject tipEntity = tips.getJSONObject(i);
                String eventId = tipEntity.getString("errorId");
                JSONArray conditionArray = tipEntity.getJSONArray("conditions");
                // A tip with no conditions array gets an empty keyword array, so it matches on
                // event id alone.
                String[] conditions = conditionArray != null ? conditionArray.toArray(new String[0]) : null;
                if (conditions == null) {
                    conditions = new String[0];
                }
                String tip = tipEntity.getString("tip");
                errorTipList.add(ErrorTip.build(eventId, conditions, tip));
            }
        } catch (Exception e) {
            RVLogger.w(Log.getStackTraceString(e));
        }

        // The "*" id matches any event, but only when the item's extraInfo contains "Exception:".
        // Placed before the other built-ins, it takes priority over them for an item that fits
        // both.
        errorTipList.add(ErrorTip.build("*", new String[]{"Exception:"}, "调用失败，出现异常，请反馈到接入群"));
        // These three have no keywords, so any item with the same event id matches them unless an
        // earlier tip already did.
        errorTipList.add(ErrorTip.build("CHECK_PERMISSION_FAILED", new String[]{}, "权限校验失败: \n请确认API所属的权限包是否申请"));
        errorTipList.add(ErrorTip.build("RENDER_API_FAILED", new String[]{}, "调用失败;请检查相关错误码"));
        errorTipList.add(ErrorTip.build("WORKER_API_FAILED", new String[]{}, "调用失败;请检查相关错误码"));
    }

    /**
     * Runs after the task has started, but the task's onPostExecute cannot run before onCreate
     * returns, so adapter and mPossibleResultView are set by the time it needs them.
     */
    private void initView() {
        mPossibleResultView = findViewById(R.id.base_tool_result);
        mPossibleResultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        ExpandableListView expandableListView = findViewById(R.id.base_tool_expanded_list);
        // A null indicator removes the default expand arrow; group rows show their own status icon
        // instead.
        expandableListView.setGroupIndicator(null);

        adapter = new MyBaseExpandableListAdapter();
        expandableListView.setAdapter(adapter);
        // At this point groupList is still empty; the real data arrives through onPostExecute.
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the lists that onCreate refills, so appends below always start from an empty list.
     */
    private void clearList() {
        groupList.clear();
        blackApis.clear();
        itemList.clear();
        errorTipList.clear();
    }

    private void setupBlackList() {
        blackApis.add("postMessage");
        blackApis.add("remoteLog");
        blackApis.add("tinyAppConfig");
        blackApis.add("getAppInfo");
        blackApis.add("trackerConfig");
        blackApis.add("internalAPI.getConfig4Appx");
        blackApis.add("internalAPI.tinyAppConfig");
        blackApis.add("internalAPI.setAppxVersion");
        blackApis.add("internalAPI.handleLoggingAction");
        blackApis.add("internalAPI.tinyDebugConsole");
        blackApis.add("tinyDebugConsole");
        blackApis.add("getAppInfo");
    }

    /**
     * Builds itemList from the apiCallManifestItem config, then appends the built-in items. Each
     * configured entry needs stage, eventId, desc and status. A missing status comes back as null
     * and fails on unboxing. The exception is caught and ends the loop, so entries parsed before
     * it are kept.
     */
    private void initGroup() {
        try {
            JSONArray sysManifest = JSON.parseArray(getTriverToolsManifestItem());
            if (null != sysManifest) {
                for (int i = 0; i < sysManifest.size(); i++) {
                    JSONObject manifestItem = sysManifest.getJSONObject(i);
                    String stage = manifestItem.getString("stage");
                    String eventId = manifestItem.getString("eventId");
                    String desc = manifestItem.getString("desc");
                    int status = manifestItem.getInteger("status");
                    itemList.add(ManifestItem.build(stage, eventId, desc, status));
                }
            }

        } catch (Exception e) {
            RVLogger.w(Log.getStackTraceString(e));
        }

        // Status 1 shows a success icon and -1 a failure icon; getChildView shows no icon for 0 or
        // any other value. Items with status below zero also turn their whole group's icon to
        // failure.
        itemList.add(ManifestItem.build("Api", "CHECK_PERMISSION_SUCCESS", "权限校验成功", 1));
        itemList.add(ManifestItem.build("Api", "CHECK_PERMISSION_FAILED", "权限校验失败", -1));
        itemList.add(ManifestItem.build("Api", "RENDER_API_SUCCESS", "API调用成功", 1));
        itemList.add(ManifestItem.build("Api", "RENDER_API_FAILED", "API调用失败", -1));
        itemList.add(ManifestItem.build("Api", "WORKER_API_SUCCESS", "API调用成功", 1));
        itemList.add(ManifestItem.build("Api", "WORKER_API_FAILED", "API调用失败", -1));
        // Items with stage BC_API_CALL are matched only by filterBcLog, by exact event id against
        // the structured log records of that group.
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@SDK_NOT_INITIALIZED", "SDK没有初始化", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@SDK_INITIAL_FAIL", "SDK初始化失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@CHECK_TAOKEPARAM_SUCCESS", "淘客参数校验成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@CHECK_TAOKEPARAM_FAIL", "淘客参数校验失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@CHECK_BIZEPARAM_FAIL", "业务参数校验失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@PARSE_CODE_FAIL", "解析套件CODE异常", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@CHECK_SUITECODE_SUCCESS", "校验套件CODE正常", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN_BY_CODE@CHECK_SUITECODE_FAIL", "校验套件CODE异常", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN@APP_INNER_SUCCESS", "应用内执行加载", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN@UC_CORE_DOWNLOAD_FAIL", "UC内核下载失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "BRIDGE_EXTENSION@EXECUTE_APPLINK_SUCCESS", "唤端成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "BRIDGE_EXTENSION@EXECUTE_APPLINK_FAIL", "唤端失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "BRIDGE_EXTENSION@EXECUTE_ADCONVERT_SUCCESS", "转链成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "BRIDGE_EXTENSION@EXECUTE_ADCONVERT_FAIL", "转链失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "APPLINK_INTERCEPTOR@EXECUTE_APPLINK_SUCCESS", "唤端成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "APPLINK_INTERCEPTOR@EXECUTE_APPLINK_FAIL", "唤端失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "APPLINK_INTERCEPTOR@EXECUTE_ADCONVERT_SUCCESS", "转链成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "APPLINK_INTERCEPTOR@EXECUTE_ADCONVERT_FAIL", "转链失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN@EXECUTE_ADCONVERT_SUCCESS", "转链成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN@EXECUTE_ADCONVERT_FAIL", "转链失败", -1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN@EXECUTE_APPLINK_SUCCESS", "唤端成功", 1));
        itemList.add(ManifestItem.build("BC_API_CALL", "OPEN@EXECUTE_APPLINK_FAIL", "唤端失败", -1));
    }

    /**
     * 获取apicall的错误码异常提示
     */
    public static String getTriverToolsErrorTip() {
        // Returns the apiCallErrorTips value of the triverToolsConfig group, or null when the
        // group is missing or the value is empty. buildErrorTip relies on its catch block for the
        // null case.
        Map<String, String> toolsConfigs = RVProxy.get(IConfigProxy.class).getConfigsByGroup("triverToolsConfig");
        if (toolsConfigs == null) {
            return null;
        }
        String errorTip = toolsConfigs.get("apiCallErrorTips");
        if (!TextUtils.isEmpty(errorTip)) {
            return errorTip;
        }
        return null;
    }

    /**
     * Picks one hint for the whole list: items are scanned in order, and for each item the tips
     * are scanned in order. The first tip whose event id equals the item's, or is "*", and whose
     * keywords all occur in extraInfo, wins. Example: an item with api "tbLogin", event
     * CHECK_PERMISSION_FAILED and no "Exception:" in its extraInfo skips the "*" tip and matches
     * the built-in permission tip. The hint becomes "tbLogin " followed by that tip. The list
     * holds only flow-log and BC matches, so error-log groups never produce a hint.
     */
    private void findPossibleErrorInfo(List<ManifestItem> logList) {
        String possibleError = null;
        for (ManifestItem item : logList) {
            for (ErrorTip errorTip : errorTipList) {
                if (!TextUtils.equals(item.eventId, errorTip.eventId) && !TextUtils.equals(errorTip.eventId, "*")) {
                    continue;
                }
                boolean isContainsKeyword = true;

                // An item whose extraInfo is null passes every keyword check, because the loop
                // only rejects on a non-null text missing a keyword.
                if (errorTip.keyWords != null && errorTip.keyWords.length > 0) {
                    for (String keyWord : errorTip.keyWords) {
                        if (item.extraInfo != null && !item.extraInfo.contains(keyWord)) {
                            isContainsKeyword = false;
                            break;
                        }
                    }
                }

                if (isContainsKeyword) {
                    possibleError = item.api + " " + errorTip.tip;
                    break;
                }
            }

            // Once a hint is found, the outer loop stops too, so later items never replace it.
            if (possibleError != null) {
                break;
            }
        }
        if (possibleError != null) {
            mPossibleResultView.setText(possibleError);
            mPossibleResultView.setTextColor(Color.RED);
            mPossibleResultView.setVisibility(View.VISIBLE);
            // Reports the chosen hint text as a monitor counter each time a hint is shown.
            RVProxy.get(ITriverAppMonitorProxy.class).trackCounter("TriverAnalyzerTools", "api_tip", 1, possibleError);
        } else {
            // Hidden rather than blanked, so the list gets the space back when nothing matched.
            mPossibleResultView.setVisibility(View.GONE);
        }

    }


    @SuppressLint("StaticFieldLeak")
    private void loadLogFromFile(final String group, final String type) {
        // Runs on the thread pool rather than the default serial executor. doInBackground fills
        // parsedGroupList and sets fields on itemList items. onPostExecute copies the groups into
        // groupList, which the adapter reads, and then notifies it.
        new AsyncTask<Object, Object, List<ManifestItem>>() {

            @Override
            protected List<ManifestItem> doInBackground(Object... params) {
                List<LogInfo> logInfos = new ArrayList<>();
                List<BaseLogInfo> bcLogInfos = new ArrayList<>();
                List<ManifestItem> list = new ArrayList<>();
                readLogs(group, logInfos, bcLogInfos);
                filterLog(logInfos, bcLogInfos, list, group);
                return list;
            }

            @Override
            protected void onPostExecute(List<ManifestItem> manifestItems) {
                groupList.addAll(parsedGroupList);
                findPossibleErrorInfo(manifestItems);
                adapter.notifyDataSetChanged();
                super.onPostExecute(manifestItems);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 读取当前日志文件数据
     */
    private void readLogs(String group, List<LogInfo> logInfos, List<BaseLogInfo> bcLogInfos) {
        // The log sits in a cache subdirectory named by the MD5 string of the literal
        // "currentApp", in a file named "log".
        File appDir = new File(
                getCacheDir() + File.separator + MD5Util.getMD5String(
                        "currentApp"));
        File file = new File(appDir, "log");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // A line with both markers is treated as a flow log, because the flowLog check
                // comes first.
                int flowLogIndex = line.indexOf("flowLog");
                int errIndex = line.indexOf("errorLog");
                if (flowLogIndex >= 0) {
                    // With type "open", flow logs are skipped for both groups; error logs are
                    // still read.
                    if ("open".equals(type)) {
                        continue;
                    }

                    try {
                        // The JSON is taken from two characters past the marker up to the last
                        // "}". For a line such as xx flowLog: {"k":1}, the marker is at 3, so the
                        // start is 3 + 7 + 2 = 12, the "{". The end is the index just after the
                        // final brace.
                        int startIndex = flowLogIndex + "flowLog".length() + 2;
                        int endIndex = line.lastIndexOf("}") + 1;
                        // No "}" after the marker gives an end before the start; such lines are
                        // skipped instead of letting substring throw.
                        if (endIndex < startIndex) {
                            continue;
                        }
                        String json = line.substring(startIndex, endIndex);
                        if (!LogUtils.isJson(json)) {
                            continue;
                        }
                        JSONObject jsonObject = (JSONObject)JSONObject.parse(json);
                        if ("baichuan".equals(group)) {
                            if (null != jsonObject) {
                                // Records tagged with group "baichuan" keep their structured form
                                // for filterBcLog. All other flow logs are kept only when their
                                // info mentions one of the bcApiList names.
                                if (jsonObject.containsKey("group") && "baichuan".equals(jsonObject.get("group"))) {
                                    BaseLogInfo baseLogInfo = JSON.parseObject(json, BaseLogInfo.class);
                                    bcLogInfos.add(baseLogInfo);
                                } else {
                                    FlowLogInfo logInfo = JSON.parseObject(json, FlowLogInfo.class);
                                    // The log is added once per matching name, so info containing
                                    // two listed names adds the same log twice.
                                    for (String apiName : bcApiList) {
                                        if (logInfo.info.contains(apiName)) {
                                            logInfos.add(logInfo);
                                        }
                                    }
                                }
                            }
                        } else if ("triver".equals(group)) {
                            if (null != jsonObject) {
                                // The triver path keeps every flow log that is not tagged with
                                // group "baichuan".
                                if (!jsonObject.containsKey("group") || !"baichuan".equals(jsonObject.get("group"))) {
                                    LogInfo logInfo = JSON.parseObject(json, FlowLogInfo.class);
                                    logInfos.add(logInfo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        RVLogger.e(TAG, "run: " + line.replace("flowLog", ""), e);
                    }
                } else if (errIndex >= 0) {
                    try {
                        int startIndex = errIndex + "errorLog".length() + 2;
                        int endIndex = line.lastIndexOf("}") + 1;

                        if (endIndex < startIndex) {
                            continue;
                        }
                        String json = line.substring(startIndex, endIndex);

                        if (!LogUtils.isJson(json)) {
                            continue;
                        }

                        JSONObject jsonObject = (JSONObject)JSONObject.parse(json);
                        if ("baichuan".equals(group)) {
                            if (null != jsonObject) {
                                if (jsonObject.containsKey("group") && "baichuan".equals(jsonObject.get("group"))) {
                                    BaseLogInfo bcLog = JSON.parseObject(json, BaseLogInfo.class);
                                    bcLogInfos.add(bcLog);
                                } else {
                                    ErrorLogInfo errorLogInfo = JSON.parseObject(json, ErrorLogInfo.class);
                                    // In the baichuan path, an untagged error log is kept only if
                                    // its code is WORKER_API_FAILED (any case) or its message
                                    // mentions CHECK_PERMISSION_.
                                    if ("WORKER_API_FAILED".equalsIgnoreCase(errorLogInfo.errorCode) ||
                                            (!TextUtils.isEmpty(errorLogInfo.errorMsg) && errorLogInfo.errorMsg.contains("CHECK_PERMISSION_"))) {
                                        logInfos.add(errorLogInfo);
                                    }
                                }
                            }
                        } else if ("triver".equals(group)) {
                            // In the triver path, error logs are dropped as well when type is
                            // "open".
                            if (!"open".equals(type)) {
                                if (null != jsonObject) {
                                    if (!jsonObject.containsKey("group") || !"baichuan".equals(jsonObject.get("group"))) {
                                        ErrorLogInfo errorLogInfo = JSON.parseObject(json, ErrorLogInfo.class);
                                        logInfos.add(errorLogInfo);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        RVLogger.e(TAG, "run: " + line.replace("errorLog", ""), e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            RVLogger.w(Log.getStackTraceString(e));
        } catch (IOException e) {
            RVLogger.w(Log.getStackTraceString(e));
        } finally {
            // The reader is closed on every path, including after a read error; a close failure is
            // only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    RVLogger.w(Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * 根据group的不同，分别进行过滤
     */
    private void filterLog(List<LogInfo> logInfos, List<BaseLogInfo> bcLogInfos, List<ManifestItem> list, final String group) {
        // Any group other than "triver" or "baichuan" adds nothing to list or parsedGroupList.
        if ("triver".equals(group)) {
            filterTriverLog(logInfos, list);
        } else if ("baichuan".equals(group)) {
            filterBcLog(logInfos, bcLogInfos, list);
        }
    }

    /**
     * 过滤Triver数据
     */
    private void filterTriverLog(List<LogInfo> logInfos, List<ManifestItem> list) {
        for (LogInfo logInfo : logInfos) {
            // For each log only the first matching manifest item is used, since both branches end
            // in break. Configured items come before the built-in ones in itemList, so they win
            // when several event ids fit. A flow log also matches when its info merely contains
            // the event id.
            for (ManifestItem manifestItem : itemList) {
                // A flow log fits an item when its eventId equals the item's ignoring case, or
                // when its info text contains the item's event id anywhere.
                final boolean isFlowLog = logInfo instanceof FlowLogInfo && (((FlowLogInfo)logInfo).eventId.equalsIgnoreCase(
                        manifestItem.eventId) || ((FlowLogInfo)logInfo).info.contains(manifestItem.eventId));
                // An error log fits when its code equals the event id ignoring case, or when its
                // message contains it.
                final boolean isErrorLog = logInfo instanceof ErrorLogInfo && (((ErrorLogInfo)logInfo).errorCode.equalsIgnoreCase(
                        manifestItem.eventId) || ((ErrorLogInfo)logInfo).errorMsg.contains(manifestItem.eventId));
                if (isFlowLog) {
                    // extraInfo is appId, info and ext joined with "____". Since info itself is
                    // "____"-separated, getChildView's split indexes count from appId: index 1 is
                    // the first info segment, the stage id.
                    manifestItem.extraInfo = logInfo.appId + "____" + ((FlowLogInfo)logInfo).info + "____" + ((FlowLogInfo)logInfo).ext;
                    try {
                        // info is read as stage id, api name and, for internalAPI, a JSON segment
                        // holding "method". Example:
                        // s1____internalAPI____{"method":"tinyAppConfig"} gives api
                        // "internalAPI.tinyAppConfig", which is in blackApis, so the log is left
                        // out.
                        String stageId = ((FlowLogInfo)logInfo).info.split("____")[0];
                        String api = ((FlowLogInfo)logInfo).info.split("____")[1];
                        if (TextUtils.equals(api, "internalAPI")) {
                            String method = JSONObject.parseObject(((FlowLogInfo)logInfo).info.split("____")[2]).getString("method");
                            api = api + "." + method;
                        }
                        if (!blackApis.contains(api)) {
                            // Flow logs with the same stage id share one group. Each further match
                            // appends its description on a new line of the group title and adds
                            // its own item copy.
                            for (ManifestGroup group : parsedGroupList) {
                                if (TextUtils.equals(stageId, group.id)) {
                                    group.stageDesc = group.stageDesc + "\n" + manifestItem.desc;
                                    // The template item in itemList is shared across logs.
                                    // Copying here snapshots extraInfo and api, so a later log
                                    // matching the same template does not rewrite this entry.
                                    group.manifestItems.add(ManifestItem.build(manifestItem));
                                    // Clearing stageId tells the check below that an existing
                                    // group took the item, so no new group is made.
                                    stageId = null;
                                    break;
                                }
                            }
                            // The first log of a stage opens a group titled with the api name and
                            // the item's description.
                            if (stageId != null) {
                                ManifestGroup manifestGroup = new ManifestGroup();
                                manifestGroup.id = stageId;
                                manifestGroup.stageDesc = api + "\n" + manifestItem.desc;
                                manifestGroup.manifestItems.add(ManifestItem.build(manifestItem));
                                parsedGroupList.add(manifestGroup);
                            }
                            // api is set on the template after the group copies were made, so only
                            // the copy added to list surely carries this log's api; that copy
                            // supplies the api shown in the hint.
                            manifestItem.api = api;
                            list.add(ManifestItem.build(manifestItem));

                        }
                    } catch (Exception e) {
                        // In debug builds a malformed info text is rethrown with the text
                        // attached. Otherwise the log is dropped, but the template keeps the
                        // extraInfo set above.
                        if (CommonUtils.isApkDebug()) {
                            throw new RuntimeException(e.getCause() + e.getMessage() + " " + ((FlowLogInfo)logInfo).info);
                        }
                    }
                    // Stops at this template whether or not the log was kept, so a log fits at
                    // most one item.
                    break;
                } else if (isErrorLog) {
                    // Same appId____text____ext layout as flow logs, with the error message in the
                    // middle.
                    manifestItem.extraInfo = logInfo.appId + "____" + ((ErrorLogInfo)logInfo).errorMsg + "____" + logInfo.ext;
                    try {
                        // Each matched error log gets its own group with a fixed title and no id,
                        // so error logs are never merged with each other or with a flow-log stage.
                        ManifestGroup group = new ManifestGroup();
                        group.stageDesc = "兜底异常";
                        group.manifestItems.add(ManifestItem.build(manifestItem));
                        parsedGroupList.add(group);
                    } catch (Exception e) {
                        if (CommonUtils.isApkDebug()) {
                            throw new RuntimeException(e.getCause() + e.getMessage() + " " + logInfo);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 过滤百川侧日志数据
     */
    private void filterBcLog(List<LogInfo> logInfos, List<BaseLogInfo> bcLogInfos, List<ManifestItem> list) {
        // All BC records go into this one group, which is added only if something matched. It
        // lands in parsedGroupList before any group from the filterTriverLog call below.
        ManifestGroup group = new ManifestGroup();

        for (BaseLogInfo bcLogInfo : bcLogInfos) {
            for (ManifestItem manifestItem : itemList) {
                // Matching is exact and case-sensitive, and limited to BC_API_CALL templates, so a
                // BC record never binds to a configured item of another stage.
                final boolean isBcLog = bcLogInfo.getEventId().equals(manifestItem.eventId) && "BC_API_CALL".equals(manifestItem.stage);
                if (isBcLog) {
                    StringBuilder extraStr = new StringBuilder();
                    Map<String, String> extras = bcLogInfo.getLogs();
                    // Each log entry becomes a "key: value" line, followed by a support line. When
                    // getLogs returns null, the template's earlier extraInfo is kept.
                    if (null != extras) {
                        for (Map.Entry<String, String> extra : extras.entrySet()) {
                            extraStr.append(extra.getKey()).append(": ").append(extra.getValue()).append("\n");
                        }
                        extraStr.append("技术支持: 请根据错误码到答疑群@答疑机器人");
                        manifestItem.extraInfo = extraStr.toString();
                    }
                    group.stage = "BC_API_CALL";
                    group.stageDesc = "BC_API调用";
                    group.manifestItems.add(ManifestItem.build(manifestItem));
                    list.add(ManifestItem.build(manifestItem));
                    break;
                }
            }
        }
        if (group.manifestItems.size() > 0) {
            parsedGroupList.add(group);
        }

        // Plain flow and error logs in the baichuan path go through the same matching as the
        // triver path, after the BC group.
        filterTriverLog(logInfos, list);
    }

    /**
     * A displayed row of the list. id is set only for flow-log stage groups and stage only for the
     * BC group; stageDesc is the title the adapter shows.
     */
    static class ManifestGroup {
        public String stageDesc;
        public String stage;
        public String id;
        public List<ManifestItem> manifestItems = new ArrayList<>();

        /**
         * Sets only stage and title; id stays null and the item list starts empty.
         */
        static ManifestGroup build(String stage, String stageDesc) {
            ManifestGroup manifestGroup = new ManifestGroup();
            manifestGroup.stage = stage;
            manifestGroup.stageDesc = stageDesc;
            return manifestGroup;
        }
    }

    /**
     * A hint for one event id, or "*" for any. It applies only when every keyword occurs in the
     * item's extraInfo.
     */
    static class ErrorTip {
        public String eventId;
        public String tip;
        public String[] keyWords;

        static ErrorTip build(String eventId, String[] keyWords, String tip) {
            ErrorTip errorTip = new ErrorTip();
            errorTip.eventId = eventId;
            errorTip.keyWords = keyWords;
            errorTip.tip = tip;
            return errorTip;
        }
    }

    /**
     * Serves both as a shared template in itemList and, through the copy builder, as the per-log
     * entry shown in groups and fed to the hint search.
     */
    static class ManifestItem {
        public String stage;
        public String eventId;
        public String desc;
        public String api;
        public String extraInfo;
        public int status;

        static ManifestItem build(String stage, String eventId, String desc, int status) {
            ManifestItem manifestItem = new ManifestItem();
            manifestItem.eventId = eventId;
            manifestItem.stage = stage;
            manifestItem.desc = desc;
            manifestItem.status = status;
            return manifestItem;
        }

        /**
         * Copies all six fields, so later writes to the template's extraInfo or api do not reach
         * entries already built.
         */
        static ManifestItem build(ManifestItem otherObj) {
            ManifestItem manifestItem = build(otherObj.stage, otherObj.eventId, otherObj.desc, otherObj.status);
            manifestItem.extraInfo = otherObj.extraInfo;
            manifestItem.api = otherObj.api;
            return manifestItem;
        }
    }

    /**
     * A RecyclerView holder reused as a plain view holder; it is stored in the row's tag so
     * recycled rows skip the findViewById lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView content;
        public TextView subContent;
        public ImageView status;

        public MyViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.base_tool_api_content);
            status = itemView.findViewById(R.id.base_tool_api_status);
            subContent = itemView.findViewById(R.id.base_tool_api_sub_content);
        }
    }

    /**
     * Reads groupList directly, so it only reflects changes after notifyDataSetChanged, which
     * onPostExecute calls.
     */
    class MyBaseExpandableListAdapter extends BaseExpandableListAdapter {
        public int getGroupCount() {
            return groupList.size();
        }

        public int getChildrenCount(int groupPosition) {
            return groupList.get(groupPosition).manifestItems.size();
        }

        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return groupList.get(groupPosition).manifestItems.get(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one number, e.g. group 2, child 5 gives 205. Since
            // hasStableIds returns false, the list does not rely on these ids staying the same.
            return groupPosition * 100 + childPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Group rows are numbered from one, e.g. position 0 shows "1. " before the title. Rows are
         * recycled, so every field is reset on each bind.
         */
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            MyViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(AppApiCallProcedureActivity.this).inflate(R.layout.triver_api_analyzer_main_item, parent, false);
                viewHolder = new MyViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder)convertView.getTag();
            }
            viewHolder.content.setText(groupPosition + 1 + ". " + groupList.get(groupPosition).stageDesc);
            viewHolder.content.setTextColor(Color.WHITE);
            viewHolder.content.setLineSpacing(0, 1.2f);
            viewHolder.subContent.setVisibility(View.GONE);
            // The icon starts as success and switches to failure as soon as one item has a
            // negative status.
            viewHolder.status.setImageResource(R.drawable.base_triver_success_icon);
            viewHolder.status.setVisibility(View.VISIBLE);
            for (ManifestItem item : groupList.get(groupPosition).manifestItems) {
                if (item.status < 0) {
                    viewHolder.status.setImageResource(R.drawable.base_triver_fail_icon);
                    break;
                }
            }
            return viewHolder.itemView;
        }

        /**
         * Child rows show the item description, the detail text from extraInfo and a status icon,
         * indented 30dp from the group row.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            MyViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(AppApiCallProcedureActivity.this).inflate(R.layout.triver_api_analyzer_sub_item, parent, false);
                viewHolder = new MyViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder)convertView.getTag();
            }
            ManifestItem item = groupList.get(groupPosition).manifestItems.get(childPosition);
            viewHolder.content.setText(item.desc);
            viewHolder.content.setTextColor(Color.WHITE);
            // For "API调用" items, extraInfo is split on "____" and selected segments are labelled.
            // Index 5 is read after its "=", so a segment such as x=12 shows as 12 ms. A text with
            // too few segments, or no "=", throws; the row then shows the raw extraInfo.
            if (item.desc.startsWith("API调用")) {
                try {
                    String[] params = item.extraInfo.split("____");
                    StringBuilder strBuilder = new StringBuilder("【调用ID】").append(params[1]).append("\n")
                            .append("【入参】").append(params[3]).append("\n")
                            .append("【页面】").append(params[4]).append("\n")
                            .append("【耗时】").append(params[5].split("=")[1]).append(" ms\n")
                            .append("【返回】").append(params[6]);
                    viewHolder.subContent.setText(strBuilder.toString());
                } catch (Exception e) {
                    RVLogger.w(TAG, e.getMessage());
                    viewHolder.subContent.setText(item.extraInfo);
                }
            } else {
                viewHolder.subContent.setText(item.extraInfo);
            }
            viewHolder.subContent.setTextColor(Color.WHITE);
            viewHolder.status.setVisibility(View.VISIBLE);
            // -1 and 1 pick the fail and success icons; resource 0 clears the image for 0 and any
            // other value, so a recycled row keeps no stale icon.
            switch (item.status) {
                case -1:
                    viewHolder.status.setImageResource(R.drawable.base_triver_fail_icon);
                    break;
                case 0:
                    viewHolder.status.setImageResource(0);
                    break;
                case 1:
                    viewHolder.status.setImageResource(R.drawable.base_triver_success_icon);
                    break;
                default:
                    viewHolder.status.setImageResource(0);
                    break;
            }
            // Only the left padding is changed; the view's other paddings are read back so they
            // stay as inflated.
            viewHolder.itemView.setPadding(LogUtils.dpToPx(30, getApplicationContext()),
                viewHolder.itemView.getPaddingTop(), viewHolder.itemView.getPaddingRight(), viewHolder.itemView.getPaddingBottom());
            return viewHolder.itemView;
        }

        /**
         * Child rows only display text, so they are not selectable.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Returns the apiCallManifestItem value of the triverToolsConfig group, or null when the group
     * is missing or the value is empty; initGroup then adds only the built-in items.
     */
    public static String getTriverToolsManifestItem() {
        Map<String, String> toolsConfigs = RVProxy.get(IConfigProxy.class).getConfigsByGroup("triverToolsConfig");
        if (toolsConfigs == null) {
            return null;
        }
        String manifestItem = toolsConfigs.get("apiCallManifestItem");
        if (!TextUtils.isEmpty(manifestItem)) {
            return manifestItem;
        }
        return null;
    }
}
