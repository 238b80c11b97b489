/*
 * Robolectric tests for the launch screen. Each test writes the cached "log" file and, for
 * baichuan, the "bc_log" file, opens the screen through LaunchScreen.start, and checks the text of
 * its stage groups, child rows, icons and tip. In triver mode flow and error logs are read, and
 * each event is timed from a start marker or from the first START_APP_BEGIN. In baichuan mode the
 * SDK init stages are filled from bc lines. Host config can add manifest items and tips, and
 * malformed config or log lines are expected to leave the built-ins working.
 */
package com.alibaba.triver_base_tools.ui;

import static com.alibaba.triver_base_tools.LaunchScreen.counters;
import static com.alibaba.triver_base_tools.LaunchScreen.show;
import static com.alibaba.triver_base_tools.LaunchScreen.start;
import static com.alibaba.triver_base_tools.LaunchScreen.writeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.triver_base_tools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartProcedureActivityTest {

    /**
     * A flowLog line. The expected child rows show it as "3000 : info", with "@ N ms" giving its
     * time after the start.
     */
    private static String flow(String eventId, String info, long timeStamp) {
        return "I/Triver: flowLog: {'appId':'3000','eventId':'" + eventId + "','info':'" + info + "','timeStamp':" + timeStamp + "}";
    }

    /**
     * ext is inserted raw, so it may be a JSON object or a quoted string. The detail appends it to
     * errorMsg with no space, for example "get appInfo from net{"errorCode":"144"}".
     */
    private static String error(String subType, String errorCode, String errorMsg, String ext, long timeStamp) {
        return "E/Triver: errorLog: {'appId':'3000','subType':'" + subType + "','errorCode':'" + errorCode
                + "','errorMsg':'" + errorMsg + "','ext':" + ext + ",'timeStamp':" + timeStamp + "}";
    }

    /**
     * A bc_log line after a time prefix. Its logs {errorCode:-7} are expected as "errorCode: -7"
     * followed by a support line.
     */
    private static String bc(String stage, String eventId, String status) {
        return "10:00:00 bc: {'stage':'" + stage + "','eventId':'" + eventId + "','status':'" + status
                + "','logs':{'errorCode':'-7'}}";
    }

    private static String startTriver(Map<String, String> config) throws Exception {
        return show(start(AppStartProcedureActivity.class, "triver", null, config));
    }

    @Test
    public void triverStartShowsEachStageWithTimesIconsAndTheGuessedCause() throws Exception {
        // toolStartTime#1000 sets the start, so the events at 1100, 1200 and 1350 appear at 100,
        // 200 and 350 ms. The begin event at 1000 shows no time.
        writeLines("log", "toolStartTime#1000",
                flow("START_APP_BEGIN", "url=https://m.example.com", 1000),
                flow("DOWNLOAD_APP_SUCCESS", "pkg", 1100),
                flow("INSTALL_APP_FAILED", "disk full", 1150),
                flow("APP_LOADED", "app loaded", 1350),
                error("AppInfo", "APP_INFO_FAIL", "get appInfo from net", "{'errorCode':'144'}", 1200));
        Activity activity = start(AppStartProcedureActivity.class, "triver", null, null);
        String screen = show(activity);

        // Nine groups are expected, including stages such as 数据预取 that received no event.
        assertEquals(9, activity.<ExpandableListView>findViewById(R.id.base_tool_start_expanded_list)
                .getExpandableListAdapter().getGroupCount());
        assertTrue(screen, screen.contains("[base_triver_normal_icon] 识别Url&容器启动\n    [none] 开始执行容器启动\n"
                + "        3000 : url=https://m.example.com\n"));
        assertTrue(screen, screen.contains("[base_triver_fail_icon] AppInfo获取 @200ms\n"
                + "    [base_triver_fail_icon] AppInfo获取失败 @ 200ms\n        3000 : get appInfo from net{\"errorCode\":\"144\"}\n"));
        // One failed event marks the whole stage as failed, whatever succeeded in it.
        assertTrue(screen, screen.contains("[base_triver_fail_icon] 包加载 @100ms\n    [none] 下载包成功 @ 100ms\n"));
        // The App加载 group has the success icon and is titled with its event's 350 ms.
        assertTrue(screen, screen.contains("[base_triver_success_icon] App加载 @350ms\n"));
        assertTrue(screen, screen.contains("[base_triver_normal_icon] 数据预取\n"));

        // Built-in tip for APP_INFO_FAIL when ext carries errorCode 144.
        String tip = "查询AppInfo出错:请检查联系应用开发者，确认是否有预览权限";
        TextView tipView = activity.findViewById(R.id.base_tool_start_result);
        assertTrue(screen, screen.startsWith("tip: " + tip + "\n"));
        // A shown tip is opaque red and is reported once as a "launch_tip" counter.
        assertEquals(0xFFFF0000, tipView.getCurrentTextColor());
        assertEquals(Collections.singletonList("launch_tip: " + tip), counters);
    }

    @Test
    public void baichuanStartFillsTheSdkInitStagesFromTheBcLog() throws Exception {
        // A stage may log no details: its line has no "logs".
        writeLines("bc_log", bc("SECURITY_SDK_INIT", "SECURITY_INIT_SUCCESS", "success"),
                "10:00:01 bc: {'stage':'UT_SDK_INIT','eventId':'UT_INIT_SUCCESS','status':'success'}",
                bc("MTOP_SDK_INIT", "MTOP_INIT_FAIL", "error"));
        // A triver flow log is written as well. The expected baichuan screen has no 识别Url&容器启动
        // group, so that log is not read.
        writeLines("log", flow("START_APP_BEGIN", "triver only", 1000));
        String screen = show(start(AppStartProcedureActivity.class, "baichuan", null, null));

        // The stages come in a fixed order, each with the icon of its bc status: success, error,
        // or normal when no bc line names it. Rows of successful events have no icon.
        assertEquals("tip: (hidden)\n"
                + "[base_triver_success_icon] 安全保镖初始化\n    [none] 安全保镖初始化成功\n"
                + "        errorCode: -7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "[base_triver_success_icon] UT初始化\n    [none] UT初始化成功\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "[base_triver_fail_icon] MTOP初始化\n    [base_triver_fail_icon] MTOP初始化失败\n"
                + "        errorCode: -7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "[base_triver_normal_icon] 分佣初始化\n[base_triver_normal_icon] 流量海关初始化\n"
                + "[base_triver_normal_icon] 登录初始化\n[base_triver_normal_icon] Triver容器初始化\n"
                + "[base_triver_normal_icon] WebView容器初始化\n[base_triver_normal_icon] 基础配置请求\n"
                + "[base_triver_normal_icon] 套件配置请求\n", screen);
    }

    @Test
    public void openModeShowsOnlyTheStagesThatFailed() throws Exception {
        // UT_SDK_INIT, with status error, is the only failed SDK stage.
        writeLines("bc_log", bc("SECURITY_SDK_INIT", "SECURITY_INIT_SUCCESS", "success"),
                bc("UT_SDK_INIT", "UT_SDK_INIT", "error"));
        // The flowLog APP_INFO_FAIL is not expected on screen; only the error log's AppInfo
        // failure is.
        writeLines("log", flow("APP_INFO_FAIL", "flow logs are not read", 900),
                error("AppInfo", "APP_INFO_FAIL", "get appInfo from net", "'timeout'", 1200));
        String screen = show(start(AppStartProcedureActivity.class, "baichuan", "open", null));

        // Only the failed stages are listed, without times, and the string ext 'timeout' is
        // appended unquoted.
        assertEquals("tip: (hidden)\n"
                + "[base_triver_fail_icon] UT初始化\n    [base_triver_fail_icon] UT初始化失败\n"
                + "        errorCode: -7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "[base_triver_fail_icon] AppInfo获取\n    [base_triver_fail_icon] AppInfo获取失败\n"
                + "        3000 : get appInfo from nettimeout\n", screen);
    }

    @Test
    public void hostConfigAddsManifestItemsAndTipsThatWinOverTheBuiltInOnes() throws Exception {
        Map<String, String> config = new HashMap<>();
        // Adds RENDER_GPU_FAIL to stage Render; the screen is expected to show it under
        // "Render创建".
        config.put("appLaunchManifestItem", "[{\"stage\":\"Render\",\"eventId\":\"RENDER_GPU_FAIL\",\"desc\":\"GPU失败\",\"status\":-1}]");
        // A tip for APP_INFO_FAIL under the condition "get appInfo", which matches this errorMsg.
        // It is expected over the built-in errorCode 144 tip.
        config.put("appLaunchErrorTips", "[{\"errorId\":\"APP_INFO_FAIL\",\"conditions\":[\"get appInfo\"],\"tip\":\"配置的提示\"}]");
        writeLines("log", flow("RENDER_GPU_FAIL", "no gpu", 0),
                error("AppInfo", "APP_INFO_FAIL", "get appInfo from net", "{'errorCode':'144'}", 0));
        String screen = startTriver(config);

        assertTrue(screen, screen.startsWith("tip: 配置的提示\n"));
        assertTrue(screen, screen.contains("[base_triver_fail_icon] Render创建\n    [base_triver_fail_icon] GPU失败\n"));
    }

    @Test
    public void tipOfTheLastMatchedEventIsShownAndAKeywordTipBeatsTheGenericOne() throws Exception {
        // Two AppInfo failures: code 200 has a keyword tip and 999 has none. The later one
        // decides, which gives the generic AppInfo tip.
        writeLines("log", error("AppInfo", "APP_INFO_FAIL", "get appInfo from net", "{'errorCode':'200'}", 0),
                error("AppInfo", "APP_INFO_FAIL", "get appInfo from net", "{'errorCode':'999'}", 0));
        assertTrue(startTriver(null).startsWith("tip: 查询AppInfo出错,请反馈错误信息到接入群\n"));

        // Rewrites the log with only the code 200 failure, which brings up that code's own tip.
        writeLines("log", error("AppInfo", "APP_INFO_FAIL", "get appInfo from net", "{'errorCode':'200'}", 0));
        assertTrue(startTriver(null).startsWith("tip: 查询AppInfo出错:线上包信息不存在"));
    }

    @Test
    public void withoutAStartMarkerTimesCountFromTheFirstStartAppBegin() throws Exception {
        // No toolStartTime marker, so times count from 5000: the second begin is at 100 ms and
        // PAGE_LOADED at 420 ms.
        writeLines("log", flow("START_APP_BEGIN", "first", 5000),
                flow("START_APP_BEGIN", "second", 5100),
                flow("PAGE_LOADED", "index", 5420));
        String screen = startTriver(null);

        // Both begin events share one group, and only the first has no time.
        assertTrue(screen, screen.contains("[none] 开始执行容器启动\n        3000 : first\n"
                + "    [none] 开始执行容器启动 @ 100ms\n"));
        assertTrue(screen, screen.contains("[base_triver_success_icon] Page加载 @420ms\n"));
    }

    @Test
    public void missingLogsNonJsonLinesAndMalformedConfigLeaveTheBuiltInsWorking() throws Exception {
        String empty = startTriver(null);
        // With no log, the stage groups still show with normal icons.
        assertTrue(empty, empty.startsWith("tip: (hidden)\n[base_triver_normal_icon] 识别Url&容器启动\n"));
        // No line is indented, so no group has a child row.
        assertFalse(empty, empty.contains("    "));

        Map<String, String> config = new HashMap<>();
        config.put("appLaunchManifestItem", "[{\"stage\":");
        config.put("appLaunchErrorTips", "not json");
        // Two lines that are not JSON, followed by two valid flow logs, read under malformed
        // config.
        writeLines("log", "I/Triver: flowLog: {broken", "I/Triver: errorLog: no json here}",
                flow("APP_LOADED", "ok", 0), flow("JSError", "ReferenceError", 0));
        String screen = startTriver(config);
        // JSError is expected to give its page tip, and App加载 still fills from APP_LOADED.
        assertTrue(screen, screen.startsWith("tip: 页面JSError，请检测报错信息，确认是否有影响\n"));
        assertTrue(screen, screen.contains("[base_triver_success_icon] App加载\n    [none] App加载成功\n        3000 : ok\n"));
    }
}
