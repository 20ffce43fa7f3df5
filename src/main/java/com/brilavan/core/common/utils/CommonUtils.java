/*
 * Reads one manifest meta-data value through the PackageManager and turns a missing key, a missing
 * bundle or an unknown package into an empty string.
 */
package com.brilavan.core.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CommonUtils {
    /**
     * 读取应用清单中的meta-data，没有时返回""。数字等非文本值按文本返回。
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A key mapped to null counts as missing, so callers cannot tell an absent key from an
            // explicit empty value.
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
