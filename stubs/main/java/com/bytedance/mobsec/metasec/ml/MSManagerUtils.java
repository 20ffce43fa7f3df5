/*
 * Stand-in for ByteDance's security SDK (metasec): keeps one manager per appID from init.
 */
package com.bytedance.mobsec.metasec.ml;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class MSManagerUtils {
    private static final Map<String, MSManager> MANAGERS = new HashMap<String, MSManager>();

    public static synchronized void init(Application application, MSConfig config) {
        MANAGERS.put(config.appID, new MSManager(config));
    }

    /**
     * The manager that init made for appID, or null before init.
     */
    public static synchronized MSManager get(String appID) {
        return MANAGERS.get(appID);
    }
}
