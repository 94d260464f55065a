package com.ixrelix.core.net;

/**
 * 网络请求结果回调，两个方法都在主线程执行
 */
public interface CoreBaseListener {

    void onComplete(String context);

    void onError(String err);
}
