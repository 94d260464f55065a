/*
 * Declares the success and error callbacks of network requests, plus report, which any thread may
 * call.
 */
package com.ixrelix.core.net;

import android.os.Handler;
import android.os.Looper;

/**
 * 网络请求结果回调，两个方法都在主线程执行
 */
public interface CoreBaseListener {

    void onComplete(String context);

    void onError(String err);

    /**
     * 在主线程调用 onComplete(text)（ok 为 true）或 onError(text)
     */
    static void report(final CoreBaseListener listener, final boolean ok, final String text) {
        // A new Handler bound to the main looper is made for each report, so the caller needs no
        // Looper of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onComplete(text);
                } else {
                    listener.onError(text);
                }
            }
        });
    }
}
