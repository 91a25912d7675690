/*
 * Bridges a WebView and Java. bind registers this object as a JavaScript interface under
 * androidObjectName, and executeJS runs script either with evaluateJavascript or through a
 * javascript: URL. Results come back through onJsData, which passes the tag, the value and the
 * pending call id to the listener and clears that id. cid is -1 when no call is waiting for a
 * value. useJSEval is static and set by bind, so injectScriptFile takes the javascript: URL path
 * until some instance has been bound.
 */
package cn.calvenex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Utility for Java/JavaScript interaction
 */
@TargetApi(value = Build.VERSION_CODES.KITKAT)
public class JSUtil {
    public interface ValueReceivedListener {
        void onValueReceived(String tag, String value, long cid);
    }

    private static final String TAG = JSUtil.class.getSimpleName();

    Context context;
    private WebView webView;

    /**
     * The name page scripts use to reach this object; "MDictJSUtil" unless given.
     */
    private String androidObjectName = null;
    private ValueReceivedListener valueReceivedListener = null;
    private long cid = -1;
    private static boolean useJSEval;

    public JSUtil(Context context, String androidObjectName) {
        this.context = context;
        this.androidObjectName = androidObjectName;
    }

    public JSUtil(Context context) {
        this.context = context;
        this.androidObjectName = "MDictJSUtil";
    }

    /**
     * Page scripts call this through the bound name to follow the system night mode.
     */
    @JavascriptInterface
    public boolean isNightMode() {
        return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    public static void injectScriptFile(WebView view, String script) {
        if (useJSEval) {
            view.evaluateJavascript(script, null);
            return;
        }

        byte[] bytes = script.getBytes();
        // Base64 keeps quotes and line breaks in the script from breaking the one-line javascript:
        // URL; window.atob decodes it in the page, and the script element is appended to head.
        String scriptData = Base64.encodeToString(bytes, Base64.NO_WRAP);
        view.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = window.atob('" + scriptData + "');parent.appendChild(script)})()");
    }

    public void bind(WebView webView, ValueReceivedListener valueReceivedListener) {
        this.webView = webView;
        // The static flag decides, for every instance, whether script runs through
        // evaluateJavascript or a javascript: URL.
        useJSEval = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (webView != null) {
            webView.addJavascriptInterface(this, androidObjectName);
        }
        this.valueReceivedListener = valueReceivedListener;
    }

    public void executeJS(final String js) {
        // No value is awaited here, so cid is raised only for the duration of the call and returns
        // to -1 at the end.
        this.cid = 0;
        if (useJSEval) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
        this.cid = -1;
    }

    public void executeJS(final String js, final String tag) {
        executeJS(js, tag, 0);
    }

    public void executeJS(final String js, final String tag, long cid) {
        // A new call replaces the pending id; if the earlier call's value still arrives, it is
        // reported under the new id.
        if (this.cid >= 0) {
            Log.d(TAG, "Execute new function when previous call is still in progress");
        }

        this.cid = cid;
        if (useJSEval) {
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(TAG, "Got result from webview for:" + js);
                    onJsData(tag, s);
                }
            });
        } else {
            // On this path the expression is passed as the second argument of onJsData, so js must
            // be a single expression; tag is placed inside single quotes.
            webView.loadUrl(String.format("javascript:%s.onJsData('%s', %s)", androidObjectName, tag, js));
        }
    }

    @JavascriptInterface
    public void onJsData(String tag, String value) {
        // reset cid first
        long pendingCid = cid;
        // The id is copied and cleared before the listener runs, so the listener can start a new
        // call without it counting as overlapping.
        cid = -1;
        if (valueReceivedListener != null) {
            valueReceivedListener.onValueReceived(tag, value, pendingCid);
        }
    }

    public void unbind(WebView webView) {
        if (webView != null) {
            // Removes only the script name; the listener and the WebView reference are kept.
            webView.removeJavascriptInterface(androidObjectName);
        }
    }
}
