/*
 * Process-wide holder of the Application in an eager singleton; getApplication and getContext both
 * return what init stored, and both return null until init runs.
 */
package com.brilavan.core.kinetic.api;

import android.app.Application;
import android.content.Context;

/**
 * 持有应用的Application；应用启动时调用 {@link #init(Application)} 交给它。
 */
public class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();

    /**
     * Replaced on every init; the tests rely on this to swap in an Application that reports
     * another package name.
     */
    private Application application;

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }
}
