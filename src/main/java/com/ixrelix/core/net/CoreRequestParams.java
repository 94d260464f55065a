/*
 * Collects form fields in insertion order for CoreHttpUtil, which reads the package-private map
 * directly.
 */
package com.ixrelix.core.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数，按加入顺序提交
 */
public class CoreRequestParams {

    final Map<String, String> params = new LinkedHashMap<>();

    public void put(String name, String value) {
        // Putting an existing name replaces its value but keeps its first position.
        params.put(name, value);
    }
}
