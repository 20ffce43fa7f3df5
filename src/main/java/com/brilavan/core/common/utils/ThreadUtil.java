/*
 * The runnable has finished before runOnUiThread returns only when the caller is already on the
 * main thread; otherwise it runs later.
 */
package com.brilavan.core.common.utils;

import android.os.Looper;

public class ThreadUtil {
    /**
     * 在主线程执行：已在主线程时立即执行，否则投递到主线程
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HandlerUtil.post(runnable);
        }
    }
}
