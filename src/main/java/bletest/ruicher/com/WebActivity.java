/*
 * Shows a page in a full-screen WebView with JavaScript on. The "url" extra is loaded as given;
 * only when it is absent is the "mac" extra appended to QUERY_URL.
 */
package bletest.ruicher.com;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页：extra "url" 直接打开；extra "mac" 打开该 ZigBee mac 的查询页（与登录同一服务）
 */
public class WebActivity extends Activity {

    public static final String QUERY_URL = "http://service.example/socket/query?mac=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view rather than handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = QUERY_URL + getIntent().getStringExtra("mac");
        }
        webView.loadUrl(url);
    }
}
