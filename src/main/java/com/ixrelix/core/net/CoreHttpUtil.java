/*
 * Sends a URL-encoded form POST on a new thread for each call. The result goes to the listener
 * through CoreBaseListener.report: the body on a 2xx reply, otherwise an error text. The whole
 * exchange sits in one try, so a bad URL, a timeout or a failed read becomes an onError call.
 */
package com.ixrelix.core.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Http 工具类：在后台线程提交表单，结果回到主线程。
 * 系统属性 core.http.base（如 http://127.0.0.1:8090）设置后，每个地址的协议和主机都换成它，路径和参数不变。
 */
public class CoreHttpUtil {

    public static final String BASE_PROPERTY = "core.http.base";

    public static void post(final CoreRequestParams params, final String url, final CoreBaseListener listener) {
        new Thread() {
            @Override
            public void run() {
                String result;
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // Each key and value is UTF-8 URL-encoded, so a="1 2" and b="x" give
                        // "a=1+2&b=x". A null value makes encode throw, which ends as an error
                        // report.
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int code = conn.getResponseCode();
                    // Any code from 200 to 299 counts as success. For other codes the body is not
                    // read and only the status is reported.
                    if (code / 100 == 2) {
                        result = read(conn.getInputStream());
                        ok = true;
                    } else {
                        result = "请求失败：HTTP " + code;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    result = "网络连接失败：" + e;
                }
                CoreBaseListener.report(listener, ok, result);
            }
        }.start();
    }

    private static String resolve(String url) throws Exception {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        return base + new URL(url).getFile();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream. The bytes are decoded only after all are collected, so
        // a UTF-8 character split across two reads still decodes.
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
