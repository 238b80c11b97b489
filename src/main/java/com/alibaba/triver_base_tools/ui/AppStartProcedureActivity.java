/*
 * Builds a diagnostic screen that shows how a mini-app or SDK launch went, as an expandable list
 * of stages whose child rows are events matched from cached log files. onCreate fills a catalogue
 * of expected stages (groupList) and event templates (itemList), then starts a background task
 * that reads the log files. That task matches each log entry to the first template it fits and
 * copies the matched template into its stage group and into result; the UI thread then refreshes
 * the adapter. In "open" mode only error lines of the main log are read, and the visible stages
 * are rebuilt from groupSet, which collects only stages that logged errors. In other modes a list
 * of ErrorTip rules picks one hint to show above the list.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the whole pipeline in its fields: onCreate writes them on the UI thread, the background
 * task writes them next, and the adapter reads them, so the order of steps in onCreate matters.
 */
public class AppStartProcedureActivity extends AppCompatActivity {
    private static final String TAG = AppStartProcedureActivity.class.getSimpleName();

    /**
     * Hint banner filled by findPossibleErrorInfo; assigned in initView and shown only when a tip
     * matched.
     */
    private TextView mPossibleResultView;
    private MyBaseExpandableListAdapter adapter;

    /**
     * Stage groups in display order, read by the adapter on every call; in open mode onPostExecute
     * clears it and refills it from groupSet.
     */
    private List<ManifestGroup> groupList = new CopyOnWriteArrayList<>();
    /**
     * Stages that logged errors, filled while parsing in open mode. Because ManifestGroup equality
     * is by stage, a second error for the same stage adds nothing and the first description is
     * kept.
     */
    private Set<ManifestGroup> groupSet = new CopyOnWriteArraySet<>();
    /**
     * Event templates searched in insertion order, where the first entry whose eventId fits a log
     * wins. Configured entries are added before the built-in ones, so they shadow built-ins with
     * the same id. Templates are rewritten on each match.
     */
    private List<ManifestItem> itemList = new ArrayList<>();
    /**
     * Hint rules tried in insertion order; filled only when type is not "open".
     */
    private List<ErrorTip> errorTipList = new ArrayList<>();
    /**
     * Copies of every matched event in log order; loadLog returns this list and
     * findPossibleErrorInfo scans it.
     */
    private List<ManifestItem> result = new ArrayList<>();

    /**
     * Launch mode taken from the intent; "open" shows only failures. A missing extra makes it
     * null, which every "open".equals check treats as a non-open mode.
     */
    private String type = "open";

    /**
     * The catalogue and tips must exist before the parse starts, because the parse matches against
     * them. initView runs after the task starts, but onPostExecute is delivered through the UI
     * thread's queue and cannot run before onCreate returns, so adapter and banner are already
     * assigned.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_appstart_layout);

        // If reading the extras throws, group stays "" and matches no branch, and type keeps
        // whatever value it held before the failure.
        String group = "";
        try {
            Intent intent = getIntent();
            group = intent.getStringExtra("group");
            type = intent.getStringExtra("type");
        } catch (Throwable t) {
            RVLogger.e(Log.getStackTraceString(t));
        }
        initData(group, type);
        loadLogFromFile(group, type);
        initView();
    }

    /**
     * Tips are built only outside open mode. SDK stages are added before Triver stages, so when
     * both add groups (open mode with group "baichuan") the SDK stages come first.
     */
    private void initData(String group, String type) {
        if (!"open".equals(type)) {
            buildErrorTip();
        }
        initBcData(group);
        initTriverData(group, type);
    }

    /**
     * In open mode this registers only the AppInfo stage and its failure event, whatever the
     * group; that group is later replaced when onPostExecute rebuilds groupList from groupSet.
     * With group "triver" in other modes it builds the full launch timeline. Any other combination
     * adds nothing.
     */
    private void initTriverData(String group, String type) {
        if ("open".equals(type)) {
            groupList.add(ManifestGroup.build("AppInfo", "AppInfo获取"));
            itemList.add(ManifestItem.build("AppInfo", "APP_INFO_FAIL", "AppInfo获取失败", -1));
        } else if ("triver".equals(group)) {
            groupList.add(ManifestGroup.build("AppStart", "识别Url&容器启动"));
            groupList.add(ManifestGroup.build("AppInfo", "AppInfo获取"));
            groupList.add(ManifestGroup.build("Package", "包加载"));
            groupList.add(ManifestGroup.build("Render", "Render创建"));
            groupList.add(ManifestGroup.build("Worker", "Worker创建"));
            groupList.add(ManifestGroup.build("AppLoad", "App加载"));
            groupList.add(ManifestGroup.build("PageLoad", "Page加载"));
            groupList.add(ManifestGroup.build("FirstScreen", "首屏渲染"));
            groupList.add(ManifestGroup.build("DataPrefetch", "数据预取"));

            // Configured items are appended before the built-ins below, so a configured eventId is
            // matched first. An exception here stops reading further config entries and is only
            // logged; the built-ins are still added.
            try {
                String manifestJson = getTriverToolsManifestItem();

                JSONArray jsonArray = JSON.parseArray(manifestJson);
                if (null != jsonArray) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String stage = jsonObject.getString("stage");
                        String eventId = jsonObject.getString("eventId");
                        String eventDesc = jsonObject.getString("desc");
                        int status = jsonObject.getInteger("status");
                        itemList.add(ManifestItem.build(stage, eventId, eventDesc, status));
                    }
                }
            } catch (Exception e) {
                RVLogger.w(TAG, e.getMessage());
            }

            // Status 1 marks success, -1 failure and 0 a neutral step; the adapter turns the sign
            // into icons.
            itemList.add(ManifestItem.build("AppStart", "START_APP_BEGIN", "开始执行容器启动", 0));
            itemList.add(ManifestItem.build("AppStart", "START_APP_SUCCESS", "容器启动成功", 1));
            itemList.add(ManifestItem.build("AppStart", "START_APP_FAIL", "容器启动失败", -1));
            itemList.add(ManifestItem.build("AppStart", "RESTART_APP_BEGIN", "容器保活启动开始", 0));
            itemList.add(ManifestItem.build("AppStart", "RESTART_APP_SUCCESS", "容器保活启动成功", 1));
            itemList.add(ManifestItem.build("AppInfo", "APP_INFO_FAIL", "AppInfo获取失败", -1));
            itemList.add(ManifestItem.build("AppInfo", "APP_INFO_SUCCESS", "AppInfo获取成功", 1));
            itemList.add(ManifestItem.build("AppInfo", "APP_INFO_DESC", "本次使用的AppInfo信息 ", 0));
            itemList.add(ManifestItem.build("Package", "START_DOWNLOAD_APP", "开始下载包", 0));
            itemList.add(ManifestItem.build("Package", "DOWNLOAD_APP_SUCCESS", "下载包成功", 1));
            itemList.add(ManifestItem.build("Package", "DOWNLOAD_APP_FAILED", "下载包失败", -1));
            itemList.add(ManifestItem.build("Package", "EXIST_IN_CACHE", "包位于缓存中", 1));
            itemList.add(ManifestItem.build("Package", "START_INSTALL_APP", "开始解压包", 1));
            itemList.add(ManifestItem.build("Package", "INSTALL_APP_SUCCESS", "安装解压包成功", 1));
            itemList.add(ManifestItem.build("Package", "INSTALL_APP_FAILED", "安装解压包失败", -1));
            itemList.add(ManifestItem.build("Render", "CREATE_RENDER_FINISH", "Render创建完成", 1));
            itemList.add(ManifestItem.build("Render", "LOAD_URL_FINISH", "Render开始Load Html", 1));
            itemList.add(ManifestItem.build("Render", "renderFrameworkLoaded", "RenderAppx框架加载完成", 1));
            itemList.add(ManifestItem.build("Render", "PAGE_FINISH", "onPageFinished", 1));
            itemList.add(ManifestItem.build("Worker", "register_work_success", "registerWorker成功", 1));
            itemList.add(ManifestItem.build("Worker", "EXECUTE_JS_CONTEXT_FAIL", "加载JS执行环境失败", -1));
            itemList.add(ManifestItem.build("Worker", "APP_LOAD_CACHE_FAIL", "离线包加载至内存失败", -1));
            itemList.add(ManifestItem.build("AppLoad", "APP_LOADED", "App加载成功", 1));
            itemList.add(ManifestItem.build("PageLoad", "PAGE_LOADED", "页面加载成功", 1));
            itemList.add(ManifestItem.build("FirstScreen", "JSError", "页面JS执行出错", -1));
            itemList.add(ManifestItem.build("FirstScreen", "RV_JS_ERROR", "页面JS执行出错", -1));
            itemList.add(ManifestItem.build("FirstScreen", "PermissionFailed", "页面无权限打开", -1));
            itemList.add(ManifestItem.build("DataPrefetch", "PREFETCH_HIT", "数据预取已命中", 1));
            itemList.add(ManifestItem.build("DataPrefetch", "PREFETCH_MISS", "数据预取未命中", -1));
            itemList.add(ManifestItem.build("DataPrefetch", "PREFETCH_START", "数据预取开始执行", 1));
            itemList.add(ManifestItem.build("DataPrefetch", "PREFETCH_ERROR", "数据预取执行失败", -1));
        }
    }

    /**
     * Adds SDK init stages with one success and one failure event each, only for group "baichuan".
     * filterLogForBc matches these events to entries in the bc log by exact eventId.
     */
    private void initBcData(String group) {
        if (!"baichuan".equals(group)) {
            return;
        }
        groupList.add(ManifestGroup.build("SECURITY_SDK_INIT", "安全保镖初始化"));
        groupList.add(ManifestGroup.build("UT_SDK_INIT", "UT初始化"));
        groupList.add(ManifestGroup.build("MTOP_SDK_INIT", "MTOP初始化"));
        groupList.add(ManifestGroup.build("AD_SDK_INIT", "分佣初始化"));
        groupList.add(ManifestGroup.build("APPLINK_SDK_INIT", "流量海关初始化"));
        groupList.add(ManifestGroup.build("LOGIN_SDK_INIT", "登录初始化"));
        groupList.add(ManifestGroup.build("TRIVER_SDK_INIT", "Triver容器初始化"));
        groupList.add(ManifestGroup.build("WEBVIEW_SDK_INIT", "WebView容器初始化"));
        groupList.add(ManifestGroup.build("BASE_CONFIG_REQUEST", "基础配置请求"));
        groupList.add(ManifestGroup.build("SUITE_CONFIG_REQUEST", "套件配置请求"));

        itemList.add(ManifestItem.build("SECURITY_SDK_INIT", "SECURITY_INIT_SUCCESS", "安全保镖初始化成功", 1));
        itemList.add(ManifestItem.build("SECURITY_SDK_INIT", "SECURITY_INIT_FAIL", "安全保镖初始化失败", -1));
        itemList.add(ManifestItem.build("UT_SDK_INIT", "UT_INIT_SUCCESS", "UT初始化成功", 1));
        itemList.add(ManifestItem.build("UT_SDK_INIT", "UT_SDK_INIT", "UT初始化失败", -1));
        itemList.add(ManifestItem.build("MTOP_SDK_INIT", "MTOP_INIT_SUCCESS", "MTOP初始化成功", 1));
        itemList.add(ManifestItem.build("MTOP_SDK_INIT", "MTOP_INIT_FAIL", "MTOP初始化失败", -1));
        itemList.add(ManifestItem.build("AD_SDK_INIT", "AD_INIT_SUCCESS", "分佣初始化成功", 1));
        itemList.add(ManifestItem.build("AD_SDK_INIT", "AD_INIT_FAIL", "分佣初始化失败", -1));
        itemList.add(ManifestItem.build("APPLINK_SDK_INIT", "APPLINK_INIT_SUCCESS", "流量海关初始化成功", 1));
        itemList.add(ManifestItem.build("APPLINK_SDK_INIT", "APPLINK_INIT_FAIL", "流量海关初始化失败", -1));
        itemList.add(ManifestItem.build("LOGIN_SDK_INIT", "LOGIN_INIT_SUCCESS", "登录初始化成功", 1));
        itemList.add(ManifestItem.build("LOGIN_SDK_INIT", "LOGIN_INIT_FAIL", "登录初始化失败", -1));
        itemList.add(ManifestItem.build("TRIVER_SDK_INIT", "TRIVER_INIT_SUCCESS", "Triver容器初始化成功", 1));
        itemList.add(ManifestItem.build("TRIVER_SDK_INIT", "TRIVER_INIT_FAIL", "Triver容器初始化失败", -1));
        itemList.add(ManifestItem.build("WEBVIEW_SDK_INIT", "WEBVIEW_INIT_SUCCESS", "WebView容器初始化成功", 1));
        itemList.add(ManifestItem.build("WEBVIEW_SDK_INIT", "WEBVIEW_INIT_FAIL", "WebView容器初始化失败", -1));
        itemList.add(ManifestItem.build("BASE_CONFIG_REQUEST", "BASE_CONFIG_REQUEST_SUCCESS", "基础配置请求成功", 1));
        itemList.add(ManifestItem.build("BASE_CONFIG_REQUEST", "BASE_CONFIG_REQUEST_FAIL", "基础配置请求失败", -1));
        itemList.add(ManifestItem.build("SUITE_CONFIG_REQUEST", "SUITE_CONFIG_REQUEST_SUCCESS", "套件配置请求成功", 1));
        itemList.add(ManifestItem.build("SUITE_CONFIG_REQUEST", "SUITE_CONFIG_REQUEST_FAIL", "套件配置请求失败", -1));
    }

    /**
     * Parsing runs on the shared thread pool and results are applied on the UI thread. The
     * anonymous task keeps a reference to the activity until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadLogFromFile(String group, String type) {
        AsyncTask<Object, Object, List<ManifestItem>> task = new AsyncTask<Object, Object, List<ManifestItem>>() {
            @Override
            protected List<ManifestItem> doInBackground(Object... objects) {
                return loadLog(group);
            }

            @Override
            protected void onPostExecute(List<ManifestItem> manifestItems) {
                super.onPostExecute(manifestItems);
                // Outside open mode the matched events feed the hint search. In open mode
                // groupList is swapped for the groups in groupSet, in the order their stages first
                // logged an error; those groups already hold the copies added by the filters.
                if (!"open".equals(type)) {
                    findPossibleErrorInfo(manifestItems);
                } else {
                    groupList.clear();
                    groupList.addAll(groupSet);
                }
                // Until this runs, the list shows catalogue groups with no children.
                adapter.notifyDataSetChanged();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads both log files, then matches their entries against itemList. The toolStartTime marker
     * from the main log is the time origin for both filters and stays -1 if absent. The shared
     * result field is what gets returned.
     */
    private List<ManifestItem> loadLog(String group) {
        long toolStartTime = -1;
        List<LogInfo> logList = new ArrayList<>();
        List<BaseLogInfo> bcList = new ArrayList<>();
        loadBCLog(bcList);
        toolStartTime = loadTriverLog(toolStartTime, logList, group);
        filterLogForTriver(logList, toolStartTime, group);
        filterLogForBc(bcList, toolStartTime, group);
        return result;
    }

    private void loadBCLog(List<BaseLogInfo> bcList) {
        // Both log files sit in the same cache subdirectory, named by the MD5 string of
        // "currentApp". A missing file is only logged, which leaves bcList empty.
        File rootDir = new File(this.getCacheDir() + File.separator + MD5Util.getMD5String("currentApp"));
        File file = new File(rootDir, "bc_log");

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = "";
            while ((tempString = reader.readLine()) != null) {
                // The JSON of each line starts at its first '{', dropping any prefix; lines with
                // no brace or with invalid JSON are skipped.
                int jsonIndex = tempString.indexOf("{");
                if (-1 != jsonIndex) {
                    String json = tempString.substring(jsonIndex);
                    if (LogUtils.isJson(json)) {
                        BaseLogInfo info = JSON.parseObject(json, BaseLogInfo.class);
                        // In open mode, error-status entries register their stage in groupSet. An
                        // error from a stage not listed here registers nothing, so no visible
                        // group receives its event, although the event can still reach result.
                        if ("open".equals(type) && "error".equals(info.getStatus())
                        ) {
                            String stage = info.getStage();
                            if ("SECURITY_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "安全保镖初始化"));
                            } else if ("UT_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "UT初始化"));
                            } else if ("MTOP_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "MTOP初始化"));
                            } else if ("AD_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "分佣初始化"));
                            } else if ("APPLINK_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "流量海关初始化"));
                            } else if ("LOGIN_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "登录初始化"));
                            } else if ("TRIVER_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "Triver容器初始化"));
                            } else if ("WEBVIEW_SDK_INIT".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "WebView容器初始化"));
                            } else if ("BASE_CONFIG_REQUEST".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "基础配置请求"));
                            } else if ("SUITE_CONFIG_REQUEST".equals(stage)) {
                                groupSet.add(ManifestGroup.build(stage, "套件配置请求"));
                            }
                        }
                        // Every parsed entry is kept whatever the mode; filterLogForBc decides
                        // later which ones fit an event.
                        bcList.add(info);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            RVLogger.w(Log.getStackTraceString(e));
        } catch (IOException e) {
            RVLogger.w(Log.getStackTraceString(e));
        } finally {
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
     * Returns the value of the last toolStartTime# marker in the file, or the passed value (-1) if
     * none. One line can carry the marker, a flowLog entry or an errorLog entry.
     */
    private long loadTriverLog(long toolStartTime, List<LogInfo> logList, String group) {
        File rootDir = new File(this.getCacheDir() + File.separator + MD5Util.getMD5String("currentApp"));
        File file = new File(rootDir, "log");

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = "";
            while ((tempString = reader.readLine()) != null) {
                // Takes the text between the first and second '#', so "toolStartTime#1700" yields
                // 1700.
                if (tempString.contains("toolStartTime#")) {
                    toolStartTime = Long.parseLong(tempString.split("#")[1]);
                }
                int flowLogIndex = tempString.indexOf("flowLog");
                int errorLogIndex = tempString.indexOf("errorLog");
                // Open mode considers only errorLog lines, for any group, and ignores flowLog
                // lines.
                if ("open".equals(type)) {
                    if (errorLogIndex >= 0) {
                        try {
                            // The JSON begins two characters after the tag and ends at the last
                            // '}' of the line. With the tag at index 10, start is 10 + 8 + 2 = 20.
                            // With no '}', end is 0, which is below start, so the line is skipped.
                            int start = errorLogIndex + "errorLog".length() + 2;
                            int end = tempString.lastIndexOf("}") + 1;
                            if (end < start) {
                                continue;
                            }
                            String json = tempString.substring(start, end);
                            if (!LogUtils.isJson(json)) {
                                continue;
                            }
                            ErrorLogInfo errorLogInfo = JSON.parseObject(json, ErrorLogInfo.class);
                            if (null != errorLogInfo) {
                                // An AppInfo-subtype error makes the AppInfo stage visible in open
                                // mode.
                                if ("AppInfo".equals(errorLogInfo.subType)) {
                                    groupSet.add(ManifestGroup.build("AppInfo", "AppInfo获取"));
                                }
                                // Errors whose appId is this value are not collected in open mode,
                                // though an AppInfo subtype has already registered its stage
                                // above.
                                if ("66666692".equals(errorLogInfo.appId)) {
                                    continue;
                                }
                                logList.add(errorLogInfo);
                            }
                        } catch (Exception e) {
                            RVLogger.e(TAG, "run: " + tempString.replace("errorLog", ""), e);
                        }
                    }
                    // Open mode is finished with this line whether or not it held an error.
                    continue;
                }
                // Outside open mode flowLog is checked first, so a line containing both tags is
                // parsed as a flow log. Its JSON is the rest of the line after the tag plus two
                // characters, without cutting at the last '}'.
                if (flowLogIndex >= 0) {
                    try {
                        String json = tempString.substring(flowLogIndex + "flowLog".length() + 2);
                        if (!LogUtils.isJson(json)) {
                            continue;
                        }

                        // Only group "triver" collects main-log entries; for other groups the line
                        // is dropped after the JSON check.
                        if (!"triver".equals(group)) {
                            continue;
                        }
                        FlowLogInfo flowLogInfo = JSON.parseObject(json, FlowLogInfo.class);
                        logList.add(flowLogInfo);
                    } catch (Exception e) {
                        RVLogger.e(TAG, "run: " + tempString.replace("flowLog", ""), e);
                    }
                } else if (errorLogIndex >= 0) {
                    try {
                        int start = errorLogIndex + "errorLog".length() + 2;
                        int end = tempString.lastIndexOf("}") + 1;
                        if (end < start) {
                            continue;
                        }
                        String json = tempString.substring(start, end);
                        if (!LogUtils.isJson(json)) {
                            continue;
                        }

                        if (!"triver".equals(group)) {
                            continue;
                        }
                        ErrorLogInfo errorLogInfo = JSON.parseObject(json, ErrorLogInfo.class);

                        logList.add(errorLogInfo);
                    } catch (Exception e) {
                        RVLogger.e(TAG, "run: " + tempString.replace("errorLog", ""), e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            RVLogger.w(Log.getStackTraceString(e));
        } catch (IOException e) {
            RVLogger.w(Log.getStackTraceString(e));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    RVLogger.w(Log.getStackTraceString(e));
                }
            }
        }
        return toolStartTime;
    }

    /**
     * Configured tips go in first and the built-ins are appended either way, even if reading the
     * configured tips failed. findPossibleErrorInfo takes the first fitting tip for an event, so
     * configured tips win. Built-ins for the same event are ordered from specific to general.
     */
    private void buildErrorTip() {
        try {
            String errorTipJson = getTriverToolsErrorTip();

            JSONArray jsonArray = JSON.parseArray(errorTipJson);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String eventId = jsonObject.getString("errorId");
                String[] conditions = jsonObject.getJSONArray("conditions").toArray(new String[]{});
                String tip = jsonObject.getString("tip");
                errorTipList.add(ErrorTip.build(eventId, conditions, tip));
            }
        } catch (Exception e) {
            RVLogger.w(Log.getStackTraceString(e));
        }

        errorTipList.add(ErrorTip.build("START_APP_FAIL", new String[]{"appid is null"},
                "容器启动失败，请检查投放链接中appid是否为空"));
        errorTipList.add(ErrorTip.build("START_APP_FAIL", new String[]{"StartClient exception"},
                "容器启动失败，发生Crash,请联系容器侧同学排查"));
        // Example: an APP_INFO_FAIL event whose extraInfo contains both "get appInfo from net" and
        // "\"errorCode\":\"200\"" fails the 144 rule above and matches this one. The generic rule
        // further down is reached only when no error code fits.
        errorTipList.add(ErrorTip.build("APP_INFO_FAIL", new String[]{"get appInfo from net", "\"errorCode\":\"144\""},
                "查询AppInfo出错:请检查联系应用开发者，确认是否有预览权限"));
        errorTipList.add(ErrorTip.build("APP_INFO_FAIL", new String[]{"get appInfo from net", "\"errorCode\":\"200\""},
                "查询AppInfo出错:线上包信息不存在，请确认：\n1.投放链接的appId是否正确 \n2.该AppId的小程序是否发布到线上"));
        errorTipList.add(ErrorTip.build("APP_INFO_FAIL", new String[]{"get appInfo from net", "\"errorCode\":\"140\""},
                "developerVersion包不存在,稍等几分钟重试一下. \n仍然报错的话，请反馈错误信息到接入群"));
        errorTipList.add(ErrorTip.build("APP_INFO_FAIL", new String[]{"\"errorCode\":\"ANDROID_SYS_LOGIN_CANCEL\""},
                "查询AppInfo出错,账号未登录,请登录后查看"));
        errorTipList.add(ErrorTip.build("APP_INFO_FAIL", new String[]{"\"errorCode\":\"ANDROID_SYS_NETWORK_ERROR\""},
                "查询AppInfo出错,网络出错，请检查网络连接"));
        // Fallback for any AppInfo network failure that no rule with an error code matched.
        errorTipList.add(ErrorTip.build("APP_INFO_FAIL", new String[]{"get appInfo from net"},
                "查询AppInfo出错,请反馈错误信息到接入群"));
        errorTipList.add(ErrorTip.build("DOWNLOAD_APP_FAILED", new String[]{"three times over"},
                "小程序包下载失败，请反馈错误信息到接入群"));
        errorTipList.add(ErrorTip.build("INSTALL_APP_FAILED", new String[]{"use http cannot get packageUrl"},
                "获取小程序包地址失败，请反馈错误信息到接入群"));
        // The empty keyword is contained in every string, so any JSError event gets this tip.
        errorTipList.add(ErrorTip.build("JSError", new String[]{""},
                "页面JSError，请检测报错信息，确认是否有影响"));
        errorTipList.add(ErrorTip.build("PermissionFailed", new String[]{"page permission deny"},
                "要访问的页面地址无权限打开，请检查是否配置了域名白名单"));
    }

    /**
     * Reads key appLaunchErrorTips from config group triverToolsConfig; returns null when the
     * group is missing or the value is empty. The expected value is a JSON array of objects with
     * errorId, a conditions string array and tip.
     */
    public static String getTriverToolsErrorTip() {
        IConfigProxy proxy = RVProxy.get(IConfigProxy.class);
        Map<String, String> toolsConfigs = proxy.getConfigsByGroup("triverToolsConfig");
        if (toolsConfigs != null) {
            String config = toolsConfigs.get("appLaunchErrorTips");
            if (!TextUtils.isEmpty(config)) {
                return config;
            }
        }
        return null;
    }

    /**
     * For each log in file order, this scans itemList for the first template that fits, rewrites
     * the template's extraInfo and time, and copies it into the first group with the same stage
     * and into result. toolStartTime is a local copy, so an origin found here does not reach
     * filterLogForBc.
     */
    private void filterLogForTriver(List<LogInfo> logList, long toolStartTime, String group) {
        for (LogInfo log : logList) {
            for (ManifestItem manifestItem : itemList) {
                if (log instanceof FlowLogInfo) {
                    String eventId = ((FlowLogInfo) log).eventId;
                    // A flow log fits when its eventId equals the template's eventId, ignoring
                    // case; an empty eventId fits nothing.
                    if (!(TextUtils.isEmpty(eventId) || !eventId.equalsIgnoreCase(manifestItem.eventId))) {
                        manifestItem.extraInfo = log.appId + " : " + ((FlowLogInfo) log).info;
                        // If the file had no marker, the first START_APP_BEGIN or
                        // RESTART_APP_BEGIN flow log becomes the origin; this loop sets no time on
                        // logs before it.
                        if (toolStartTime == -1 && (TextUtils.equals(((FlowLogInfo) log).eventId, "START_APP_BEGIN")
                                || TextUtils.equals(((FlowLogInfo) log).eventId, "RESTART_APP_BEGIN"))) {
                            toolStartTime = ((FlowLogInfo) log).timeStamp;
                        }
                        // For APP_INFO_DESC the log's ext is appended after the info text.
                        if (((FlowLogInfo) log).eventId.equalsIgnoreCase("APP_INFO_DESC")) {
                            manifestItem.extraInfo += (((FlowLogInfo) log).ext);
                        }
                        // EXIST_IN_CACHE for this appId stops here and never reaches a group or
                        // result, though the template's extraInfo has already been rewritten.
                        if (((FlowLogInfo) log).eventId.equalsIgnoreCase("EXIST_IN_CACHE")
                                && TextUtils.equals(log.appId, "66666692")) {
                            break;
                        }
                        // Times are relative: an origin of 1000 and a timestamp of 1350 give 350
                        // ms.
                        if (toolStartTime != -1) {
                            manifestItem.time = ((FlowLogInfo) log).timeStamp - toolStartTime;
                        }
                        // Only the first group with a matching stage gets a copy. The copy
                        // snapshots extraInfo and time, so later rewrites of the template leave
                        // shown rows unchanged.
                        for (ManifestGroup manifestGroup : groupList) {
                            if (TextUtils.equals(manifestGroup.stage, manifestItem.stage)) {
                                manifestGroup.manifestItems.add(ManifestItem.build(manifestItem));
                                break;
                            }
                        }
                        result.add(ManifestItem.build(manifestItem));
                        break;
                    }
                } else if (log instanceof ErrorLogInfo) {
                    String subType = ((ErrorLogInfo) log).subType;
                    String errorCode = ((ErrorLogInfo) log).errorCode;
                    // An error log fits when its subType or its errorCode equals the template's
                    // eventId, ignoring case. For example, errorCode "APP_INFO_FAIL" fits the
                    // APP_INFO_FAIL template whatever its subType.
                    if (
                            !(TextUtils.isEmpty(subType) || !subType.equalsIgnoreCase(manifestItem.eventId))
                                    || !(TextUtils.isEmpty(errorCode) || !errorCode.equalsIgnoreCase(manifestItem.eventId))
                    ) {
                        manifestItem.extraInfo = log.appId + " : " + ((ErrorLogInfo) log).errorMsg + (log.ext);
                        // Error logs also need a positive timestamp before a relative time is set.
                        if (toolStartTime != -1 && log.timeStamp > 0) {
                            manifestItem.time = ((ErrorLogInfo) log).timeStamp - toolStartTime;
                        }
                        // In open mode copies go to groupSet, whose groups become the displayed
                        // ones; an event whose stage is not in the set gets no row but still
                        // reaches result.
                        if ("open".equals(type)) {
                            for (ManifestGroup manifestGroup : groupSet) {
                                if (TextUtils.equals(manifestGroup.stage, manifestItem.stage)) {
                                    manifestGroup.manifestItems.add(ManifestItem.build(manifestItem));
                                    break;
                                }
                            }
                        } else {
                            for (ManifestGroup manifestGroup : groupList) {
                                if (TextUtils.equals(manifestGroup.stage, manifestItem.stage)) {
                                    manifestGroup.manifestItems.add(ManifestItem.build(manifestItem));
                                    break;
                                }
                            }
                        }
                        result.add(ManifestItem.build(manifestItem));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A bc entry fits a template by exact, case-sensitive eventId. extraInfo is rebuilt from the
     * entry's logs map, one "key: value" line per pair, followed by a fixed support line.
     */
    private void filterLogForBc(List<BaseLogInfo> logList, long toolStartTime, String group) {
        for (BaseLogInfo log : logList) {
            for (ManifestItem manifestItem : itemList) {
                if (log.getEventId().equals(manifestItem.eventId)) {
                    if ("open".equals(type)) {
                        for (ManifestGroup manifestGroup : groupSet) {
                            if (TextUtils.equals(manifestGroup.stage, manifestItem.stage)) {
                                StringBuilder builder = new StringBuilder();
                                // A stage that logged no details has no logs.
                                if (null != log.getLogs()) {
                                    for (Map.Entry<String, String> map : log.getLogs().entrySet()) {
                                        builder.append(map.getKey()).append(": ").append(map.getValue()).append("\n");
                                    }
                                }
                                // Example: logs {code: 10} give "code: 10\n" followed by this
                                // support text.
                                builder.append("技术支持: 请根据错误码到答疑群@答疑机器人");
                                manifestItem.extraInfo = builder.toString();
                                manifestGroup.manifestItems.add(ManifestItem.build(manifestItem));
                                break;
                            }
                        }
                    } else {
                        for (ManifestGroup manifestGroup : groupList) {
                            if (TextUtils.equals(manifestGroup.stage, manifestItem.stage)) {
                                StringBuilder builder = new StringBuilder();
                                // A stage that logged no details has no logs.
                                if (null != log.getLogs()) {
                                    for (Map.Entry<String, String> map : log.getLogs().entrySet()) {
                                        builder.append(map.getKey()).append(": ").append(map.getValue()).append("\n");
                                    }
                                }
                                builder.append("技术支持: 请根据错误码到答疑群@答疑机器人");
                                manifestItem.extraInfo = builder.toString();
                                manifestGroup.manifestItems.add(ManifestItem.build(manifestItem));
                                break;
                            }
                        }
                    }
                    // The copy reaches result even when no group with the stage exists.
                    result.add(ManifestItem.build(manifestItem));
                    break;
                }
            }
        }
    }

    /**
     * Reads key appLaunchManifestItem from config group triverToolsConfig; returns null when the
     * group is missing or the value is empty. The expected value is a JSON array of objects with
     * stage, eventId, desc and an integer status.
     */
    public static String getTriverToolsManifestItem() {
        IConfigProxy proxy = RVProxy.get(IConfigProxy.class);
        Map<String, String> toolsConfigs = proxy.getConfigsByGroup("triverToolsConfig");
        if (toolsConfigs != null) {
            String config = toolsConfigs.get("appLaunchManifestItem");
            if (!TextUtils.isEmpty(config)) {
                return config;
            }
        }
        return null;
    }

    /**
     * For each matched event in order, this finds the first tip with the same eventId whose
     * keywords all appear in extraInfo. A later event's match replaces an earlier one, so the last
     * event with a tip decides the text. A match is shown in red and counted; with no match the
     * banner is hidden.
     */
    private void findPossibleErrorInfo(List<ManifestItem> manifestItemList) {
        String result = null;
        for (ManifestItem item : manifestItemList) {
            for (ErrorTip tip : errorTipList) {
                if (TextUtils.equals(item.eventId, tip.eventId)) {
                    boolean match = true;
                    // A tip with null or no keywords matches on eventId alone.
                    if (tip.keyWords != null && tip.keyWords.length > 0) {
                        for (String key : tip.keyWords) {
                            // When extraInfo is null no keyword is checked, so the tip still
                            // matches.
                            if (item.extraInfo != null) {
                                if (!item.extraInfo.contains(key)) {
                                    match = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (match) {
                        result = tip.tip;
                        break;
                    }
                }
            }
        }
        if (result != null) {
            mPossibleResultView.setText(result);
            mPossibleResultView.setTextColor(Color.RED);
            mPossibleResultView.setVisibility(View.VISIBLE);

            // Reports the chosen hint text as a counter under TriverAnalyzerTools / launch_tip.
            ITriverAppMonitorProxy proxy = RVProxy.get(ITriverAppMonitorProxy.class);
            proxy.trackCounter("TriverAnalyzerTools", "launch_tip", 1, result);
        } else {
            mPossibleResultView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs before background results arrive, so the first draw shows only catalogue groups, with
     * no children.
     */
    private void initView() {
        mPossibleResultView = findViewById(R.id.base_tool_start_result);
        ExpandableListView expandableListView = findViewById(R.id.base_tool_start_expanded_list);

        // Removes the default expand arrow, because getGroupView draws its own fold and unfold
        // icon.
        expandableListView.setGroupIndicator(null);
        adapter = new MyBaseExpandableListAdapter();
        expandableListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads groupList on every call, so refilling it and calling notifyDataSetChanged is enough to
     * redraw.
     */
    class MyBaseExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupList.get(groupPosition).manifestItems.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupList.get(groupPosition).manifestItems.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id, for example group 2, child 3 gives 203.
            return groupPosition * 100 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return super.getChildType(groupPosition, childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            if (convertView == null) {
                View view = LayoutInflater.from(AppStartProcedureActivity.this).inflate(
                        R.layout.triver_analyzer_start_main_item, parent, false);
                holder = new MyViewHolder(view);
                convertView = holder.itemView;
                view.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            // Connector lines form a timeline: the first group has no upper line and the last
            // group has no lower line.
            if (groupPosition == 0) {
                holder.topLine.setVisibility(View.INVISIBLE);
            } else {
                holder.topLine.setVisibility(View.VISIBLE);
            }
            if (groupPosition == groupList.size() - 1) {
                holder.bottomLine.setVisibility(View.INVISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }

            if (isExpanded) {
                holder.collapseActionView.setImageResource(R.drawable.base_triver_tools_unfold);
            } else {
                holder.collapseActionView.setImageResource(R.drawable.base_triver_tools_fold);
            }

            // The header time comes from the first child, the earliest match; 0 or -1 means no
            // time, so only the description is shown.
            if (!groupList.get(groupPosition).manifestItems.isEmpty()) {
                ManifestItem item = groupList.get(groupPosition).manifestItems.get(0);
                if (item != null) {
                    if (-1 == item.time || 0 == item.time) {
                        holder.content.setText(groupList.get(groupPosition).stageDesc);
                    } else {
                        holder.content.setText(groupList.get(groupPosition).stageDesc + " @" + item.time + "ms");
                    }
                } else {
                    holder.content.setText(groupList.get(groupPosition).stageDesc);
                }
            } else {
                holder.content.setText(groupList.get(groupPosition).stageDesc);
            }

            holder.status.setVisibility(View.VISIBLE);
            // Any child with a negative status marks the group as failed and ends the scan;
            // otherwise any positive status marks success, and with neither the neutral icon is
            // used.
            boolean error = false;
            boolean success = false;
            for (ManifestItem info : groupList.get(groupPosition).manifestItems) {
                if (info.status < 0) {
                    error = true;
                    break;
                }
                if (info.status > 0) {
                    success = true;
                }
            }
            // In open mode a group with no failed child is hidden entirely by setting its row to
            // GONE.
            if ("open".equals(type)) {
                if (error) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.base_triver_fail_icon);
                } else {
                    holder.itemView.setVisibility(View.GONE);
                }
            } else {
                if (error) {
                    holder.status.setImageResource(R.drawable.base_triver_fail_icon);
                } else if (success) {
                    holder.status.setImageResource(R.drawable.base_triver_success_icon);
                } else {
                    holder.status.setImageResource(R.drawable.base_triver_normal_icon);
                }
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            MyViewItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(AppStartProcedureActivity.this).
                        inflate(R.layout.triver_analyzer_start_sub_item, parent, false);
                holder = new MyViewItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MyViewItemHolder) convertView.getTag();
            }

            ManifestItem item = groupList.get(groupPosition).manifestItems.get(childPosition);

            // Same time rule as the header, for example "desc @ 350ms".
            if (item.time == 0 || -1 == item.time) {
                holder.content.setText(item.eventDesc);
            } else {
                holder.content.setText(item.eventDesc + " @ " + item.time + "ms");
            }
            holder.subContent.setText(item.extraInfo);

            holder.status.setVisibility(View.VISIBLE);
            // Only failures get an icon; resource 0 clears the image for neutral and success rows.
            switch (item.status) {
                case -1:
                    holder.status.setImageResource(R.drawable.base_triver_fail_icon);
                    break;
                case 0:
                    holder.status.setImageResource(0);
                    break;
                case 1:
                    holder.status.setImageResource(0);
                    break;
            }
            return holder.itemView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Hint rule: applies to an event with this eventId whose extraInfo contains every keyword.
     */
    static class ErrorTip {
        public String eventId;
        public String[] keyWords;
        public String tip;

        static ErrorTip build(String eventId, String[] keyWords, String tip) {
            ErrorTip item = new ErrorTip();
            item.eventId = eventId;
            item.keyWords = keyWords;
            item.tip = tip;
            return item;
        }
    }

    /**
     * A stage key with its display text and the event copies matched to it.
     */
    static class ManifestGroup {
        public String stage;
        public String stageDesc;
        /**
         * Receives copies of the matched items in log order, so the first entry is the earliest
         * match. The background parse adds to it while the adapter may read it.
         */
        public List<ManifestItem> manifestItems = new CopyOnWriteArrayList<>();

        static ManifestGroup build(String stage, String stageDesc) {
            ManifestGroup group = new ManifestGroup();
            group.stage = stage;
            group.stageDesc = stageDesc;
            return group;
        }

        /**
         * One group a stage, so groupSet keeps a stage that logged several errors once.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof ManifestGroup && TextUtils.equals(stage, ((ManifestGroup) other).stage);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(stage);
        }
    }

    /**
     * Event template or snapshot. The sign of status drives the icons, time is milliseconds since
     * the launch origin and stays 0 when unset, and extraInfo carries the log detail.
     */
    static class ManifestItem {
        public String stage;
        public String eventDesc;
        public String eventId;
        public int status;
        public String extraInfo;
        public long time;

        static ManifestItem build(String stage, String eventId, String eventDesc, int status) {
            ManifestItem info = new ManifestItem();
            info.stage = stage;
            info.eventId = eventId;
            info.eventDesc = eventDesc;
            info.status = status;
            return info;
        }

        /**
         * Copies all six fields, so groups and result keep a snapshot while the template is
         * rewritten by later matches.
         */
        static ManifestItem build(ManifestItem other) {
            ManifestItem info = build(other.stage, other.eventId, other.eventDesc, other.status);
            info.extraInfo = other.extraInfo;
            info.time = other.time;
            return info;
        }
    }

    /**
     * group ViewHolder
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public View topLine;
        public View bottomLine;
        public ImageView collapseActionView;
        public TextView content;
        public TextView subContent;
        public ImageView status;

        /**
         * Looks up the header row's views once per inflated row so that recycled rows reuse them.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            topLine = itemView.findViewById(R.id.base_tool_top_line);
            bottomLine = itemView.findViewById(R.id.base_tool_bottom_line);
            collapseActionView = itemView.findViewById(R.id.base_tool_collapseActionView);
            content = itemView.findViewById(R.id.base_tool_main_content);
            status = itemView.findViewById(R.id.base_tool_status);
            subContent = itemView.findViewById(R.id.base_tool_sub_content);
        }
    }

    /**
     * item ViewHolder
     */
    class MyViewItemHolder extends RecyclerView.ViewHolder {
        public View line;
        public TextView content;
        public TextView subContent;
        public ImageView status;

        /**
         * Looks up the child row's views once per inflated row so that recycled rows reuse them.
         */
        public MyViewItemHolder(View itemView) {
            super(itemView);
            line = itemView.findViewById(R.id.base_tool_line);
            content = itemView.findViewById(R.id.base_tool_item_main_content);
            status = itemView.findViewById(R.id.base_tool_item_status);
            subContent = itemView.findViewById(R.id.base_tool_item_sub_content);
        }
    }
}
