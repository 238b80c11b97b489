package com.alibaba.triver_base_tools.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;

public class LogUtils {

    /**
     * True only for text that parses as JSON, so that the screens skip any other log line.
     */
    public static boolean isJson(String text) {
        try {
            JSON.parse(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
