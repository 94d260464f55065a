/*
 * Keeps the Application object in a static field once onCreate runs, so code without a Context can
 * reach it; before that getInstance returns null.
 */
package com.ixrelix.core.app;

import android.app.Application;

/**
 * 应用基类，getInstance()返回正在运行的应用
 */
public class CoreApplication extends Application {

    private static CoreApplication instance;

    public static CoreApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
