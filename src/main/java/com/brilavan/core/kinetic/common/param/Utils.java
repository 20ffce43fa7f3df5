/*
 * Gathers app parameters through CoreManager's context, so every public method needs
 * CoreManager.init first. Manifest-backed values come from CommonUtils.getMetaData and are empty
 * when absent. The two telephony identifiers fall back to an empty string when READ_PHONE_STATE is
 * not granted, when the call throws SecurityException, or when it returns null.
 */
package com.brilavan.core.kinetic.common.param;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.brilavan.core.common.utils.CommonUtils;
import com.brilavan.core.kinetic.api.CoreManager;

/**
 * 应用参数：包名、清单meta-data中声明的渠道与项目参数、设备标识
 */
public class Utils {
    public static String get_package_name() {
        return CoreManager.getInstance().getContext().getPackageName();
    }

    public static String getChannel() {
        return CommonUtils.getMetaData(CoreManager.getInstance().getContext(), "CHANNEL");
    }

    public static String get_prjid() {
        return CommonUtils.getMetaData(CoreManager.getInstance().getContext(), "PRJID");
    }

    public static String get_lsn() {
        return CommonUtils.getMetaData(CoreManager.getInstance().getContext(), "LSN");
    }

    public static String get_mmid() {
        return CommonUtils.getMetaData(CoreManager.getInstance().getContext(), "MMID");
    }

    public static String get_appid() {
        return CommonUtils.getMetaData(CoreManager.getInstance().getContext(), "APPID");
    }

    public static String get_imei() {
        TelephonyManager telephony = getTelephonyManager();
        // A SecurityException thrown by the call itself is mapped to an empty string as well.
        try {
            return telephony == null ? "" : nonNull(telephony.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String get_imsi() {
        TelephonyManager telephony = getTelephonyManager();
        try {
            return telephony == null ? "" : nonNull(telephony.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 无READ_PHONE_STATE权限时返回null
     */
    private static TelephonyManager getTelephonyManager() {
        Context context = CoreManager.getInstance().getContext();
        // Checked first so that a missing permission gives null, and callers return an empty
        // string without touching the service.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Keeps every identifier non-null, so callers can concatenate or compare it without checks.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
