/*
 * Stand-in for ByteDance's security SDK (metasec): the manager of one appID, recording each
 * reported scene in order.
 */
package com.bytedance.mobsec.metasec.ml;

import java.util.ArrayList;
import java.util.List;

public class MSManager {
    public final MSConfig config;
    public final List<String> reportedScenes = new ArrayList<String>();

    MSManager(MSConfig config) {
        this.config = config;
    }

    public synchronized void report(String scene) {
        reportedScenes.add(scene);
    }
}
