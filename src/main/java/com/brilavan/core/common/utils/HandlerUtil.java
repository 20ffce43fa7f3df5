/*
 * Posts runnables to the main thread through one Handler, bound to the main looper when the class
 * is first loaded.
 */
package com.brilavan.core.common.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * 投递到主线程执行
     */
    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
