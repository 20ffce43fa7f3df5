/*
 * Reads an app ID and a license string from the application's manifest metadata. When the license
 * is non-empty, it configures and starts the MSManagerUtils SDK with the device, install, channel
 * and session IDs, then reports an "init" scene. The report method passes scene names to the SDK
 * instance looked up by the stored app ID, but only after a successful init; before that it only
 * logs.
 */
package com.brilavan.metasec;

import android.app.Application;
import android.text.TextUtils;

import com.bytedance.mobsec.metasec.ml.MSConfig;
import com.bytedance.mobsec.metasec.ml.MSManagerUtils;
import com.brilavan.core.common.utils.CommonUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;

public class MetasecManager {
    public static final String TAG = "MetasecManager";

    public String mAppID = "";
    public String licenseStr = "";
    /**
     * This value is read into the SDK config during init, so it must be assigned before init is
     * called; otherwise the empty default is sent.
     */
    public String sessionID = "";
    public boolean isInit = false;

    public void init(String did, String iid) {
        Application application = CoreManager.getInstance().getApplication();
        String appID = CommonUtils.getMetaData(application, "HEADLINE_HUOSHAN_APPID");
        licenseStr = CommonUtils.getMetaData(application, "HEADLINE_LICENSESTR");

        LogUtil.i(TAG, "init-> BDDeviceID:" + did + ",installID:" + iid + ",appID:" + appID);
        LogUtil.i(TAG, "init-> licenseStr isEmpty:" + TextUtils.isEmpty(licenseStr));

        if (!TextUtils.isEmpty(licenseStr)) {
            MSConfig.Builder builder = new MSConfig.Builder(appID, licenseStr);
            ((MSConfig.Builder) builder.setBDDeviceID(did)
                    .setClientType(1)
                    .setChannel(Utils.getChannel())
                    .setSecssionID(sessionID))
                    .setInstallID(iid);
            MSManagerUtils.init(application, builder.build());
            // The app ID is stored only after MSManagerUtils.init, so report looks up the same
            // instance that was just configured.
            mAppID = appID;
            isInit = true;
            report("init");
        } else {
            LogUtil.i(TAG, "init->HEADLINE_LICENSESTR 参数为空");
        }
    }

    public void report(String sceneName) {
        if (isInit) {
            LogUtil.i(TAG, "report    sceneName  = " + sceneName);
            MSManagerUtils.get(mAppID).report(sceneName);
        } else {
            LogUtil.i(TAG, "report->未初始化");
        }
    }
}
