/*
 * Base for views that show dictionary pages. Subclasses supply loading, find-in-page, scrolling
 * and entry selection, while this class keeps shared state and the walk through the siblings of a
 * union entry. currentEntry and siblingIndex record the union entry on display and which sibling
 * is shown. The show*Sibling methods keep the index within 0 to count minus one and hand the
 * sibling to the subclass's selectEntry. Events go out through MdxViewListener and named values
 * through ScriptValueCallback.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.calvenex.ViewGestureFilter;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictService;
import cn.calvenex.mdx.MdxUrl;
import cn.calvenex.utils.LruMap;

public abstract class MdxViewBase extends LinearLayout {
    protected MdxViewListener listener = null;

    /**
     * Static, so every view reads and writes the same LruMap; setCacheMgr swaps it for all views
     * at once, not just the caller.
     */
    protected static LruMap<String, MdxUrl.LoadUrlDataResult> sharedCache = new LruMap<>(100);
    protected ScriptValueCallback valueCallback = null;
    protected DictService dictService = new DictService();
    protected DictEntry currentEntry = null;

    /**
     * Index of the shown sibling of currentEntry; -1 after reset, 0 after setCurrentEntry.
     */
    protected int siblingIndex = -1;

    public MdxViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MdxViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void loadPage(String url);
    public abstract void loadEntry(DictEntry dictEntry, String fragment, boolean trackHistory, DictEntry filter, int scrollY);
    public abstract void lookupWord(String expression);
    public abstract void reloadPage();
    public abstract void enableFindMenu();
    public abstract void find(String keyword);
    public abstract void findNext();
    public abstract void findPrevious();
    public abstract void stopLoading();
    public abstract void updateMatchState();
    public abstract void clearFind();
    public abstract void onSearchEnded();
    public abstract void clearHistory();
    public abstract void scrollTo(int x, int y, boolean doTween);
    public abstract void setSearchActive(boolean isSearchActive);
    public abstract void getAllBlockDisplayState();
    public abstract void setGestureListener(ViewGestureFilter.GestureListener gestureListener);
    public abstract void scrollToTop();
    public abstract void scrollToBottom();
    public abstract void pageUp();
    public abstract void pageDown();
    public abstract boolean isAtTop();
    public abstract boolean isAtBottom();

    /**
     * The union list view opens or closes every item as it does for a search.
     */
    public void expandAll(boolean expanded) {
        setSearchActive(expanded);
    }

    public void onScrollStateChanged(int scrollX, int scrollY, boolean isInTouching) {
    }

    public void restoreState(String state) {
    }

    /**
     * html is not used. After reset, isFirstSibling and isLastSibling both report true and
     * navigation does nothing.
     */
    public void reset(String html) {
        siblingIndex = -1;
        currentEntry = null;
    }

    public void showSibling(int position) {
        // Only a union entry has siblings; anything else is ignored.
        if (currentEntry == null || !currentEntry.isUnionDictEntry()) {
            return;
        }
        // Out-of-range positions are ignored. siblingIndex is left as is, so callers that need it
        // tracked set it first, as showFirstSibling and showLastSibling do.
        if (position >= 0 && position <= currentEntry.getSiblingCount() - 1) {
            selectEntry(currentEntry.getSiblingAt(position));
        }
    }

    public boolean isLastSibling() {
        // With count 0 the bound is -1, so any index counts as last; with no union entry both ends
        // report true and navigation stops.
        return currentEntry == null || !currentEntry.isUnionDictEntry() || siblingIndex >= currentEntry.getSiblingCount() - 1;
    }

    public boolean isFirstSibling() {
        return currentEntry == null || !currentEntry.isUnionDictEntry() || siblingIndex <= 0;
    }

    public void showFirstSibling() {
        // Set even when there is no union entry; showSibling then returns without selecting.
        siblingIndex = 0;
        showSibling(siblingIndex);
    }

    public void showLastSibling() {
        if (currentEntry == null || !currentEntry.isUnionDictEntry()) {
            return;
        }
        if (currentEntry.getSiblingCount() > 0) {
            siblingIndex = currentEntry.getSiblingCount() - 1;
            showSibling(siblingIndex);
        }
    }

    public void showNextSibling() {
        if (isLastSibling()) {
            return;
        }
        // Example: count 3, index 1: the index becomes 2, the clamp keeps it at 2, sibling 2 is
        // selected, and the next call stops at isLastSibling.
        siblingIndex += 1;
        if (siblingIndex >= currentEntry.getSiblingCount() - 1) {
            siblingIndex = currentEntry.getSiblingCount() - 1;
        }
        selectEntry(currentEntry.getSiblingAt(siblingIndex));
    }

    public void showPreviousSibling() {
        if (isFirstSibling()) {
            return;
        }
        // isFirstSibling already stops at 0 or below, so the clamp only guards getSiblingAt.
        siblingIndex -= 1;
        if (siblingIndex < 0) {
            siblingIndex = 0;
        }
        selectEntry(currentEntry.getSiblingAt(siblingIndex));
    }

    public void setCacheMgr(LruMap<String, MdxUrl.LoadUrlDataResult> cacheMgr) {
        MdxViewBase.sharedCache = cacheMgr;
    }

    public abstract void selectEntry(DictEntry dictEntry);

    void setCurrentEntry(DictEntry dictEntry) {
        currentEntry = dictEntry;
        // A new entry always starts at its first sibling.
        siblingIndex = 0;
    }

    public void setDictService(DictService dictService) {
        // Passes theme id 0; the base setDictServiceInternal ignores themeId and keeps only the
        // service.
        setDictServiceInternal(dictService, 0);
    }

    public void setDictServiceInternal(DictService dictService, int themeId) {
        this.dictService = dictService;
    }

    public void setMdxViewListener(MdxViewListener listener) {
        this.listener = listener;
    }

    public void setValueCallback(ScriptValueCallback callback) {
        this.valueCallback = callback;
    }

    /**
     * Receives named string values from a view, tagged with a call id; SearchModeController uses
     * it for the find match state.
     */
    public interface ScriptValueCallback {
        void onValueChanged(MdxView view, String name, String value, long callId);
    }

    public interface MdxViewListener {
        void onImageLongPressed(MdxViewBase view, String url);
        void onUrlParsed(MdxViewBase view, MdxUrl.MdxUrlParseResult parseResult);
        default void onError(MdxViewBase view, int errorCode, String url) {}
        default void onProgress(MdxViewBase view, int progress, int maxProgress, boolean isWait) {}
        default void onEntryChanged(MdxViewBase view, String dictName, DictEntry dictEntry, int siblingIndex, int siblingCount, int flags) {}
        /**
         * onPageReady, onImageLongPressed and onUrlParsed have no default, so every listener must
         * implement those three.
         */
        boolean onPageReady(MdxViewBase view);
        default void onScrollChanged(MdxViewBase view, int l, int t) {}
        default void onViewScrolled(MdxViewBase view, int x, int y, boolean isInTouching) {}
        default void onLinkClicked(MdxViewBase view, String word, DictEntry entry, int entryId, int scrollX, int scrollY) {}
        default void onTitleChanged(MdxViewBase view, int dictId, String title) {}
        default void onScriptCall(MdxViewBase view, int reqId, String reqText) {}
    }
}
