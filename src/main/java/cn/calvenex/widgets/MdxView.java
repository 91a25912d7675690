/*
 * Shows dictionary entries in one WebView and routes everything the page asks for through the
 * dictionary engine. loadEntry, lookupWord, selectEntry and loadPage all go through showUrl, which
 * has MdxUrl read the page and hands its HTML to the web view with the page URL as base. The
 * resources the page then requests come back through shouldInterceptRequest and loadResource,
 * which caches them in sharedCache. Link clicks pass through onLinkClicked; find results are kept
 * in activeMatch and matchCount for the find menu; progress, scrolling, long presses and script
 * values go on to listener and valueCallback.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebChromeClient;

import cn.calvenex.ViewGestureFilter;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxUrl;
import cn.calvenex.utils.JSUtil;
import cn.calvenex.utils.MdxAudioHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The single web view viewer. Entry pages and their resources are read through MdxUrl; a clicked
 * entry:// link goes to the listener, which decides where it leads.
 */
public class MdxView extends MdxViewBase {
    private final NestedWebView webView;
    private final JSUtil jsUtil;
    private boolean iframeMode;
    /**
     * activeMatch is the zero-based ordinal of the current match and matchCount the total, as the
     * WebView's find listener last reported them.
     */
    private int activeMatch = 0, matchCount = 0;

    public MdxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new NestedWebView(context, null);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // The text size is read only once, here; a later change to the setting does not reach a
        // view that is already built.
        webView.getSettings().setTextZoom(MdxEngine.getSettings().getTextSize());
        // This flag is passed to every MdxUrl.loadUrl call below; setIframeMode can change it
        // later.
        iframeMode = MdxEngine.getSettings().getContentLoadMode().equalsIgnoreCase("iframe");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating on its own; false lets it load
                // the URL.
                return onLinkClicked(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // This runs on a WebView background thread, not the UI thread; a null response
                // makes the WebView fetch the URL as usual.
                MdxUrl.LoadUrlDataResult result = loadResource(url);
                return result == null ? null : new WebResourceResponse(result.mimeType, "utf-8", new ByteArrayInputStream(result.data));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is reported out of 100, with the loading flag set while it is below
                // 100.
                if (listener != null)
                    listener.onProgress(MdxView.this, newProgress, 100, newProgress < 100);
            }
        });
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                activeMatch = activeMatchOrdinal;
                matchCount = numberOfMatches;
                // Every callback updates the match state, but totalMatched is sent only once the
                // count is final.
                if (isDoneCounting && valueCallback != null)
                    valueCallback.onValueChanged(MdxView.this, "totalMatched", String.valueOf(numberOfMatches), 0);
            }
        });
        // A long press on an image hands the image's URL to the listener, which opens a viewer.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hit = webView.getHitTestResult();
                // Only images are handled, plain or inside a link; returning false leaves other
                // long presses to the WebView's default handling.
                if (hit == null || listener == null || (hit.getType() != WebView.HitTestResult.IMAGE_TYPE
                        && hit.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
                    return false;
                listener.onImageLongPressed(MdxView.this, hit.getExtra());
                return true;
            }
        });
        // View.setOnScrollChangeListener exists only from API 23, so older devices report no
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    if (listener != null) {
                        listener.onViewScrolled(MdxView.this, x, y, webView.isPressed());
                        listener.onScrollChanged(MdxView.this, x, y);
                    }
                }
            });
        }
        jsUtil = new JSUtil(context);
        // Values returned by scripts run through evaluateScript arrive here with their tag and
        // call id, and go on to valueCallback.
        jsUtil.bind(webView, new JSUtil.ValueReceivedListener() {
            @Override
            public void onValueReceived(String tag, String value, long cid) {
                if (valueCallback != null)
                    valueCallback.onValueChanged(MdxView.this, tag, value, cid);
            }
        });
    }

    public WebView getHtmlView() {
        return webView;
    }

    public void setIframeMode(boolean iframeMode) {
        this.iframeMode = iframeMode;
    }

    public void evaluateScript(String script, String callName, long callId) {
        jsUtil.executeJS(script, callName, callId);
    }

    /**
     * Resources (mdx:// and entry:// URLs) are read once and kept in the shared cache.
     */
    MdxUrl.LoadUrlDataResult loadResource(String url) {
        // Non-mdx URLs return null, so the WebView loads them itself.
        if (!MdxUrl.isMdxUrl(url))
            return null;
        // Requests come in on WebView threads, so the lookup and the fill both hold the cache's
        // lock; a URL is read at most once while it stays cached.
        synchronized (sharedCache) {
            MdxUrl.LoadUrlDataResult result = sharedCache.get(url);
            if (result == null) {
                result = new MdxUrl.LoadUrlDataResult();
                // A failed read, or one with no data, is not cached, so the next request for that
                // URL tries again.
                if (MdxUrl.loadUrl(url, dictService.getDict(), null, iframeMode, false, result) != 0 || result.data == null)
                    return null;
                sharedCache.put(url, result);
            }
            return result;
        }
    }

    /**
     * entry://word#anchor goes to the listener with its word; entry://#anchor scrolls this page;
     * sound://name plays the dictionary's sound; web links open outside; the web view loads the
     * rest (mdx:// pages come through shouldInterceptRequest).
     */
    boolean onLinkClicked(String url) {
        if (url.startsWith("entry://") && !url.startsWith("entry://#")) {
            String word = Uri.decode(url.substring("entry://".length()));
            if (word.indexOf('#') >= 0)
                word = word.substring(0, word.indexOf('#'));
            MdxUrl.MdxUrlParseResult parsed = new MdxUrl.MdxUrlParseResult();
            MdxUrl.parseUrl(dictService.getDict(), url, parsed);
            // When parsing finds no entry, a placeholder with entry number -1 and dictionary id -1
            // carries the word alone.
            DictEntry entry = parsed.entry != null ? parsed.entry : new DictEntry(-1, word, -1);
            if (listener != null)
                listener.onLinkClicked(this, word, entry, entry.getDictId(), webView.getScrollX(), webView.getScrollY());
            return true;
        } else if (url.startsWith("sound://")) {
            String key = "\\" + Uri.decode(url.substring("sound://".length())).replace('/', '\\');
            MdxAudioHelper.playAudio(dictService.getDict(), currentEntry != null ? currentEntry.getDictId() : -1, key);
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Web links open in another app, and the current page stays as it is.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } else if (url.startsWith("entry://#")) {
            // Single quotes are removed because the anchor is spliced into quoted JavaScript
            // strings; the script tries the element named by the anchor first, then the one with
            // that id.
            String anchor = url.substring("entry://#".length()).replace("'", "");
            webView.evaluateJavascript("var e=document.getElementsByName('" + anchor + "')[0]||document.getElementById('"
                    + anchor + "');if(e)e.scrollIntoView();", null);
            return true;
        }
        return false;
    }

    /**
     * Reads the page of the URL and hands its HTML to the web view; returns what was read, or
     * null when the engine could not read it.
     */
    private MdxUrl.LoadUrlDataResult showUrl(String url) {
        MdxUrl.LoadUrlDataResult result = new MdxUrl.LoadUrlDataResult();
        int ret = MdxUrl.loadUrl(url, dictService.getDict(), null, iframeMode, false, result);
        if (ret != 0) {
            if (listener != null)
                listener.onError(this, ret, url);
            return null;
        }
        // The decoded body is preferred. Raw data is read as UTF-8 only when there is no body, and
        // an empty page is shown when neither is set.
        String html = result.body != null && !result.body.isEmpty() ? result.body
                : (result.data != null ? new String(result.data, StandardCharsets.UTF_8) : "");
        // The entry URL is the base, so relative references in the page resolve against it and
        // their requests reach shouldInterceptRequest.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        return result;
    }

    @Override
    public void loadPage(String url) {
        showUrl(url);
    }

    @Override
    public void loadEntry(DictEntry dictEntry, String fragment, boolean trackHistory, DictEntry filter, int scrollY) {
        String url = MdxUrl.makeMdxEntryUrl(dictEntry, fragment, true, trackHistory);
        // A read error has already gone to listener.onError, so nothing else changes: the current
        // entry and the history stay as they were.
        MdxUrl.LoadUrlDataResult result = showUrl(url);
        if (result == null)
            return;
        MdxUrl.MdxUrlParseResult parsed = new MdxUrl.MdxUrlParseResult();
        parsed.scheme = result.scheme;
        parsed.fragment = fragment;
        // A @@@LINK headword shows its target's record but stays the current entry, so stepping goes on from it.
        boolean stepped = result.entry != null && dictEntry.getEntryNo() >= 0 && dictEntry.getDictId() == result.entry.getDictId()
                && !result.entry.isUnionDictEntry();
        // Example: a stepped entry, number 5 in dictionary 3, whose page resolves to an entry of
        // dictionary 3 stays current; a headword lookup (number -1) takes the entry the engine
        // found instead.
        parsed.entry = result.entry != null && !stepped ? result.entry : dictEntry;
        setCurrentEntry(parsed.entry);
        // The history receives the entry chosen above, which is not always the one that was asked
        // for.
        if (trackHistory && parsed.entry.isValid())
            MdxEngine.getHistory().add(parsed.entry);
        if (listener != null) {
            listener.onUrlParsed(this, parsed);
            // The page is in place: the listener may now restore a scroll position.
            if (!listener.onPageReady(this) && scrollY > 0)
                webView.scrollTo(0, scrollY);
        }
    }

    /**
     * A sibling of a union entry is shown in place; the current entry stays the union one.
     */
    @Override
    public void selectEntry(DictEntry dictEntry) {
        // This passes trackHistory false and does not call setCurrentEntry, so the history and the
        // current entry are left as they were.
        showUrl(MdxUrl.makeMdxEntryUrl(dictEntry, "", true, false));
    }

    /**
     * The engine finds the entry of the headword (entry number -1) when it reads the page.
     */
    @Override
    public void lookupWord(String expression) {
        // With no valid dictionary open, -1 is passed as the dictionary id.
        int dictId = dictService.getDict().isValid() ? dictService.getDict().getDictInfo().getDictId() : -1;
        // A lookup always tracks history and starts at the top of the page, because a scrollY of 0
        // causes no scroll.
        loadEntry(new DictEntry(-1, expression.trim(), dictId), "", true, null, 0);
    }

    @Override
    public void reset(String html) {
        super.reset(html);
        webView.loadDataWithBaseURL("mdx://calvenex.cn/", html, "text/html", "utf-8", null);
    }

    @Override
    public void reloadPage() {
        webView.reload();
    }

    @Override
    public void enableFindMenu() {
        // hasPrevMatch is true when the current match is not the first one, that is, when its
        // ordinal is above 0.
        if (valueCallback != null)
            valueCallback.onValueChanged(this, "hasPrevMatch", activeMatch > 0 ? "true" : "false", 0);
    }

    @Override
    public void find(String keyword) {
        webView.findAllAsync(keyword);
    }

    @Override
    public void findNext() {
        webView.findNext(true);
    }

    @Override
    public void findPrevious() {
        webView.findNext(false);
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void updateMatchState() {
        // With 3 matches, ordinals 0 and 1 give hasNextMatch true and ordinal 2 gives false.
        if (valueCallback != null)
            valueCallback.onValueChanged(this, "hasNextMatch", activeMatch + 1 < matchCount ? "true" : "false", 0);
    }

    @Override
    public void clearFind() {
        webView.clearMatches();
    }

    @Override
    public void onSearchEnded() {
        // Resetting both counts makes hasPrevMatch and hasNextMatch report false until a new
        // search reports its results.
        activeMatch = matchCount = 0;
        webView.clearMatches();
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public void scrollTo(int x, int y, boolean doTween) {
        // doTween is ignored; the jump is immediate.
        webView.scrollTo(x, y);
    }

    /**
     * Positions restored from the history are the web view's.
     */
    @Override
    public void scrollTo(int x, int y) {
        // webView is null only until the constructor assigns it, and the check makes a call that
        // early do nothing.
        if (webView != null)
            webView.scrollTo(x, y);
    }

    @Override
    public void setSearchActive(boolean isSearchActive) {
    }

    @Override
    public void getAllBlockDisplayState() {
    }

    @Override
    public void setGestureListener(ViewGestureFilter.GestureListener gestureListener) {
        // Passing null removes the touch listener altogether.
        webView.setOnTouchListener(gestureListener == null ? null : new ViewGestureFilter(getContext(), gestureListener));
    }

    @Override
    public void scrollToTop() {
        // pageUp(true) goes to the top of the page, while pageUp(false) moves by half the view.
        webView.pageUp(true);
    }

    @Override
    public void scrollToBottom() {
        webView.pageDown(true);
    }

    @Override
    public void pageUp() {
        webView.pageUp(false);
    }

    @Override
    public void pageDown() {
        webView.pageDown(false);
    }

    @Override
    public boolean isAtTop() {
        // canScrollVertically(-1) is false once nothing is left above the view.
        return !webView.canScrollVertically(-1);
    }

    @Override
    public boolean isAtBottom() {
        return !webView.canScrollVertically(1);
    }
}
