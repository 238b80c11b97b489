/*
 * Robolectric tests for the API-call screen. Each test writes a cached log with
 * LaunchScreen.writeLines and opens the screen in group "triver" or "baichuan", sometimes in type
 * "open" and sometimes with host config. It then compares the text that LaunchScreen.show reads
 * back from the views. The helpers build logcat-style lines whose JSON uses ' for ", which
 * writeLines turns into ". The expected strings fix the grouping, row titles, icons, child
 * details, the tip and the counter the screen tracks; one test instead holds back the background
 * parse to check when the adapter sees its result.
 */
package com.alibaba.triver_base_tools.ui;

import static com.alibaba.triver_base_tools.LaunchScreen.counters;
import static com.alibaba.triver_base_tools.LaunchScreen.show;
import static com.alibaba.triver_base_tools.LaunchScreen.start;
import static com.alibaba.triver_base_tools.LaunchScreen.writeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.triver.kit.api.proxy.IConfigProxy;
import com.alibaba.triver_base_tools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppApiCallProcedureActivityTest {

    /**
     * A flowLog line whose info holds six fields split by "____": call ID, API name, params, page,
     * "cost=N" and result. The first test expects them as 【调用ID】, 【入参】, 【页面】, 【耗时】N ms and 【返回】,
     * so "cost=12" shows as "12 ms".
     */
    private static String flow(String eventId, String info) {
        return "I/Triver: flowLog: {'appId':'3000','eventId':'" + eventId + "','info':'" + info + "','ext':'e','timeStamp':1}";
    }

    /**
     * An errorLog line of subType Api. The expected rows show its detail as
     * appId____errorMsg____ext, for example "3000____request failed____net".
     */
    private static String error(String errorCode, String errorMsg) {
        return "E/Triver: errorLog: {'appId':'3000','subType':'Api','errorCode':'" + errorCode + "','errorMsg':'"
                + errorMsg + "','ext':'net','timeStamp':1}";
    }

    /**
     * A baichuan line under the marker "flowLog" or "errorLog", with an eventId of the form
     * "SOURCE@EVENT". Its logs {code:7} are expected as "code: 7" followed by a support line.
     */
    private static String bc(String marker, String eventId) {
        return "I/Triver: " + marker + ": {'group':'baichuan','eventId':'" + eventId + "','logs':{'code':'7'}}";
    }

    /**
     * Registers the proxies, opens the API-call screen, waits for its parse and returns what the
     * screen shows.
     */
    private static String startApiCall(String group, String type, Map<String, String> config) throws Exception {
        return show(start(AppApiCallProcedureActivity.class, group, type, config));
    }

    @Test
    public void triverCallsAreGroupedByStageWithTheirDetailAndTheGuessedCause() throws Exception {
        // The \\' escapes become \" after writeLines, so the params stay valid JSON inside the
        // info string and display as {"a":1}.
        writeLines("log", flow("RENDER_API_SUCCESS", "s1____showToast____{\\'a\\':1}____pages/index____cost=12____ok"),
                flow("WORKER_API_FAILED", "s2____request____{}____pages/list____cost=30____fail"),
                flow("WORKER_API_SUCCESS", "s3____internalAPI____{\\'method\\':\\'tinyAppConfig\\'}____p____cost=1____ok"),
                flow("WORKER_API_SUCCESS", "s4____postMessage____{}____p____cost=1____ok"),
                flow("WORKER_API_SUCCESS", "s5____internalAPI____{\\'method\\':\\'getSystemInfo\\'}____p____cost=2____ok"),
                flow("RENDER_API_SUCCESS", "s5____internalAPI____{\\'method\\':\\'getSystemInfo\\'}____p____cost=3____ok"),
                error("WORKER_API_FAILED", "request failed"));
        String screen = startApiCall("triver", null, null);

        // Expected: one group per API name, with one status line per call in its title. The
        // internalAPI call is named by its method, the tinyAppConfig and postMessage calls (s3,
        // s4) get no row, and the tip names the failed request.
        assertEquals("tip: request 调用失败;请检查相关错误码\n"
                + "[base_triver_success_icon] 1. showToast\nAPI调用成功\n    [base_triver_success_icon] API调用成功\n"
                + "        【调用ID】s1\n        【入参】{\"a\":1}\n        【页面】pages/index\n        【耗时】12 ms\n        【返回】ok\n"
                + "[base_triver_fail_icon] 2. request\nAPI调用失败\n    [base_triver_fail_icon] API调用失败\n"
                + "        【调用ID】s2\n        【入参】{}\n        【页面】pages/list\n        【耗时】30 ms\n        【返回】fail\n"
                + "[base_triver_success_icon] 3. internalAPI.getSystemInfo\nAPI调用成功\nAPI调用成功\n"
                + "    [base_triver_success_icon] API调用成功\n"
                + "        【调用ID】s5\n        【入参】{\"method\":\"getSystemInfo\"}\n        【页面】p\n        【耗时】2 ms\n        【返回】ok\n"
                + "    [base_triver_success_icon] API调用成功\n"
                + "        【调用ID】s5\n        【入参】{\"method\":\"getSystemInfo\"}\n        【页面】p\n        【耗时】3 ms\n        【返回】ok\n"
                // An error log has a group of its own, and its detail falls back to the raw text.
                + "[base_triver_fail_icon] 4. 兜底异常\n    [base_triver_fail_icon] API调用失败\n        3000____request failed____net\n",
                screen);
        // The tip is also tracked exactly once, as an "api_tip" counter, through the monitor proxy
        // that start registers.
        assertEquals(Collections.singletonList("api_tip: request 调用失败;请检查相关错误码"), counters);
    }

    @Test
    public void groupsReachTheListOnlyWhenTheParseHandsThemOverOnTheMainThread() throws Exception {
        // The activity is built by hand instead of through start(), so that the background parse
        // can be held back.
        writeLines("log", flow("RENDER_API_SUCCESS", "s1____showToast____{}____p____cost=1____ok"));
        List<Runnable> parse = new ArrayList<>();
        // overrideExecutor queues the AsyncTask job in parse instead of running it, so the test
        // decides when the parse happens.
        ShadowPausedAsyncTask.overrideExecutor(parse::add);
        // No config for any group, so only the built-in items and tips apply.
        RVProxy.set(IConfigProxy.class, group -> null);
        ExpandableListAdapter adapter = Robolectric.buildActivity(AppApiCallProcedureActivity.class,
                        new Intent().putExtra("group", "triver")).setup().get()
                .<ExpandableListView>findViewById(R.id.base_tool_expanded_list).getExpandableListAdapter();

        // The list may lay out while the parse runs: until its result is posted, it sees no change.
        parse.get(0).run();
        assertEquals(0, adapter.getGroupCount());
        // Running the main looper delivers the posted result; only then does the one showToast
        // call appear as a group.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getGroupCount());
    }

    @Test
    public void baichuanKeepsSdkEntriesBcApisAndTheirFailures() throws Exception {
        // Mixes bc lines with plain calls. Expected: all three bc events in one "BC_API调用" group,
        // the tbLogin call but not the showToast call, and every error log except "not a bc
        // error".
        writeLines("log", bc("flowLog", "OPEN@EXECUTE_ADCONVERT_FAIL"),
                bc("errorLog", "BRIDGE_EXTENSION@EXECUTE_ADCONVERT_FAIL"),
                bc("flowLog", "OPEN@EXECUTE_APPLINK_SUCCESS"),
                flow("WORKER_API_SUCCESS", "s1____tbLogin____{}____p____cost=5____ok"),
                flow("WORKER_API_SUCCESS", "s2____showToast____{}____p____cost=5____ok"),
                error("WORKER_API_FAILED", "login failed"),
                error("RENDER_API_FAILED", "CHECK_PERMISSION_DENY"),
                error("RENDER_API_FAILED", "not a bc error"));
        String screen = startApiCall("baichuan", null, null);

        // The bc group gets the fail icon even though one of its children succeeded. Each kept
        // error log forms its own 兜底异常 group, and no tip is shown.
        assertEquals("tip: (hidden)\n"
                + "[base_triver_fail_icon] 1. BC_API调用\n"
                + "    [base_triver_fail_icon] 转链失败\n        code: 7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "    [base_triver_fail_icon] 转链失败\n        code: 7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "    [base_triver_success_icon] 唤端成功\n        code: 7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "[base_triver_success_icon] 2. tbLogin\nAPI调用成功\n    [base_triver_success_icon] API调用成功\n"
                + "        【调用ID】s1\n        【入参】{}\n        【页面】p\n        【耗时】5 ms\n        【返回】ok\n"
                + "[base_triver_fail_icon] 3. 兜底异常\n    [base_triver_fail_icon] API调用失败\n        3000____login failed____net\n"
                + "[base_triver_fail_icon] 4. 兜底异常\n    [base_triver_fail_icon] API调用失败\n        3000____CHECK_PERMISSION_DENY____net\n",
                screen);
    }

    @Test
    public void openModeSkipsFlowLogsAndKeepsOnlyBaichuanErrors() throws Exception {
        // In open mode the expected baichuan screen keeps only the bc errorLog line and the plain
        // error log; flowLog lines are dropped, bc or not.
        writeLines("log", bc("flowLog", "OPEN@EXECUTE_ADCONVERT_FAIL"),
                bc("errorLog", "APPLINK_INTERCEPTOR@EXECUTE_APPLINK_FAIL"),
                flow("WORKER_API_SUCCESS", "s1____tbLogin____{}____p____cost=5____ok"),
                error("WORKER_API_FAILED", "login failed"));
        assertEquals("tip: (hidden)\n[base_triver_fail_icon] 1. BC_API调用\n"
                + "    [base_triver_fail_icon] 唤端失败\n        code: 7\n        技术支持: 请根据错误码到答疑群@答疑机器人\n"
                + "[base_triver_fail_icon] 2. 兜底异常\n    [base_triver_fail_icon] API调用失败\n        3000____login failed____net\n",
                startApiCall("baichuan", "open", null));
        // With the same log file, triver in open mode shows no group and a hidden tip.
        assertEquals("tip: (hidden)\n", startApiCall("triver", "open", null));
    }

    @Test
    public void hostConfigAddsManifestItemsAndTipsThatWinOverTheBuiltInOnes() throws Exception {
        Map<String, String> config = new HashMap<>();
        // Adds the event API_TIMEOUT, with desc 接口超时 and status -1, to the built-in manifest.
        config.put("apiCallManifestItem", "[{\"stage\":\"Api\",\"eventId\":\"API_TIMEOUT\",\"desc\":\"接口超时\",\"status\":-1}]");
        // Two tips: one for API_TIMEOUT, and one for WORKER_API_FAILED limited by the condition
        // "request". The second is expected in place of the built-in "调用失败;请检查相关错误码" that the
        // first test shows for the same kind of call.
        config.put("apiCallErrorTips", "[{\"errorId\":\"API_TIMEOUT\",\"tip\":\"请检查网络\"},"
                + "{\"errorId\":\"WORKER_API_FAILED\",\"conditions\":[\"request\"],\"tip\":\"配置的提示\"}]");
        writeLines("log", flow("WORKER_API_FAILED", "s1____request____{}____p____cost=30____fail"),
                flow("WORKER_API_FAILED", "s2____getStorage____{}____p____cost=30____API_TIMEOUT"));
        String screen = startApiCall("triver", null, config);

        // Only the start of the screen is checked: the tip keeps the API name before the
        // configured text.
        assertTrue(screen, screen.startsWith("tip: request 配置的提示\n"));
        // The getStorage call, whose result is API_TIMEOUT, is expected with the configured desc
        // rather than "API调用失败".
        assertTrue(screen, screen.contains("[base_triver_fail_icon] 2. getStorage\n接口超时\n    [base_triver_fail_icon] 接口超时\n"));
    }

    @Test
    public void anExceptionInAnyCallGivesTheWildcardTip() throws Exception {
        // The event is a success, but its result contains "Exception".
        writeLines("log", flow("RENDER_API_SUCCESS", "s1____getLocation____{}____p____cost=5____Exception: denied"));
        // Expected tip: the API name followed by the wildcard exception tip.
        assertTrue(startApiCall("triver", null, null).startsWith("tip: getLocation 调用失败，出现异常，请反馈到接入群\n"));
    }

    @Test
    public void missingLogsNonJsonLinesAndMalformedConfigLeaveTheBuiltInsWorking() throws Exception {
        // Nothing has been written to the cache yet in this test, so no group appears and the tip
        // stays hidden.
        assertEquals("tip: (hidden)\n", startApiCall("triver", null, null));

        Map<String, String> config = new HashMap<>();
        // Cut-off JSON for the manifest, and an object where a list of tips is expected; the
        // expected screen shows both ignored.
        config.put("apiCallManifestItem", "[{\"stage\":");
        config.put("apiCallErrorTips", "{}");
        // Two lines that fail to parse as JSON, then one valid permission failure.
        writeLines("log", "I/Triver: flowLog: not json}", "I/Triver: errorLog: {'errorCode':",
                flow("CHECK_PERMISSION_FAILED", "s1____getUserInfo____{}____p____cost=1____deny"));
        // This event's detail is the raw appId____info____ext join ("3000____s1____…____e"), not
        // the labelled fields, and the tip spans two lines.
        assertEquals("tip: getUserInfo 权限校验失败: \n请确认API所属的权限包是否申请\n"
                + "[base_triver_fail_icon] 1. getUserInfo\n权限校验失败\n    [base_triver_fail_icon] 权限校验失败\n"
                + "        3000____s1____getUserInfo____{}____p____cost=1____deny____e\n",
                startApiCall("triver", null, config));
    }
}
