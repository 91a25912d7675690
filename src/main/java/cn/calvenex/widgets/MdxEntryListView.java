/*
 * Shows a dictionary lookup in one of two ways: as a single standalone HTML page, or as a
 * scrolling stack of items. The stack has one item for each sibling of the resolved entry, and
 * each item has a tappable title row and its own MdxView. loadEntry rebuilds the stack and queues
 * the siblings to expand in renderedMap. They render one at a time: each onPageReady marks its
 * item done and posts the next. Once all are done, it applies the pending anchor or offset kept in
 * searchText, dictId and scrollOffset. In-page find chains highlight scripts from item to item,
 * adds up their counts in matchCounts, and maps a global match number back to an item and a match
 * inside it.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import cn.calvenex.R;
import cn.calvenex.ViewGestureFilter;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.MdxDictBase;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxUrl;
import cn.calvenex.mdx.MdxUtils;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class MdxEntryListView extends MdxViewBase {
    private static final String logTag = MdxEntryListView.class.getSimpleName();

    /**
     * Standalone page for raw HTML and URLs; showHtmlView and showEntryList switch between it and
     * the entry list.
     */
    private MdxView htmlView;
    private NestedScrollView scrollView;
    /**
     * Code throughout reads child i as sibling i. loadEntry keeps this by hiding every child in
     * trimItems and then calling loadItem for positions in ascending order, so obtainItemView
     * hands out children from index 0 upward.
     */
    private LinearLayout entryContainer;
    /**
     * Shared by the standalone page and by every item's MdxView. Events from items drive the
     * one-at-a-time rendering and in-list navigation; the rest are passed on to the outer listener
     * when one is set.
     */
    private MdxViewListener mdxListener = new MdxViewListener() {
        @Override
        public boolean onPageReady(MdxViewBase view) {
            // Only item pages take part in the render queue; readiness of the standalone page is
            // ignored here.
            if (view != htmlView) {
                // Wrap-content height lets each item take its page's height inside the list.
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                EntryItemView itemView = findItemView(view);
                if (itemView != null) {
                    renderedMap.put(itemView.position, true);
                    // A title tap that started this load asked for a scroll to the item once its
                    // page is ready.
                    itemView.scrollIfPending();
                }

                // A pending target exists only when an earlier load got a dictionary filter. A
                // non-empty word is an anchor to look for in the first sibling of that dictionary.
                // Otherwise the saved scrollOffset is applied to the item that just finished.
                if (allRendered()) {
                    if (dictId != -1) {
                        if (!searchText.isEmpty())
                            scrollItemToAnchor(findSiblingIndex(dictId));
                        else
                            scrollItemIntoView(itemView, scrollOffset);
                        searchText = "";
                        dictId = -1;
                        scrollOffset = 0;
                    }
                } else
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNextPending();
                        }
                    });
            }
            return false;
        }

        @Override
        public void onImageLongPressed(MdxViewBase view, String url) {
            if(listener!=null) listener.onImageLongPressed(view,url);
        }

        @Override
        public void onProgress(MdxViewBase view, int progress, int maxProgress, boolean isWait) {
            if(listener!=null) listener.onProgress(view, progress, maxProgress, isWait);
        }

        @Override
        public void onScrollChanged(MdxViewBase view, int x, int y) {
            // Turns a scroll inside an item's page into a scroll of the outer list: the page y is
            // scaled by the page's zoom and used as the offset. Negative coordinates are ignored.
            EntryItemView item = findItemView(view);
            if (item != null && x >= 0 && y >= 0) {
                scrollItemIntoView(item, (int) (y * item.htmlView.getHtmlView().getScale()));
            }
        }

        @Override
        public void onTitleChanged(MdxViewBase view, int dictId, String title) {
            if(listener!=null) listener.onTitleChanged(view, dictId, title);
        }

        @Override
        public void onUrlParsed(MdxViewBase view, MdxUrl.MdxUrlParseResult result) {
            // Resource URLs are never handled here. For other links, the list is reloaded here
            // only when the dictionary can't be randomly accessed.
            if (dictService != null && !MdxUrl.isResourceScheme(result.scheme) && !dictService.getDict().canRandomAccess()) {
                EntryItemView itemView = findItemView(view);
                // An item showing its own entry has gone nowhere.
                if (itemView != null && itemView.entry.getDictId() == result.entry.getDictId() && itemView.entry.getEntryNo() == result.entry.getEntryNo())
                    return;
                // A link from inside an item is resolved only within that item's dictionary; from
                // the standalone page no filter is set.
                DictEntry onlyFilter = null;
                if (itemView != null) {
                    onlyFilter = new DictEntry();
                    onlyFilter.setDictId(itemView.entry.getDictId());
                }

                // The fragment becomes the anchor word that onPageReady scrolls to once rendering
                // ends.
                loadEntry(result.entry, result.fragment, true, onlyFilter, 0);
            }
        }

        @Override
        public void onLinkClicked(MdxViewBase view, String word, DictEntry entry, int viewSrcY, int scrollX, int scrollY) {
            if (listener != null) {
                // The entry handed on is the clicked item's own, so that back shows it again.
                if (findItemView(view) != null)
                    entry = findItemView(view).entry;
                // When the entry is shown in the list, the top of the visible part of its page
                // replaces the caller's source y.
                EntryItemView itemView = findItemFor(entry);
                if (itemView != null) {
                    Rect rect = new Rect();
                    itemView.htmlView.getHtmlView().getLocalVisibleRect(rect);
                    viewSrcY = rect.top;
                }
                listener.onLinkClicked(view, word, entry, viewSrcY, scrollX, scrollY);
            }
        }
    };
    private boolean highlightEnabled = true;

    /**
     * Receives the results of scripts run through EntryItemView.runScript; name is the call name
     * given there.
     */
    MdxViewBase.ScriptValueCallback valueListener = new MdxViewBase.ScriptValueCallback() {
        @Override
        public void onValueChanged(MdxView view, String name, String value, long callId) {
            Log.d("IOSLATEDWEB", "Name:" + name + " value:" + value);
            EntryItemView item = findItemView(view);
            if (item != null) {
                // Each runScript stamps a new callId, so only the answer to an item's latest
                // script is used.
                if(item.callId != callId){
                    Log.d("IOSLATEDWEB","Call id:"+callId+"/"+item.callId+" not match, ignore it.");
                    return;
                }
                if (name.equalsIgnoreCase("getAnchorPosY")) {
                    // y is the anchor's top inside the page; a value that doesn't parse counts as
                    // 0, the item's top. A negative y makes it try the next item. If that item is
                    // out of range or belongs to another dictionary, showSibling is given the
                    // first sibling index of dictId.
                    float y = 0.0f;
                    try {
                        y = Float.parseFloat(value);
                    } catch (Exception ex) {
                        Log.w(logTag, "Unexpected value of getAnchorPosY:" + value);
                    }

                    if (y < 0) {
                        if (!scrollItemToAnchor(item.position + 1))
                            showSibling(findSiblingIndex(dictId));
                    } else
                        scrollItemIntoView(item, (int) (y * view.getHtmlView().getScale()));
                } else if (name.equalsIgnoreCase("totalMatched")) {
                    int matched = 0;
                    try {
                        matched = Integer.parseInt(value);
                    } catch (Exception ex) {
                        Log.w(logTag, "Unexpected value of totalMatched:" + value);
                    }
                    // Counts from successive items add up, so matchCounts holds running totals.
                    // For example, counts 3, 0 and 5 give matchCounts 3, 3, 8 and totalMatches 8.
                    totalMatches += matched;
                    if (item.position < matchCounts.length) {
                        matchCounts[item.position] = totalMatches;
                        // Highlighting chains item by item until 100 matches are reached or the
                        // last item is done. restart stays true only while no match has been found
                        // yet.
                        if (totalMatches < 100 && item.position + 1 < matchCounts.length) {
                            EntryItemView nextItem = (EntryItemView) entryContainer.getChildAt(item.position + 1);
                            nextItem.highlightMatches(searchKeyword, (totalMatches == 0));
                        } else {
                            // When the chain stops, the first match is selected and the total is
                            // posted to valueCallback with the same callId.
                            if(totalMatches>0)
                                scrollToMatch(0);
                            if(valueCallback!=null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        valueCallback.onValueChanged(null, "totalMatched", "" + totalMatches, callId);
                                    }
                                });
                        }
                    }
                } else if (name.equalsIgnoreCase("scrollToMatchPos")) {
                    int posY = 0;
                    try {
                        posY = Integer.parseInt(value);
                    } catch (Exception ex) {
                        Log.w(logTag, "Unexpected value of scrollToMatchPos:" + value);
                    }
                    // posY is the match's top inside the page of item matchEntryIndex, scaled to
                    // pixels before the list scrolls.
                    if (matchEntryIndex < entryContainer.getChildCount()) {
                        EntryItemView viewForScroll = (EntryItemView) entryContainer.getChildAt(matchEntryIndex);
                        scrollItemIntoView(viewForScroll, (int) (posY * view.getHtmlView().getScale()));
                        Log.d(logTag, "LastEntryPos:" + matchEntryIndex + " yPos:" + posY);
                    }
                }
            }
        }
    };

    /**
     * Maps the positions of siblings queued for expanding to whether their page has rendered. The
     * map keeps insertion order, and positions are put in ascending order, so loadNextPending
     * picks the lowest pending position.
     */
    private LinkedHashMap<Integer, Boolean> renderedMap = new LinkedHashMap<>(100, 0.75f, false);
    /**
     * Schedules only the first pending position. Each completed render in onPageReady calls
     * this again for the next one.
     */
    private void loadNextPending() {
        for (Map.Entry<Integer, Boolean> entry : renderedMap.entrySet()) {
            if (entry.getValue() == false) {
                final int position = entry.getKey();
                // Posted so loadItem runs after the current callback or loadEntry has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadItem(position, true);
                    }
                });
                break;
            }
        }
    }

    /**
     * Walks up the view tree to the EntryItemView that holds view; gives null for the standalone
     * page or any view outside an item.
     */
    protected static EntryItemView findItemView(View view) {
        ViewParent parent = view.getParent();
        for (; parent != null && !(parent instanceof EntryItemView); parent = parent.getParent()) {
        }
        return parent != null ? (EntryItemView) parent : null;
    }

    /**
     * Matches by dictId and entryNo only. Gives null when the entry isn't a sibling or its child
     * view doesn't exist.
     */
    private EntryItemView findItemFor(DictEntry entry) {
        int idx = 0;
        for (; idx < this.currentEntry.getSiblingCount(); idx++) {
            DictEntry item = this.currentEntry.getSiblingAt(idx);
            if (item.getDictId() == entry.getDictId() && item.getEntryNo() == entry.getEntryNo()) break;
        }
        if (idx < this.currentEntry.getSiblingCount() && idx < this.entryContainer.getChildCount())
            return (EntryItemView) this.entryContainer.getChildAt(idx);
        return null;
    }

    /**
     * An empty map counts as all rendered.
     */
    private boolean allRendered() {
        for (Map.Entry<Integer, Boolean> entry : renderedMap.entrySet()) {
            if (entry.getValue() == false)
                return false;
        }
        return true;
    }

    /**
     * Fills renderedMap with the siblings to expand. A sibling qualifies when it matches dictId
     * and entryNo exactly, when entryNo is -1 and dictId matches, or when both are -1. At most
     * limit of them are queued; for example, with both -1, limit 2 and four siblings, positions 0
     * and 1 are queued.
     */
    private void markSiblingsVisible(DictEntry e, int dictId, int entryNo, int limit) {
        renderedMap.clear();
        int count = 0;
        for (int i = 0; i < e.getSiblingCount(); ++i) {
            DictEntry sibling = e.getSiblingAt(i);
            boolean hidden = !((sibling.getDictId() == dictId && sibling.getEntryNo() == entryNo) ||
                    (entryNo == -1 && sibling.getDictId() == dictId) ||
                    (dictId == -1 && entryNo == -1));

            // hidden is false whenever a put happens, so every queued position starts as not
            // rendered.
            if (!hidden && count < limit)
                renderedMap.put(i, hidden);

            if (!hidden)
                ++count;
        }
    }

    /**
     * showHead becomes the expanded state of every visible item except the one at except; -1
     * excludes none.
     */
    public void setItemsExpanded(boolean showHead, int except) {
        for (int i = 0; i < entryContainer.getChildCount(); ++i) {
            // Spare items (hidden, see obtainItemView) stay as they are.
            if (i != except && entryContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                EntryItemView item = (EntryItemView) entryContainer.getChildAt(i);
                item.setExpanded(showHead, false);
            }
        }
    }

    /**
     * Resolves rawEntry and rebuilds the list. If the result is neither a system command nor
     * valid, the URL form is loaded, and a non-empty body is shown on the standalone page instead.
     * Otherwise every sibling gets a collapsed item and the queued ones expand one at a time. word
     * is kept as the anchor to find, and scrollY as the offset to apply once rendering ends.
     */
    @Override
    public void loadEntry(DictEntry rawEntry, String word, boolean appendHistory, DictEntry onlyFilter, int scrollY) {
        showEntryList();
        // Keeps at most 50 item views for reuse and clears the rest.
        trimItems(50);
        scrollView.scrollTo(0, 0);

        int limit = MdxEngine.getSettings().getDefaultExpandCount();
        currentEntry = MdxUtils.CalcFinalEntryInDict(dictService.getDict(), false, rawEntry);
        if (!currentEntry.isSysCmd() && !currentEntry.isValid() && dictService != null) {
            String fullUrl = MdxUrl.makeMdxEntryUrl(rawEntry, word, true, appendHistory);
            MdxUrl.LoadUrlDataResult result = new MdxUrl.LoadUrlDataResult();
            MdxUrl.loadUrl(fullUrl, dictService.getDict(), onlyFilter, false, true, result);
            if (!result.body.isEmpty()) {
                reset(result.body);
                return;
            }
        }

        this.siblingIndex = 0;
        this.searchText = word;
        this.scrollOffset = scrollY;
        // Without a filter, dictId and entryNo keep their previous values. onPageReady
        // resets them to -1 after the scroll is applied.
        if (onlyFilter != null) {
            this.entryNo = onlyFilter.getEntryNo();
            this.dictId = onlyFilter.getDictId();
        }

        // With a word and a dictionary target, the matching siblings are queued up to the default
        // expand count. A dictionary target alone queues only the first match. With no target, the
        // first siblings are queued up to that count. A negative setting means no limit.
        if (!word.isEmpty() && dictId != -1) {
            markSiblingsVisible(currentEntry, dictId, entryNo, limit >= 0 ? limit : Integer.MAX_VALUE);
        } else if (dictId != -1) { //only specific dictionary
            markSiblingsVisible(currentEntry, dictId, entryNo, 1);
        } else
            markSiblingsVisible(currentEntry, -1, -1, limit >= 0 ? limit : Integer.MAX_VALUE);

        // Every sibling gets a title row first; only queued ones are expanded, starting from
        // loadNextPending.
        for (int i = 0; i < currentEntry.getSiblingCount(); ++i)
            loadItem(i, false);

        loadNextPending();

        // Reports the resolved entry so the outer listener knows what the list now shows.
        if (listener != null) {
            MdxUrl.MdxUrlParseResult parsedResult = new MdxUrl.MdxUrlParseResult();
            parsedResult.entry = currentEntry;
            listener.onUrlParsed(this, parsedResult);
        }

        // Only valid entries go into history.
        if (appendHistory && currentEntry.isValid()) {
            MdxEngine.getHistory().add(currentEntry);
        }
    }

    /**
     * Children from index packSize up are removed. The rest are hidden and emptied so
     * obtainItemView can reuse them.
     */
    void trimItems(int packSize) {
        for (int i = entryContainer.getChildCount() - 1; i >= 0; --i) {
            if (i >= packSize)
                entryContainer.removeViewAt(i);
            else {
                EntryItemView item = (EntryItemView) entryContainer.getChildAt(i);
                item.setVisibility(View.GONE);
                // Replaces the old page with an empty one before the item is reused.
                item.htmlView.reset("<html><body style='height=0;'></body></html>");
            }

        }
    }

    @Override
    public void loadPage(String url) {
        // Switches to the standalone page before loading the URL there.
        reset("");
        htmlView.loadPage(url);
    }

    @Override
    public void reloadPage() {
        // Reloads with no filter, so a dictId target still pending from the last load stays in
        // use. No history entry is added.
        loadEntry(currentEntry, "", false, null, 0);
    }

    @Override
    public void stopLoading() {
        htmlView.stopLoading();
    }

    @Override
    public void clearHistory() {
        htmlView.clearHistory();
    }

    @Override
    public void scrollTo(int x, int y, boolean doTween) {
        if (doTween)
            scrollView.smoothScrollTo(x, y);
        else
            scrollView.scrollTo(x, y);
    }

    @Override
    public boolean isAtTop() {
        return !scrollView.canScrollVertically(-1);
    }

    @Override
    public boolean isAtBottom() {
        return !scrollView.canScrollVertically(1);
    }

    @Override
    public void pageDown() {
        scrollView.pageScroll(NestedScrollView.FOCUS_DOWN);
    }

    @Override
    public void pageUp() {
        scrollView.pageScroll(NestedScrollView.FOCUS_UP);
    }

    @Override
    public void scrollToTop() {
        scrollView.fullScroll(NestedScrollView.FOCUS_UP);
    }

    @Override
    public void scrollToBottom() {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
    }

    /**
     * Builds a filter entry for word in the current dictionary and loads it with history. A word
     * starting with ':' gets entryNo -2 if it is a special command, or if it is an mdx command
     * while the dictionary is ready.
     */
    @Override
    public void lookupWord(String word) {
        showEntryList();
        word = word.trim();
        DictEntry currentFilter = new DictEntry(-1, word, -1);

        if (null != dictService)
            currentFilter.setDictId(dictService.getDict().getDictInfo().getDictId());

        boolean direct = !word.isEmpty() && (word.charAt(0) == ':');
        if (direct) {
            boolean isCmd = MdxUtils.isSpecialCommand(word);
            if (isCmd) {
                currentFilter.setEntryNo(-2);
            } else//check mdx command
            {
                isCmd = MdxDictBase.isMdxCmd(word);
                if (isCmd && this.dictService != null && dictService.isDictReady()) {
                    currentFilter.setEntryNo(-2);
                }
            }
        }

        loadEntry(currentFilter, "", true, null, 0);
    }

    @Override
    public void reset(String html) {
        showHtmlView();
        htmlView.reset(html);
    }

    /**
     * Clears earlier results and starts highlighting in the first item; the totalMatched answers
     * in valueListener carry the search on to later items.
     */
    @Override
    public void find(String word) {
        onSearchEnded();
        searchKeyword = word;
        if (currentEntry.isValid()) {
            EntryItemView item = (EntryItemView) entryContainer.getChildAt(0);
            item.highlightMatches(searchKeyword, true);
        }
    }

    @Override
    public void setSearchActive(boolean active) {
        setItemsExpanded(active, -1);
    }

    /**
     * Title row plus collapsible page for one sibling. position is its sibling index and entry the
     * sibling it shows; loaded keeps the page from being fetched again on each expand.
     */
    class EntryItemView extends LinearLayout {
        TextView titleView;
        MdxView htmlView;
        int position;
        private boolean loaded;
        DictEntry entry;

        long callId = -1;//id of the last script call
        final MdxEntryListView getOuter() {
            return MdxEntryListView.this;
        }

        EntryItemView(Context context) {
            this(context, null);
        }

        /**
         * Backslashes are escaped before quotes so the word fits in a JavaScript double-quoted
         * string; escaping quotes first would double the backslashes they add. For example, say
         * "hi" becomes say \"hi\". The count comes back as totalMatched.
         */
        public void highlightMatches(String word, boolean restart) {
            String escapedWord = word.replace("\\", "\\\\").replace("\"", "\\\"");
            runScript("$MDict.HighlightAllOccurrencesOfString(\"" + escapedWord + "\",100," + restart + ")", "totalMatched");
        }

        private boolean pendingScroll = false;

        /**
         * Called from onPageReady; the flag is cleared whether or not a scroll was pending.
         */
        public void scrollIfPending() {
            if (pendingScroll)
                scrollItemIntoView(this, 0);
            pendingScroll = false;
        }

        /**
         * The current time in milliseconds serves as the call id that valueListener compares
         * against.
         */
        public void runScript(String script,String callName){
            this.callId = System.currentTimeMillis();
            htmlView.evaluateScript(script,callName,this.callId);
        }

        /**
         * Shows or hides the page, and loads the entry only on the first expand. async marks a
         * user tap: it scrolls to the item at once, and on a first load it scrolls again through
         * scrollIfPending when the page is ready.
         */
        public void setExpanded(boolean expanded, boolean async) {
            htmlView.setVisibility(expanded ? View.VISIBLE : View.GONE);

            if (expanded) {
                if (!loaded) {
                    loaded = true;
                    htmlView.loadEntry(entry,"",false,null,0);
                    pendingScroll = async;
                }

                if (async) {
                    scrollItemIntoView(this, 0);
                }
            }
        }

        /**
         * Inflates the title row and page, wires the page to the shared listener and script
         * callback, and sets up the title's tap handlers.
         */
        public EntryItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_vertical_container, this, true);
            htmlView = (MdxView) view.findViewById(R.id.html_item);
            htmlView.setMdxViewListener(mdxListener);

            View head = view.findViewById(R.id.head_container);
            titleView = (TextView) view.findViewById(R.id.title);

            titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap toggles the item: a hidden page expands and a shown one collapses.
                    // With collapse-others on, expanding first collapses every other item.
                    boolean nextSelection = (htmlView.getVisibility() != VISIBLE);
                    if (MdxEngine.getSettings().isCollapseOthers() && nextSelection) {
                        getOuter().setItemsExpanded(false, position);
                    }

                    setExpanded(nextSelection, true);
                    getOuter().siblingIndex = position;
                    // Reports the tapped entry's dictId and entryNo through onProgress with isWait
                    // true.
                    getOuter().mdxListener.onProgress(htmlView, entry.getDictId(), entry.getEntryNo(), true);
                }
            });

            titleView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press on any title expands or collapses all items through
                    // toggleHighlight.
                    toggleHighlight();
                    return true;
                }
            });

            htmlView.getHtmlView().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            htmlView.setIframeMode(false);
            htmlView.setValueCallback(valueListener);
        }
    }

    /**
     * Expands the item at index and makes it the current sibling, collapsing the others first when
     * that setting is on. getChildAt gives null for a negative index, so -1 from findSiblingIndex
     * does nothing.
     */
    @Override
    public void showSibling(int index) {
        boolean collapseOthers = MdxEngine.getSettings().isCollapseOthers();
        if (index < entryContainer.getChildCount()) {
            EntryItemView item = (EntryItemView) entryContainer.getChildAt(index);
            if (item != null) {
                if (collapseOthers)
                    setItemsExpanded(false, index);

                item.setExpanded(true, true);
                siblingIndex = index;
            }
        }
    }

    /**
     * Reuses the first hidden child or appends a new item. It then clears loaded and hides the
     * page until setExpanded shows or collapses it.
     */
    EntryItemView obtainItemView() {
        EntryItemView item = null;
        for (int i = 0; i < entryContainer.getChildCount(); ++i) {
            item = (EntryItemView) entryContainer.getChildAt(i);
            if (item.getVisibility() != View.VISIBLE) {
                item.setVisibility(View.VISIBLE);
                break;
            } else
                item = null;
        }

        if (item == null) {
            item = new EntryItemView(getContext());
            entryContainer.addView(item);
        }

        item.loaded = false;
        item.htmlView.setVisibility(View.INVISIBLE);
        item.htmlView.setGestureListener(this.gestureListener);
        return item;
    }

    /**
     * A child already visible at position is reused as it is. Otherwise a spare gets the sibling's
     * title, entry, dictionary service and icon. expanded false builds only the title row; true
     * also loads the page.
     */
    void loadItem(int position, boolean expanded) {
        EntryItemView item;
        DictEntry sibling = currentEntry.getSiblingAt(position);
        if (sibling != null) {
            if (position < entryContainer.getChildCount() && entryContainer.getChildAt(position).getVisibility() == View.VISIBLE) {
                item = (EntryItemView) entryContainer.getChildAt(position);
            } else {
                item = obtainItemView();
                item.position = position;
                item.titleView.setText(dictService.getDict().getTitle(sibling.getDictId(), false));
                item.entry = sibling;
                item.htmlView.setDictServiceInternal(dictService, sibling.getDictId());

                ImageView icon = (ImageView) item.findViewById(R.id.icon);
                ImageView dictIconView = MdxEngine.getDictIcon(dictService.getDict().getDictInfo().findChildInfo(sibling.getDictId()));

                if (dictIconView != null) {
                    icon.setImageDrawable(dictIconView.getDrawable());
                }
            }
            item.setExpanded(expanded, false);
        }
    }

    /**
     * Pending scroll target set by loadEntry and cleared in onPageReady: an anchor word, the
     * target dictionary and entry, and a pixel offset.
     */
    private String searchText = "";
    private int dictId = -1, entryNo = -1, scrollOffset = 0;
    /**
     * Asks the item at index to locate the anchor searchText, but only if the item belongs to
     * dictId; the answer arrives as getAnchorPosY. Returns false when index is out of range or the
     * item is in another dictionary.
     */
    public boolean scrollItemToAnchor(int index) {
        if (index >= 0 && currentEntry != null && index < currentEntry.getSiblingCount() && index < entryContainer.getChildCount()) {
            EntryItemView item = (EntryItemView) entryContainer.getChildAt(index);
            if (item.entry.getDictId() == dictId) {
                // URL encoding also turns quotes into percent escapes, so the word can't end the
                // single-quoted script string.
                final String encoded = URLEncoder.encode(searchText);
                final String js = "$MDict.getElementAbsPos($MDict.findAnchor(document,'" + encoded + "')).top";
                item.runScript(js,"getAnchorPosY");
                return true;
            }
        }

        return false;
    }

    /**
     * First sibling index with that dictId, or -1 if there is none.
     */
    public int findSiblingIndex(int dictId) {
        int idx = -1;
        for (int i = 0; i < currentEntry.getSiblingCount(); ++i) {
            DictEntry item = currentEntry.getSiblingAt(i);
            if (item.getDictId() == dictId) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    /**
     * Scrolls the list so the point offset pixels into the item lands at the top. With offset 0
     * the item's own top is used, title included. Otherwise the page's top is used, so the offset
     * counts from the start of the page content.
     */
    void scrollItemIntoView(EntryItemView item, int offset) {
        Rect rc = new Rect();
        item.htmlView.getHtmlView().getDrawingRect(rc);
        if (offset != 0)
            entryContainer.offsetDescendantRectToMyCoords(item.htmlView, rc);
        else
            entryContainer.offsetDescendantRectToMyCoords(item, rc);

        int newPos = rc.top + offset;
        scrollView.scrollTo(0, newPos);
    }

    /**
     * Finds the visible item showing entry and expands it; nothing happens if no item does.
     */
    @Override
    public void selectEntry(DictEntry entry) {
        int idx = 0;
        for (; idx < entryContainer.getChildCount(); ++idx) {
            EntryItemView item = (EntryItemView) entryContainer.getChildAt(idx);
            // Spare items (hidden, see obtainItemView) hold no current entry.
            if (item.getVisibility() == View.VISIBLE && item.entry.getDictId() == entry.getDictId() && item.entry.getEntryNo() == entry.getEntryNo())
                break;
        }

        if (idx < entryContainer.getChildCount()) {
            showSibling(idx);
        }
    }

    /**
     * Posts whether a previous match exists. This and updateMatchState both report through
     * valueCallback with call id 0.
     */
    @Override
    public void enableFindMenu() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                valueCallback.onValueChanged(null, "hasPrevMatch", currentMatch > 0 ? "true" : "false", 0);
            }
        });
    }

    @Override
    public void updateMatchState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                valueCallback.onValueChanged(null, "hasNextMatch", (currentMatch + 1) < totalMatches ? "true" : "false", 0);
            }
        });
    }

    @Override
    public void onScrollStateChanged(int scrollX, int scrollY, boolean updateText) {
    }

    /**
     * Prebuilds spare items set up as in obtainItemView; they stay visible until the first
     * trimItems hides them.
     */
    void addItemViews(int count) {
        for (int i = 0; i < count; ++i) {
            EntryItemView item = new EntryItemView(getContext());
            item.loaded = false;
            item.htmlView.setVisibility(View.INVISIBLE);
            item.htmlView.setGestureListener(this.gestureListener);
            entryContainer.addView(item);
        }
    }

    @Override
    public void clearFind() {
    }

    /**
     * Clears find state and sizes matchCounts to the sibling count, or sets it to null when there
     * are no siblings. currentMatch -1 keeps the next scrollToMatch from clearing a cursor.
     */
    @Override
    public void onSearchEnded() {
        currentMatch = -1;
        totalMatches = 0;
        if (currentEntry.getSiblingCount() > 0) {
            matchCounts = new int[currentEntry.getSiblingCount()];
        } else matchCounts = null;
        for (int i = 0; i < entryContainer.getChildCount(); ++i) {
            EntryItemView item = (EntryItemView) entryContainer.getChildAt(i);
            item.htmlView.onSearchEnded();
        }
    }

    @Override
    public void getAllBlockDisplayState() {
    }

    private ViewGestureFilter.GestureListener gestureListener = null;
    @Override
    public void setGestureListener(ViewGestureFilter.GestureListener listener) {
        this.gestureListener = listener;
    }

    public MdxEntryListView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the scroll view, entry container and standalone page, prebuilds ten spare items,
     * and starts on the standalone page.
     */
    public MdxEntryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.view_mdx_special_entry_list, this, true);
        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_container);
        entryContainer = (LinearLayout) view.findViewById(R.id.entry_container);
        htmlView = (MdxView) view.findViewById(R.id.html_view);
        htmlView.setMdxViewListener(mdxListener);
        htmlView.setIframeMode(false);
        addItemViews(10);
        showHtmlView();
    }

    /**
     * Flips highlightEnabled, then expands every visible item when it becomes true or collapses
     * them when it becomes false.
     */
    public void toggleHighlight() {
        highlightEnabled = !highlightEnabled;
        setSearchActive(highlightEnabled);
    }

    /**
     * Also hands the current dictionary service to the standalone page each time it is shown.
     */
    private void showHtmlView() {
        entryContainer.setVisibility(View.INVISIBLE);
        htmlView.setVisibility(View.VISIBLE);
        htmlView.setDictService(dictService);
    }

    private void showEntryList() {
        entryContainer.setVisibility(View.VISIBLE);
        htmlView.setVisibility(View.INVISIBLE);
    }

    /**
     * Find state: totalMatches across all items, currentMatch as a global match index, and
     * matchEntryIndex as the item holding it.
     */
    private int totalMatches = 0, currentMatch = 0;
    private String searchKeyword = "";
    private int[] matchCounts = null;//running total of matches up to each entry
    private int matchEntryIndex = 0;
    /**
     * Bound to the thread that builds the view; posts defer work until the current callback has
     * returned.
     */
    Handler handler = new Handler();

    /**
     * Maps a global match index to the first item whose running total exceeds it. With matchCounts
     * 3, 3, 8, idx 0 gives 0, idx 4 gives 2 and idx 8 gives -1.
     */
    private int findMatchIndex(int idx) {
        if (matchCounts != null) {
            for (int i = 0; i < matchCounts.length; ++i) {
                if (matchCounts[i] > idx)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Clears the cursor in the previous item when the match moves to another item. It then asks
     * the new item to move its cursor to the match; the page y comes back as scrollToMatchPos.
     */
    public void scrollToMatch(int newMatch) {
        int prevIndex = findMatchIndex(currentMatch);
        matchEntryIndex = findMatchIndex(newMatch);
        Log.d(logTag, "MatchCounts:" + Arrays.toString(matchCounts));
        if (prevIndex != matchEntryIndex && currentMatch >= 0) {
            EntryItemView prevView = (EntryItemView) entryContainer.getChildAt(prevIndex);
            //clear the match cursor
            prevView.runScript("$MDict.scrollToMatchPos(-1)","clearCursor");
        }
        if (matchEntryIndex >= 0) {
            EntryItemView itemView = (EntryItemView) entryContainer.getChildAt(matchEntryIndex);
            int prevAggregatedMatched = matchEntryIndex > 0 ? matchCounts[matchEntryIndex - 1] : 0;
            // Match number within the item: with matchCounts 3, 3, 8 and newMatch 4, the item is 2
            // and relativePos is 4 - 3 = 1.
            int relativePos = newMatch - prevAggregatedMatched;
            currentMatch = newMatch;

            Log.d(logTag, "Move to match:" + newMatch + " entry:" + matchEntryIndex + " relativePos:" + relativePos);
            String js = "Math.round($MDict.getOffset($MDict.scrollToMatchPos(" + relativePos + ")).top)";
            itemView.runScript(js,"scrollToMatchPos");
        }
    }

    @Override
    public void findNext() {
        // Stays on the last match; there is no wrap-around.
        if (currentMatch + 1 < totalMatches) {
            int newMatch = currentMatch + 1;
            scrollToMatch(newMatch);
        }
    }

    @Override
    public void findPrevious() {
        // Stays on the first match.
        if (currentMatch > 0) {
            int newMatch = currentMatch - 1;
            scrollToMatch(newMatch);
        }
    }

}
