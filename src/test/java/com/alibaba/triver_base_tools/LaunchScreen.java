package com.alibaba.triver_base_tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.ariver.commonability.file.MD5Util;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.triver.kit.api.proxy.IConfigProxy;
import com.alibaba.triver.kit.api.proxy.ITriverAppMonitorProxy;
import com.alibaba.triver_base_tools.ui.AppApiCallProcedureActivity;
import com.alibaba.triver_base_tools.ui.AppStartProcedureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host app's part and starts one screen on the logs in a folder, then prints what the
 * screen shows. Run by the README's command, not by the plain test run:
 * mvn -B test -Dtest=LaunchScreen -Dscreen=start|apicall -Dgroup=triver|baichuan [-Dtype=open]
 * -Dlogs=FOLDER [-Dconfig=FILE.properties]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {
    /** Every counter that the screens tracked, as "point: arg". */
    public static final List<String> counters = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        Map<String, String> config = null;
        if (System.getProperty("config") != null) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty("config")), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            config = new HashMap<>();
            for (String key : properties.stringPropertyNames()) {
                config.put(key, properties.getProperty(key));
            }
        }
        for (String name : new String[]{"log", "bc_log"}) {
            File file = new File(System.getProperty("logs", "."), name);
            if (file.exists()) {
                writeLog(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        Class<? extends Activity> screen = "apicall".equals(System.getProperty("screen"))
                ? AppApiCallProcedureActivity.class : AppStartProcedureActivity.class;
        System.out.println(show(start(screen, System.getProperty("group"), System.getProperty("type"), config)));
    }

    /** Writes one of the files that the mini-app container caches, "log" or "bc_log". */
    public static void writeLog(String name, String text) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), MD5Util.getMD5String("currentApp"));
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a cached file from lines in which ' stands for ". */
    public static void writeLines(String name, String... lines) throws Exception {
        writeLog(name, String.join("\n", lines).replace('\'', '"'));
    }

    /**
     * Registers the host's proxies, serving config group "triverToolsConfig" (none for null), opens
     * the screen with the extras "group" and "type" (no "type" for null) and waits for its parse.
     */
    public static Activity start(Class<? extends Activity> screen, String group, String type, Map<String, String> config)
            throws InterruptedException {
        counters.clear();
        RVProxy.set(IConfigProxy.class, g -> "triverToolsConfig".equals(g) ? config : null);
        RVProxy.set(ITriverAppMonitorProxy.class, (module, point, value, arg) -> {
            System.out.println("counter " + module + " " + point + " +" + value + ": " + arg);
            counters.add(point + ": " + arg);
        });
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("group", group);
        if (type != null) {
            intent.putExtra("type", type);
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int i = 0; i < 1000 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * What the screen shows, read from its own views and adapter: the tip, then each group's row
     * with its status icon, and under it each child's text, sub text and icon.
     */
    public static String show(Activity activity) {
        boolean start = activity instanceof AppStartProcedureActivity;
        TextView tip = activity.findViewById(start ? R.id.base_tool_start_result : R.id.base_tool_result);
        ExpandableListView list = activity.findViewById(start ? R.id.base_tool_start_expanded_list : R.id.base_tool_expanded_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder("tip: ")
                .append(tip.getVisibility() == View.VISIBLE ? tip.getText() : "(hidden)").append('\n');
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, list);
            out.append(icon(row, start ? R.id.base_tool_status : R.id.base_tool_api_status)).append(' ')
                    .append(text(row, start ? R.id.base_tool_main_content : R.id.base_tool_api_content))
                    .append(row.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                out.append("    ").append(icon(child, start ? R.id.base_tool_item_status : R.id.base_tool_api_status))
                        .append(' ').append(text(child, start ? R.id.base_tool_item_main_content : R.id.base_tool_api_content))
                        .append('\n');
                String sub = text(child, start ? R.id.base_tool_item_sub_content : R.id.base_tool_api_sub_content);
                if (!sub.isEmpty()) {
                    out.append("        ").append(sub.replace("\n", "\n        ")).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private static String icon(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        return "[" + (drawable == null ? "none" : row.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId())) + "]";
    }
}
