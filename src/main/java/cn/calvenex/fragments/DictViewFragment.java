/*
 * Runs one dictionary page: a headword list that searches as you type and an entry viewer, which
 * is either the web viewer from the layout or a list viewer built on demand. Text typed in the
 * search box goes to dictService to find and scroll to the nearest headword. A submitted query
 * goes to search(), which sends commands to loadEntry and words to the viewer's lookupWord. The
 * viewer reports back through the MdxViewListener callbacks, and onUrlParsed then updates the
 * current entry, the query text, the list position and the menu state. Header toolbar items,
 * bottom-bar buttons, popup items and gestures all reach handleMenuAction through
 * dispatchMenuItem. onCreateView must run before nearly everything else, because most methods
 * dereference mdxView, entryList and drawerLayout, and setupToolbar supplies the search box.
 */
package cn.calvenex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calvenex.AppDialogs;
import cn.calvenex.DictContentProvider;
import cn.calvenex.PopupForm;
import cn.calvenex.R;
import cn.calvenex.ViewGestureFilter;
import cn.calvenex.helpers.ActivityHelper;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.DictService;
import cn.calvenex.mdx.HistoryTrack;
import cn.calvenex.mdx.MdxDictBase;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.mdx.MdxUrl;
import cn.calvenex.mdx.MdxUtils;
import cn.calvenex.utils.DeviceInfo;
import cn.calvenex.utils.FileUtils;
import cn.calvenex.utils.MdxAudioHelper;
import cn.calvenex.utils.ViewUtils;
import cn.calvenex.widgets.DictEntryAdapter;
import cn.calvenex.widgets.DividerDecoration;
import cn.calvenex.widgets.FullscreenHelper;
import cn.calvenex.widgets.MdxEntryListView;
import cn.calvenex.widgets.MdxView;
import cn.calvenex.widgets.MdxViewBase;
import cn.calvenex.widgets.SearchModeController;
import cn.calvenex.widgets.SelectableRecyclerAdapter;
import cn.calvenex.widgets.SiblingDictAdapter;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

// 字典 WebViewer 
public class DictViewFragment extends BaseActionModeFragment implements MdxViewBase.MdxViewListener, ViewGestureFilter.GestureListener {
	private static final String TAG = DictViewFragment.class.getSimpleName();
    /**
     * Holds the most recently built dialog. Both the conversion dialog and the font dialog write
     * to it.
     */
    AlertDialog.Builder dialog = null;
	/**
	 * The only holder of the current dictionary and current entry. It is handed to whichever
	 * viewer is active, so both sides see the same state.
	 */
	private DictService dictService = new DictService();
	private DictEntryAdapter entryListAdapter = null;
	/**
	 * The active viewer. It points at mdxWebView or at alternateView, and switchViewMode swaps it.
	 */
	private MdxViewBase mdxView = null;
	/**
	 * The web viewer inflated from the layout. It is kept so switchViewMode can put it back after
	 * the list viewer was shown.
	 */
	private MdxView mdxWebView = null;
	/**
	 * Created on the first switch away from the web viewer, then reused.
	 */
	private MdxEntryListView alternateView = null;
	/**
	 * Either entryList or mdxView, whichever is in front in single-pane mode. It is compared by
	 * reference throughout to decide back handling and action mode.
	 */
	private View currentView = null;
	private DrawerLayout drawerLayout = null;
	private SiblingDictAdapter siblingAdapter = null;
	private Toolbar topToolbar = null;
	private Toolbar menuToolbar = null;
	private LinearLayout bottomBar = null;
	private SearchView searchView;
	private SearchModeController searchController = null;
	private RecyclerView entryList;
	private RecyclerView drawerList = null;
	private View bottomSpacer = null;
	/**
	 * True when the list and viewer sit side by side. updateLayout recomputes it, and it is always
	 * false in alternate mode.
	 */
	private boolean splitMode = false;
	/**
	 * A one-shot flag. The next onQueryTextChange skips the autocomplete lookup and then clears
	 * the flag.
	 */
	private boolean suppressQuery = false;
	/**
	 * While a header submenu is open, the app bar offset listener stops moving the spacer.
	 */
	private boolean subMenuOpen = false;
	/**
	 * Filled by showFontFaceDialog. Position 0 is the localized default label and the rest are raw
	 * face names, so a dialog position indexes this list directly.
	 */
	ArrayList<String> fontFaces = new ArrayList<>();
	/**
	 * The trail of links followed from entry to entry, used by the back press. The history manager
	 * used by the back and next menu items is separate.
	 */
	HistoryTrack history = new HistoryTrack();
	/**
	 * The record being restored by a back press. onPageReady applies it once the page has loaded
	 * and then clears it.
	 */
	HistoryTrack.TrackRec pendingRecord = null;
	/**
	 * Tells onUrlParsed that the load came from a link or a back press, so the link trail must not
	 * be cleared.
	 */
	boolean fromHistory = false;
	private View rootView;
	/**
	 * Selects the Alt variants of the toolbar and bottom-bar preferences, and disables split mode.
	 */
	private boolean alternateMode = false;

	private void updateBottomBarVisibility(boolean visible) {
		// The bar is shown only when the caller allows it and the preference for the current mode
		// is on; otherwise it is GONE and takes no space.
		if (bottomBar != null)
			bottomBar.setVisibility(visible && isBottomBarShown() ? View.VISIBLE : View.GONE);
	}

	private void setMenuItemEnabled(int menuItemId, boolean enabled) {
		// One id can appear in the header toolbar menu, the top toolbar menu and the bottom bar,
		// whose button view ids equal menu ids. All three are updated so they never disagree.
		if (menuToolbar != null)
			ViewUtils.setMenuItemEnabledRecursive(menuToolbar.getMenu(), menuItemId, enabled);
		if (topToolbar != null)
			ViewUtils.setMenuItemEnabledRecursive(topToolbar.getMenu(), menuItemId, enabled);
		ViewUtils.setViewEnabledById(bottomBar, menuItemId, enabled);
	}

	private void startSearchActionMode() {
		// Turning the options menu off also takes the search view out of the top toolbar (see
		// setHasOptionsMenu). The close listener undoes this and clears actionMode, so
		// handleBackPress and finishActionMode see no running mode.
		setHasOptionsMenu(false);
		actionMode = searchController.startSearch((AppCompatActivity) getActivity(),
				new SearchModeController.CloseListener() {
					@Override
					public void onClose() {
						setHasOptionsMenu(true);
						mdxView.requestFocus();
						actionMode = null;
					}
				}
		);
	}

	private boolean isToolbarShown() {
		// Reads the normal or the Alt preference depending on alternateMode. setToolbarEnabled
		// writes the same pair.
		return !alternateMode ? MdxEngine.getAppSetting().getPrefShowToolbar() : MdxEngine.getAppSetting().getPrefShowToolbarAlt();
	}

	private boolean isBottomBarShown() {
		return !alternateMode ? MdxEngine.getAppSetting().getPrefShowBottomBar() : MdxEngine.getAppSetting().getPrefShowBottomBarAlt();
	}

	private void setMenuItemIcon(int menuItemId, int iconId) {
		if (menuToolbar != null)
			ViewUtils.setMenuItemIcon(menuToolbar.getMenu(), menuItemId, iconId);
		if (topToolbar != null)
			ViewUtils.setMenuItemIcon(topToolbar.getMenu(), menuItemId, iconId);
		if (bottomBar != null) {
			// The button is tinted again after its image changes. The tint is skipped when
			// getContext is null, because getResources needs the fragment to be attached.
			ImageButton button = bottomBar.findViewById(menuItemId);
			if (button != null) {
				button.setImageResource(iconId);
				if (getContext() != null) {
					ViewUtils.applyIconStateList(getResources(), button);
				}
			}
		}
	}

	// 中文簡繁轉換設定
	private void showChineseConversionDialog() {
		// Does nothing without a dictionary. The click handler below assumes one is still present.
		if (!dictService.hasDict()) {
			return;
		}
		DictPref pref = dictService.getDict().getViewSetting();
		int profileId = pref.getChnConversion();
		int checkedId = 0;
		// Stored profiles 1 and 2 map to the same list positions, and any other value maps to
		// position 0. The click handler maps back the same way: picking position 2 stores 2,
		// picking position 0 stores 0.
		switch (profileId)
		{
			case 1: checkedId = 1; break;
			case 2: checkedId = 2; break;
		}
		dialog = new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(getActivity().getString(R.string.chinese_conversion))
				.setSingleChoiceItems(R.array.options_conversion, checkedId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int profileId = 0;
						DictPref pref = dictService.getDict().getViewSetting();
						switch (which)
						{
							case 1: profileId = 1; break;
							case 2: profileId = 2; break;
						}
						pref.setChnConversion(profileId);
						// applyDictPref saves the setting and reloads the entry, so the conversion
						// shows at once.
						applyDictPref(pref);
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	// 字體
	private void showFontFaceDialog() {
		int checkedId = 0;
		// Without a dictionary the current face is empty text, and the default item stays checked
		// unless a listed name matches it.
		String currentFontFace = dictService.hasDict() ? dictService.getDict().getViewSetting().getFontFace() : "";
		fontFaces.clear();
		fontFaces.add(getActivity().getResources().getString(R.string.font_default));
        //去取所有字體
		MdxEngine.listFontFaces(fontFaces);
		String[] options = new String[fontFaces.size()];
		int index = 0;
		// If several names match, the last one stays checked. If none match, position 0 (the
		// default) stays checked.
		for (String face: fontFaces) {
			if (face.compareTo(currentFontFace) == 0) {
				checkedId = index;
			}
			options[index++] = AppDialogs.getFontDisplayName(face);
		}
		dialog = new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(getActivity().getString(R.string.font))
				.setSingleChoiceItems(options, checkedId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!dictService.hasDict())
							return;
						DictPref pref = dictService.getDict().getViewSetting();
						// Position 0 stores an empty face, which selects the default. Other
						// positions store the raw face name from fontFaces, not the display name
						// shown in the dialog.
						if (which == 0)
							pref.setFontFace("");
						else
							pref.setFontFace(fontFaces.get(which));
						applyDictPref(pref);
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	private void setToolbarEnabled(boolean enabled) {
		// Writes the preference that isToolbarShown reads for the current mode.
		if (!alternateMode) {
			MdxEngine.getAppSetting().setPrefShowToolbar(enabled);
		} else
			MdxEngine.getAppSetting().setPrefShowToolbarAlt(enabled);
	}

	private void setBottomBarEnabled(boolean enabled) {
		if (!alternateMode) {
			MdxEngine.getAppSetting().setPrefShowBottomBar(enabled);
		} else
			MdxEngine.getAppSetting().setPrefShowBottomBarAlt(enabled);
	}

	private void setMenuItemVisibility(int menuItemId, int visibility) {
		// Only VISIBLE counts as visible for menu items. Bottom-bar buttons receive the exact
		// visibility value, so GONE and INVISIBLE stay distinct there.
		if (menuToolbar != null)
			ViewUtils.setMenuItemVisible(menuToolbar.getMenu(), menuItemId, visibility == View.VISIBLE);
		if (topToolbar != null)
			ViewUtils.setMenuItemVisible(topToolbar.getMenu(), menuItemId, visibility == View.VISIBLE);
		ViewUtils.setChildViewVisibility(bottomBar, menuItemId, visibility);
	}

	// 切換 View 網頁
	private void switchViewMode(boolean useWebView) {
		// Replaces the child with id mdxViewer inside this.rootView, which is set only at the end
		// of onCreateView. If the viewer was in front, currentView follows the swap. The web
		// viewer already got its listener and service in onCreateView, so only the list viewer is
		// wired here.
		if (useWebView) {
			if (mdxView != mdxWebView) {
				if (currentView == mdxView)
					currentView = mdxWebView;
				mdxView = mdxWebView;
				ViewUtils.replaceChildView((ViewGroup) rootView, R.id.mdxViewer, mdxView);
			}
		} else {
			if (alternateView == null) {
				alternateView = new MdxEntryListView(getContext());
			}
			if (mdxView != alternateView) {
				if (currentView == mdxView)
					currentView = alternateView;
				mdxView = alternateView;
				ViewUtils.replaceChildView((ViewGroup) rootView, R.id.mdxViewer, mdxView);
				mdxView.setMdxViewListener(this);
				mdxView.setDictService(dictService);
			}
		}
		// The search controller is bound to a viewer instance, so it is rebuilt on every call,
		// even when no swap happened.
		searchController = new SearchModeController(getActivity().getAssets(), mdxView);
		mdxView.setGestureListener(this);
	}

	private void bindToolbarButtons(ViewGroup toolbar) {
		// Each button click is wrapped in a throwaway MenuItem whose id is the button's view id,
		// so bottom-bar buttons take the same dispatchMenuItem path as real menu items.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuBuilder builder = new MenuBuilder(getContext());
				MenuItem item = builder.add(0, v.getId(), 0, "");
				dispatchMenuItem(item);
			}
		};
		if (toolbar == null) return;
		// Walks nested groups recursively. Every ImageButton found is tinted and given the shared
		// listener.
		for (int i = 0; i < toolbar.getChildCount(); ++i) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton) {
				ViewUtils.applyIconStateList(getResources(), (ImageButton)child);
				child.setOnClickListener(clickListener);
			} else if (child instanceof ViewGroup) {
				bindToolbarButtons((ViewGroup)child);
			}
		}
	}

	// 設定 《搜尋框》
	private void setupSearchView(SearchView searchView) {
		searchView.setQueryHint(getText(R.string.menu_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Live autocomplete, not a lookup: the trimmed text is matched to the nearest
				// headword and the list scrolls there. The flag is cleared after every change. For
				// example, setSearchQuery("cat", false) sets it, setQuery fires this callback, the
				// lookup is skipped and the flag returns to false.
				if (!suppressQuery) {
					if (dictService.hasDict()) {
						DictEntry entry = new DictEntry();
                        //查詞 用於Auto Complete
						dictService.getDict().locateEntry(newText.trim(), true, true, true, false, entry);
						scrollToEntry(entry);
					}
				}
				suppressQuery = false;
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Only submitting runs a real search, and it is saved to history.
				search(query.trim(), true);
				return true;
			}
		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the box brings the list to the front in single-pane mode, so the scroll
				// done by autocomplete can be seen.
				if (hasFocus) {
					if (currentView != entryList) {
						showEntryList();
					}
				}
				if (MdxEngine.getAppSetting().getPrefAutoShowKeyboard()) {
					if (hasFocus) {
                        //顯示軟鍵盤
						AppDialogs.showSoftKeyboard(getActivity());
					} else {
                        //隱藏軟鍵盤
						AppDialogs.hideSoftKeyboard(getActivity());
					}
				}
				// Switching panes changes which items are enabled, for example siblings and search
				// in the dictionary.
				updateMenuState();
			}
		});
	}

	// 滑到查詢的詞
	private void scrollToEntry(DictEntry entry) {
		if (!dictService.hasDict()) {
			return;
		}
		// The entry is marked selected even when no jump is possible.
		entryListAdapter.setSelectedEntry(entry);
		// Only random-access dictionaries map an entry to a list position. For example, entry
		// number 120 is placed at the top at offset 0. Any other case resets the list to the top.
		if (dictService.getDict().canRandomAccess() && entry.isValid()) {
            //把選取的單字scroll顯示在TOP
			((LinearLayoutManager) entryList.getLayoutManager()).scrollToPositionWithOffset(entry.getEntryNo(), 0);
		} else {
            //要查的字不行, 也從頭開始
			((LinearLayoutManager) entryList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
		}
	}

	private void showEntry(DictEntry entry) {
		// Sets the current entry, then syncs the query text without a lookup and the list
		// position, then refreshes the menus. The order matters because both syncs read the
		// current entry.
		dictService.setCurrentEntry(entry);
		showCurrentEntry();
		updateMenuState();
	}

	// 設定 《字典設定》
	public void applyDictPref(DictPref pref) {
		// With a dictionary, the setting is stored on it and persisted first. The library manager
		// is updated even without a dictionary. The reload at the end redraws the entry with the
		// new zoom, font or conversion.
		if (dictService.hasDict()) {
            //先存再套用
			dictService.getDict().setViewSetting(pref);
			MdxEngine.saveViewSetting(dictService.getDict());
		}
		MdxEngine.getLibraryManager().updateDictPref(pref);
		reloadCurrentEntry();
	}

	// 設定 《目錄》
	public void updateMenuState() {
		// Recomputes every enabled state from dictService, viewer visibility, the history manager
		// and favorites. It runs after nearly every navigation and on each viewer scroll.
		setMenuItemEnabled(R.id.menu_voice, dictService.canSpeak());
		setMenuItemEnabled(R.id.menu_favorite, dictService.isDictReady(false));
		setMenuItemEnabled(R.id.menu_search_dict, mdxView.getVisibility() == View.VISIBLE && dictService.isDictReady(true));
		setMenuItemEnabled(R.id.menu_view_options, dictService.hasDict() && currentView == mdxView);
		setMenuItemEnabled(R.id.menu_conversion, dictService.hasDict());
		// Ready but not random-access; only such dictionaries get expand all and collapse all.
		boolean isUnionDict = dictService.isDictReady(true) && !dictService.getDict().canRandomAccess();
		setMenuItemEnabled(R.id.menu_expand_all, isUnionDict);
		setMenuItemEnabled(R.id.menu_collapse_all, isUnionDict);

		// Zoom ranges from 0 to 10. Zoom in needs 0 to 9 and zoom out needs more than 0, and -1
		// with no dictionary disables both. At level 10, only zoom out is enabled.
		int viewZoom = -1;
		if (dictService.hasDict()) {
			viewZoom = dictService.getDict().getViewSetting().zoomLevel();
		}
		setMenuItemEnabled(R.id.menu_zoom_in, dictService.isDictReady(false) && viewZoom >= 0 && viewZoom < 10);
		setMenuItemEnabled(R.id.menu_zoom_out, dictService.isDictReady(false) && viewZoom > 0);
		setMenuItemEnabled(R.id.menu_back, MdxEngine.getHistoryManager().hasPrev());
		setMenuItemEnabled(R.id.menu_next, MdxEngine.getHistoryManager().hasNext());
		setMenuItemEnabled(R.id.menu_prev_entry, dictService.hasPrevEntry());
		setMenuItemEnabled(R.id.menu_next_entry, dictService.hasNextEntry());
		final boolean hasSiblings = dictService.hasSiblings() && mdxView.getVisibility() == View.VISIBLE;
		setMenuItemEnabled(R.id.siblings, hasSiblings);
		// The drawer is locked shut unless there are siblings and the viewer is visible, so it
		// cannot be swiped open with nothing to show.
		drawerLayout.setDrawerLockMode(!hasSiblings ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);

		final boolean hasEntry = getCurrentEntry() != null && getCurrentEntry().isValid();
		final boolean isFav = MdxEngine.getFavoritesManager().find(getCurrentEntry()) >= 0;

		setMenuItemIcon(R.id.menu_favorite, isFav ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp);
		// The favorite and voice items are set again here and below, and these later values are
		// the ones that stay.
		setMenuItemEnabled(R.id.menu_favorite, hasEntry);

		// 支援發音的
		final boolean hasVoiceDict = (dictService.isTtsReady() && MdxEngine.getAppSetting().getPrefUseTts()) ||
				MdxAudioHelper.hasAudio(dictService.getDict(), getCurrentEntry().getHeadword());
		setMenuItemEnabled(R.id.menu_voice, hasVoiceDict);

		// Scroll Menu
		setMenuItemVisibility(R.id.menu_page_up, View.VISIBLE);

		setMenuItemVisibility(R.id.menu_page_down, View.VISIBLE);
		// In random-access dictionaries the scroll items depend only on having a valid entry.
		// Otherwise they also follow whether the viewer sits at its top or bottom, which
		// onViewScrolled refreshes.
		if (dictService.hasDict() && dictService.getDict().canRandomAccess()) {
			setMenuItemEnabled(R.id.menu_page_down, hasEntry);
			setMenuItemEnabled(R.id.menu_page_up, hasEntry);
			setMenuItemEnabled(R.id.menu_scroll_bottom, hasEntry);
			setMenuItemEnabled(R.id.menu_scroll_top, hasEntry);
		} else {
			setMenuItemEnabled(R.id.menu_page_down, hasEntry && !mdxView.isAtBottom());
			setMenuItemEnabled(R.id.menu_page_up, hasEntry && !mdxView.isAtTop());
			setMenuItemEnabled(R.id.menu_scroll_bottom, hasEntry && !mdxView.isAtBottom());
			setMenuItemEnabled(R.id.menu_scroll_top, hasEntry && !mdxView.isAtTop());
		}

	}


    // 設定 《主畫面將左右拆開》
	public void updateLayout(ViewGroup rootView) {
		// Split mode needs activity support and is never used in alternate mode. The options menu
		// is invalidated because its contents depend on the mode.
		splitMode = AppDialogs.isSplitViewSupported(getActivity()) && !alternateMode;
		Log.d(TAG, "Update view mode, use split view mode:" + String.valueOf(splitMode));
		getActivity().invalidateOptionsMenu();

        // 底部工具列
		updateBottomBarVisibility(true);
        // 工具排
		updateToolbarVisibility();
		// setAlternateMode passes null, so the current view is used. If there is no view yet, only
		// the bar visibility updates above take effect.
		if (rootView == null)
			rootView = (ViewGroup)getView();
		if (rootView == null)
			return;
		ViewGroup newLayout;
		final LinearLayout.LayoutParams fillParent = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The container with id mdxView is rebuilt: a horizontal LinearLayout in split mode,
        // otherwise a FrameLayout. replaceViewGroup then puts it in place of the old one.
        if (splitMode) {
            // 分割畫面給 單字清單(左) 和 單字解釋(右)
			LinearLayout layout = new LinearLayout(getActivity());
			newLayout = layout;
			newLayout.setLayoutParams(fillParent);
			layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            FrameLayout layout = new FrameLayout(getActivity());
			newLayout = layout;
			newLayout.setLayoutParams(fillParent);
        }
        // 分隔線
        View divider = rootView.findViewById(R.id.divider);
        if (divider != null)
        	divider.setVisibility(splitMode ? View.VISIBLE : View.INVISIBLE);
		newLayout.setId(R.id.mdxView);
		ViewUtils.replaceViewGroup(rootView, R.id.mdxView, newLayout, null);
        if (splitMode) {
            // 單字清單
            if (entryList != null && mdxView != null) {
                View parent = (View) entryList.getParent();
                // These casts require both panes to carry LinearLayout.LayoutParams here. The
                // list's parent gets weight 2 and the viewer gets weight 1.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent.getLayoutParams();
                lp.weight = 2;
                parent.setLayoutParams(lp);
                // 單字解釋
                lp = (LinearLayout.LayoutParams) mdxView.getLayoutParams();
                lp.weight = 1;
                mdxView.setLayoutParams(lp);
            }
        }
        if (mdxView != null && entryList != null) {
            // Re-applies the visibility of whichever pane was in front under the new mode.
            if (currentView == mdxView)
                resetListView();
            else
                showEntryList();
        }
	}

    // 刷新 View 網頁
	public void refreshViewMode() {
		// The web viewer is used unless a dictionary is loaded, it is not random-access, and the
		// view-mode setting equals IsolatedWeb ignoring case. Only that combination uses the list
		// viewer.
		boolean useWebViewer = !(dictService != null && dictService.hasDict()
				&& !dictService.getDict().canRandomAccess()
				&& MdxEngine.getAppSetting().getPrefViewMode().equalsIgnoreCase("IsolatedWeb"));
		switchViewMode(useWebViewer);
	}

	public void changeZoom(boolean increase) {
		// Steps by one within 0 to 10. For example, level 10 with increase leaves newZoom at -1,
		// so nothing is saved or reloaded.
		if (dictService.isDictReady(true)) {
			DictPref pref = dictService.getDict().getViewSetting();
			int viewZoom = pref.zoomLevel();
			int newZoom = -1;
			if (increase && viewZoom < 10) {
				newZoom = viewZoom + 1;
			} else if (!increase && viewZoom > 0) {
				newZoom = viewZoom - 1;
			}
			if (newZoom >= 0) {
                // 套用縮放設定
				pref.setZoomLevel(newZoom); 
				applyDictPref(pref);
			}
		}
	}

    //切換字典, (search, loadEntry/loadHtml)
	public void onDictChanged(MdxDictBase dict, boolean switchTo) {
		// The query is read before the dictionary is swapped, so the same text is searched again
		// in the new dictionary.
		String currentQuery = "";
		if (searchView != null)
			currentQuery = searchView.getQuery().toString().trim();
		dictService.setDict(dict);
		refreshViewMode();
		if (entryListAdapter != null) {
			entryListAdapter.setDictionary(dict);
		}
		DictContentProvider.setCurrentDict(dict);
		if (dictService.hasDict()) {
			// An empty query with switchTo shows the :about command. Otherwise the box is cleared
			// without a lookup and the viewer is blanked.
			if (!currentQuery.isEmpty())
				search(currentQuery, false);
			else if (switchTo)
				search(":about", false);
			else {
				setSearchQuery("", true);
				loadHtml("");
			}
		} else {
			// Without a dictionary, an invalid entry that keeps the old headword becomes current,
			// so the box still shows it.
			showEntry(new DictEntry(-1, getCurrentEntry().getHeadword(), -1));
		}
	}

	public void loadEntry(DictEntry entry, boolean saveToHistory) {
		// No restore target and no scroll offset; only back navigation passes those.
		loadEntryWithTrack(entry, saveToHistory, null, 0);
	}

	public void loadEntryWithTrack(DictEntry entry, boolean saveToHistory, DictEntry restoreEntry, int scrollOffset) {
		// Brings the viewer to the front and blanks it before anything loads.
		resetListView();
		if (entry.isSysCmd() && MdxUtils.isSpecialCommand(entry.getHeadword())) {
            // 支援命令 :AboutApp, :Help
			switchViewMode(true);
			// Locale.US keeps the lowercase independent of the device locale. The indexOf test
			// below is case-sensitive and relies on it.
			String query = entry.getHeadword().toLowerCase(Locale.US);
			if (query.equalsIgnoreCase(":AboutApp")) {
				showAboutPage();
			} else if (query.equalsIgnoreCase(":Help")) {
			} else if (query.indexOf(":loglevel=") >= 0) {
			}
		} else {
			refreshViewMode();
			// restoreEntry and scrollOffset let a back press land on the linked entry and position
			// it came from.
			mdxView.loadEntry(entry, "", saveToHistory, restoreEntry, scrollOffset);
		}
	}

	public void search(String query, boolean saveToHistory) {
		resetListView();
		query = query.trim();
		// Empty or blank input still leaves the viewer in front and blank, because resetListView
		// already ran.
		if (query.isEmpty()) {
			return;
		}
        // Command
		if (query.charAt(0) == ':' && (
				MdxUtils.isSpecialCommand(query) || MdxDictBase.isMdxCmd(query))
			) {
			// Entry number -2 marks a command. It carries the current dictionary's id, or -1 when
			// the dictionary is invalid, so getDict must not return null here.
			loadEntry(new DictEntry(-2, query, dictService.getDict().isValid() ? dictService.getDict().getViewSetting().getDictId() : -1), saveToHistory);
		} else {
			// A command page may have switched to the web viewer; a lookup uses the dictionary's own.
			refreshViewMode();
			mdxView.lookupWord(query);
		}
	}

	public void showNextEntry() {
		DictEntry entry = getCurrentEntry();
		// For union entries, the next entry is position 1 of the list adapter. Otherwise the
		// current entry object is moved forward by one and its headword refilled. The last index
		// is count - 1, so with 500 entries, number 499 stays put.
		if (entry.isUnionDictEntry()) {
			if (entryListAdapter.getItemCount() > 1) {
				loadEntry(entryListAdapter.getEntry(1), true);
			}
		} else if (entry.getEntryNo() < dictService.getDict().getEntryCount() - 1) {
			entry.setEntryNo(entry.getEntryNo() + 1);
			dictService.getDict().getHeadword(entry);
			loadEntry(entry, true);
		}
	}

	public void showPrevEntry() {
		DictEntry entry = getCurrentEntry();
		// No move at number 0 or for union entries. Like showNextEntry, it changes the current
		// entry object in place before loading.
		if (entry.getEntryNo() == 0 || entry.isUnionDictEntry()) {
			return;
		}
		entry.setEntryNo(entry.getEntryNo() - 1);
		dictService.getDict().getHeadword(entry);
		loadEntry(entry, true);
	}

	public void navigateNext() {
		// History entries load without being saved, so walking history does not extend it.
		if (MdxEngine.getHistoryManager().hasNext()) {
			loadEntry(MdxEngine.getHistoryManager().getNext().entry, false);
		}
	}

	public void navigatePrev() {
		if (MdxEngine.getHistoryManager().hasPrev()) {
			loadEntry(MdxEngine.getHistoryManager().getPrev().entry, false);
		}
	}

	public void loadHtml(String html) {
		// The viewer is brought to the front before the HTML replaces its content.
		resetListView();
		mdxView.reset(html);
	}

    //AboutApp
	public void showAboutPage() {
		resetListView();
		StringBuilder builder = new StringBuilder();
		// Welcome.html gets four placeholders replaced with the version name, version code, device
		// identifier and platform.
		FileUtils.readAssetText(getActivity().getAssets(), "Welcome.html", builder, true);
		FragmentActivity activity = getActivity();

		String content = builder.toString()
				.replace("$version_name$", DeviceInfo.getVersionName(activity))
				.replace("$version_code$", String.valueOf(DeviceInfo.getVersionCode(activity)))
				.replace("$device_id$", DeviceInfo.getDeviceIdentifier(activity))
				.replace("$platform$", "Android");
		loadHtml(content);
		// A pseudo-entry with number -2 becomes current, so the query box and menus reflect the
		// about page.
		showEntry(new DictEntry(-2, ":aboutApp", -1));
	}


	public void setAlternateMode(boolean alternateMode) {
		// Re-lays the page, because split mode and both bar preferences depend on this flag.
		this.alternateMode = alternateMode;
		updateLayout(null);
	}

	public void expandAppBar() {
		// Only acts when the toolbar sits directly in an AppBarLayout.
		if (topToolbar != null && topToolbar.getParent() instanceof AppBarLayout) {
			AppBarLayout appBar = (AppBarLayout)(topToolbar.getParent());
			appBar.setExpanded(true);
		}
	}

	public DictEntry getCurrentEntry() {
		return dictService.getCurrentEntry();
	}

	@Override
	public void onUrlParsed(MdxViewBase view, MdxUrl.MdxUrlParseResult urlParseResult) {
		// A normal navigation clears the link trail. Resetting the flag means it exempts only the
		// one parse that follows a link or back press.
		if (!fromHistory)
			history.clear();
		fromHistory = false;
		showEntry(urlParseResult.entry);
		// Entries with an empty headword are never spoken.
		if (MdxEngine.getAppSetting().getPrefAutoSpeak() && !urlParseResult.entry.getHeadword().isEmpty())
			dictService.speak(urlParseResult.entry); 
	}

	@Override
	public void onLinkClicked(final MdxViewBase view, String url, DictEntry entry, int entryId, int scrollX, int scrollY) {
		// Before leaving, the current entry, the link target and the scroll position are pushed,
		// so handleBackPress can return to them. Nothing is pushed when the current entry is
		// invalid.
		if (getCurrentEntry().isValid()) {
            // 記錄 從其他的字典點單子 的位置
			entry.normalize();
			history.push(getCurrentEntry(), entry, view.getScrollX(), entryId, "");
		}
		fromHistory = true;
		// The popup path opens a separate activity with the URL as its query; otherwise the URL is
		// searched in place and saved to history.
		if (MdxEngine.getAppSetting().getPrefLinkInPopup()) {
			Intent intent = new Intent(getContext(), PopupForm.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("mdict.intent.action.SEARCH");
			intent.putExtra("EXTRA_QUERY", url == null ? "" : url);
			startActivity(intent);
		} else {
			search(url, true);
		}
	}

	/**
	 * Two-finger and single taps are ignored.
	 */
	@Override
	public void onTap(View v, int count, int fingers, MotionEvent e) {
        // Only a one-finger double tap opens the popup.
        if (fingers == 1 && count == 2) {
            // 在 webView 彈出的 選單
            PopupMenu popupMenu = ViewUtils.createAnchorPopupMenu(getActivity(), e.getX(), e.getY());
            ViewUtils.forceShowPopupIcons(popupMenu);
            popupMenu.inflate(R.menu.doc_menu);
            Menu menu = popupMenu.getMenu();
            // Toggle titles reflect the current visibility. An item is removed when its bar does
            // not exist, or, for the status bar item, in alternate mode.
            MenuItem item = menu.findItem(R.id.menu_show_toolbar);
            if (item != null) {
                if (menuToolbar != null)
                    item.setTitle(menuToolbar.getVisibility() == View.VISIBLE ? R.string.menu_hide_toolbar : R.string.menu_show_toolbar);
                else
                    menu.removeItem(item.getItemId());
            }
            item = menu.findItem(R.id.menu_show_bottom_bar);
            if (item != null) {
                if (bottomBar != null)
                    item.setTitle(bottomBar.getVisibility() == View.VISIBLE ? R.string.menu_hide_menu : R.string.menu_show_menu);
                else
                    menu.removeItem(item.getItemId());
            }
            item = menu.findItem(R.id.menu_hide_statusbar_toggle);
            if (item != null) {
                if (alternateMode)
                    menu.removeItem(item.getItemId());
                else
                    item.setTitle(FullscreenHelper.isFullscreen(getActivity()) ?
                            R.string.menu_unhide_statusbar : R.string.menu_hide_statusbar);
            }
            // Popup clicks use the same route as toolbar items.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return dispatchMenuItem(menuItem);
                }
            });
            addMenuItems(menu);
            popupMenu.show();
        }
	}

    //語音檔
	public void checkTtsData() {
		// Request code 0 is the one onActivityResult matches. If no activity handles the check,
		// the error is only logged.
		try {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean handleBackPress() {
		// Order of handling: the open drawer, then a running action mode, then the link trail,
		// then returning to the list. It returns false only when the list is already in front, so
		// the caller then handles back itself.
		if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
			drawerLayout.closeDrawers();
			return true;
		}
		if (actionMode != null) {
			finishActionMode();
			return true;
		}
		if (currentView == mdxView) {
			if (history.canGoBack()) {
				// pendingRecord waits for onPageReady, and fromHistory keeps onUrlParsed from
				// clearing the rest of the trail.
				pendingRecord = history.pop();
				fromHistory = true;
				loadEntryWithTrack(pendingRecord.getEntry(), false, pendingRecord.getLinkedEntry(), pendingRecord.getScrollY());
			} else {
				showEntryList();
			}
			return true;
		}
		return false;
	}

	public boolean isSearchFocused() {
		// True only while the list is in front and the box itself has focus.
		return currentView == entryList && searchView != null && searchView.isFocused();
	}

	@Override
	public void onSwipe(View v, int direction, int fingers, MotionEvent e) {
		// One finger walks history and two fingers walk dictionary order (random access only). Any
		// other finger count does nothing.
		if (!MdxEngine.getAppSetting().getPrefSwipeNavigation()) {
			return;
		}
		// One finger walks history and two walk dictionary order (random access only).
		// direction 0 goes forward and any other value goes back.
		if (fingers == 1) {
			if (direction == 0) {
				navigateNext();
			} else {
				navigatePrev();
			}
		} else if (fingers == 2) {
			if (dictService.isDictReady(false) && dictService.getDict().canRandomAccess()) {
				if (direction == 0) {
					showNextEntry();
				} else {
					showPrevEntry();
				}
			}
		}
	}

	@Override
    public void onImageLongPressed(MdxViewBase v, String url) {
        // 打開圖片
        try {
            // If saveImageToCache returns null, new File throws and the catch below logs it.
            String imgPath = saveImageToCache(dictService.getDict(), url);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final File file = new File(imgPath);
                uri = FileProvider.getUriForFile(getContext(), "cn.calvenex.fileProvider", file);
            } else {
                final File file = new File(imgPath);
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getContext().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public boolean handleMenuAction(int itemId) {
		// Unknown ids return false so dispatchMenuItem's caller can fall through. Every handled id
		// ends with a menu refresh.
		switch (itemId) {
			// Search within the view
			case R.id.menu_search_dict:
				expandAppBar();
				startSearchActionMode();
				break;

			// Sibling drawer
			case R.id.siblings:
				if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
					drawerLayout.closeDrawer(GravityCompat.END);
				} else {
					drawerLayout.openDrawer(GravityCompat.END);
				}
				break;

			// Navigate
			case R.id.menu_next:
				navigateNext();
				break;
			case R.id.menu_back:
				navigatePrev();
				break;

			// Navigate dict
			case R.id.menu_next_entry:
				showNextEntry();
				break;
			case R.id.menu_prev_entry:
				showPrevEntry();
				break;

			// Expand / collapse
			case R.id.menu_expand_all:
				mdxView.expandAll(true);
				break;
			case R.id.menu_collapse_all:
				mdxView.expandAll(false);
				break;

			// Speak
			case R.id.menu_voice:
				dictService.speak(getCurrentEntry());
				break;

			// Favorites
			case R.id.menu_favorite:
				// find returns an index of 0 or more when the entry is already a favorite. The
				// same item therefore both adds and removes.
				if (dictService.isDictReady(false)) {
					int index = MdxEngine.getFavoritesManager().find(getCurrentEntry());
					if (index >= 0) {
						MdxEngine.getFavoritesManager().remove(index);
						Toast.makeText(getContext(),
								String.format(getResources().getString(R.string.favorite_removed),
										getCurrentEntry().getHeadword()), Toast.LENGTH_LONG).show();
					} else {
						MdxEngine.getFavoritesManager().add(getCurrentEntry());
						Toast.makeText(getContext(),
								String.format(getResources().getString(R.string.favorite_added),
										getCurrentEntry().getHeadword()), Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Chinese conversion
			case R.id.menu_conversion:
				showChineseConversionDialog();
				break;

			// Font
			case R.id.menu_font:
				showFontFaceDialog();
				break;

			// Zoom operations
			case R.id.menu_zoom_in:
				changeZoom(true);
				break;
			case R.id.menu_zoom_out:
				changeZoom(false);
				break;

			// Menu and toolbar show/hide
			case R.id.menu_show_toolbar:
				// Flips the preference for the current mode, then applies it to the header
				// toolbar.
				setToolbarEnabled(!isToolbarShown());
				updateToolbarVisibility();
				break;
			case R.id.menu_show_bottom_bar:
				if (bottomBar != null) {
					// Uses the bar's actual visibility rather than the preference, so the toggle
					// matches what is shown.
					setBottomBarEnabled(bottomBar.getVisibility() != View.VISIBLE);
					updateBottomBarVisibility(true);
				}
				break;

			case R.id.menu_scroll_top:
				// For union entries, the four scroll items walk through siblings instead of
				// scrolling the page.
				if (getCurrentEntry().isUnionDictEntry()) {
					mdxView.showFirstSibling();
				} else {
					mdxView.scrollToTop();
				}
				break;
			case R.id.menu_page_up:
				if (getCurrentEntry().isUnionDictEntry()) {
					mdxView.showPreviousSibling();
				} else {
					mdxView.pageUp();
				}
				break;
			case R.id.menu_page_down:
				if (getCurrentEntry().isUnionDictEntry()) {
					mdxView.showNextSibling();
				} else {
					mdxView.pageDown();
				}
				break;
			case R.id.menu_scroll_bottom:
				if (getCurrentEntry().isUnionDictEntry()) {
					mdxView.showLastSibling();
				} else {
					mdxView.scrollToBottom();
				}
				break;
			default:
				return false;
		}
		updateMenuState();
		return true;
	}

	public boolean dispatchMenuItem(MenuItem item) {
		// The activity gets the first chance at every item; only unclaimed items reach this
		// fragment.
		if (getActivity().onOptionsItemSelected(item)) {
			return true;
		}
		return this.onOptionsItemSelected(item);
	}

	@Override
    public boolean onPageReady(final MdxViewBase view) {
        // 還原歷史紀錄的捲動位置
        if (pendingRecord != null) {
			mdxView.restoreState(pendingRecord.getState());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.scrollTo(pendingRecord.getScrollX(), pendingRecord.getScrollY());
					pendingRecord = null;
				}
			});
			return true;
		} else
			return false; 
	}

	public void reloadCurrentEntry() {
		// A copy is loaded, so the load does not share the current entry object. It is not saved
		// to history.
		loadEntry(new DictEntry(getCurrentEntry()), false);
	}

	@Override
	public void onScriptCall(MdxViewBase v, int reqId, String reqText) {
		// Script requests from the page go straight to dictService.
		dictService.handleScriptRequest(reqId, reqText);
	}

    //儲存圖片到暫存檔
	public String saveImageToCache(MdxDictBase dict, String imgUrl) throws IOException
	{
        // The iframe flag follows the view-mode setting. Only a return of 0 with non-empty data
        // writes a file; any other result returns null.
        MdxUrl.LoadUrlDataResult result = new MdxUrl.LoadUrlDataResult();
        boolean iframeMode = MdxEngine.getAppSetting().getPrefViewMode().compareToIgnoreCase("iframe") == 0;
		int ret = MdxUrl.loadUrl(imgUrl, dict, null, iframeMode, false, result);
		if (ret == 0 && result.data.length > 0) {
            // cache temp
			File cacheDir = null;
			// From API 24 the internal cache is used, which suits the content URI; older versions
			// use the external cache. If that is null, the public Downloads folder is the
			// fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				cacheDir =  getContext().getCacheDir();
			else
				cacheDir = getContext().getExternalCacheDir();
			if (cacheDir == null)
				cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The suffix is a dot plus whatever AppDialogs.getFileExtension returns for the URL.
			// createTempFile adds a unique part, so repeated saves do not collide.
			String appendName = "." + AppDialogs.getFileExtension(imgUrl);
			File temp = File.createTempFile("tempImage", appendName, cacheDir);
			FileUtils.writeBytesToFile(temp.getAbsolutePath(), result.data);
			return temp.getAbsolutePath();
		}
		return null;
	}

	@Override
	public boolean supportsActionMode() {
		// Action mode is allowed when the list is in front, or always in split mode where the list
		// is visible.
		return currentView != mdxView || splitMode;
	}

	@Override
    public void onViewScrolled(MdxViewBase v, int x, int y, boolean isInTouching) {
        // Being at the top or bottom decides the scroll items in non-random-access dictionaries,
        // so menus are refreshed on every scroll.
        mdxView.onScrollStateChanged(x, y, isInTouching);
		updateMenuState();
	}

	@Override
	public void onScrollChanged(MdxViewBase v, int x, int y) {
	}

	@Override
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	public void setupToolbar(Toolbar toolbar) {
		// Intended to run after onCreateView. Before that, bottomSpacer and menuToolbar are null,
		// so the listener body and the margin block are skipped.
		topToolbar = toolbar;
		searchView = new SearchView(getActivity());
		ViewUtils.styleSearchView(searchView);
		setupSearchView(searchView);
		toolbar.addView(searchView);
		toolbar.setTitleMarginStart(0);
		if (toolbar.getParent() instanceof AppBarLayout) {
			((AppBarLayout) toolbar.getParent()).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
					// The spacer follows the app bar as it collapses. The offset is doubled when
					// the header toolbar is visible and clamped to both heights. With heights 56 +
					// 56, an offset of -40 gives -80 and a translation of top + 80, while -70
					// gives -140, which is clamped to -112.
					if (bottomSpacer != null && topToolbar != null && !subMenuOpen) {
						int menuScale = (menuToolbar != null && menuToolbar.getVisibility() == View.VISIBLE) ? 2 : 1;
						int ofs = verticalOffset * menuScale;
						int height = menuToolbar.getHeight() + topToolbar.getHeight();
						if (-ofs > height)
							ofs = -height;
						bottomSpacer.setTranslationY(topToolbar.getTop() - ofs);
					}
				}
			});
			if (bottomSpacer != null) {
                // 設定下方間距
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
						bottomSpacer.getLayoutParams();
				// The bottom margin equals the action bar height, plus 8dp before Lollipop.
				lp.bottomMargin = ViewUtils.getActionBarHeight(getContext());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					lp.bottomMargin += ViewUtils.dpToPx(getContext(), 8);
				}
			}
		}
	}

	public void setSearchQuery(String query, boolean runQuery) {
        // runQuery 為 false 時不觸發查詢
		suppressQuery = !runQuery;
		if (searchView != null)
			searchView.setQuery(query, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from checkTtsData. Any result other than pass shuts TTS down.
		switch (requestCode) {
			case 0:
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					dictService.initTts(getContext(), resultCode);
				} else {
					dictService.shutdownTts();
				}
				break;
		}
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 建立 Options 選單
        inflater.inflate(R.menu.home_menu, menu);
		// The header toolbar gets its own menu, and the bottom bar is refilled from the item list
		// for the current mode. The new buttons are then bound so their clicks reach
		// dispatchMenuItem.
		super.onCreateOptionsMenu(menu, inflater);
		
		if (menuToolbar != null) {
			ViewUtils.setupToolbarMenu(getActivity(),
					menuToolbar,
					R.menu.doc_header_menu,
					MdxEngineSetting.headerMenuItems,
                    5);
			// From here on, menu means the header toolbar's menu, so the font check and
			// addMenuItems act on that menu when the toolbar exists.
			menu = menuToolbar.getMenu();
				if (bottomBar != null) {
					ViewUtils.populateIconBar(
							getActivity(),
							bottomBar,
							R.layout.menu_bottom_bar_item,
							R.menu.doc_bottom_bar_menu,
						alternateMode ? MdxEngineSetting.bottomBarItemsAlt : MdxEngineSetting.bottomBarItems
                    );
                    bindToolbarButtons(bottomBar);
                }
        }
		if (menu != null) {
			MenuItem viewOptionsItem = menu.findItem(R.id.menu_view_options);
			if (viewOptionsItem != null) {
				final SubMenu fontMenu = viewOptionsItem.getSubMenu();
				ArrayList<String> fontFaces = new ArrayList<>();
                MdxEngine.listFontFaces(fontFaces);
                // If the engine lists no fonts, the font item is removed from the view options
                // submenu.
                if (fontFaces.isEmpty())
					fontMenu.removeItem(R.id.menu_font);
			}
		}
		addMenuItems(menu);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: the viewer first, then the bars, lists, drawer, search controller,
        // spacer and header toolbar. updateLayout comes last because it ends in updateMenuState,
        // which needs all of these.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dict_page, container, false);
		setHasOptionsMenu(true);
		setPaddingEnabled(false);
		rootView.setFocusable(true);
		mdxWebView = (MdxView) rootView.findViewById(R.id.mdxViewer);
		// 所有字的 View
        mdxView = mdxWebView;
		mdxWebView.getHtmlView().clearCache(true);
		mdxView.setMdxViewListener(this);
		mdxView.setDictService(dictService);

		new ActivityHelper(getActivity());

		new Handler() {
			@Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 0 || msg.arg1 == 1) {
                    loadHtml(msg.obj.toString());
                }
				super.handleMessage(msg);
			}
		};
		
		bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_bar);
		// A long press turns the bar off in the preference for the current mode and hides it.
		bottomBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				setBottomBarEnabled(false);
				// 隱藏底部工具列
				updateBottomBarVisibility(false);
				return true;
			}
		});
		bindToolbarButtons(bottomBar);
		mdxView.setGestureListener(this);
		
		entryListAdapter = new DictEntryAdapter();
		entryListAdapter.setDictionary(dictService.getDict());
		entryListAdapter.setPlaceholderTexts(
				getString(R.string.no_dictionary_selected),
				getString(R.string.welcome));
		entryListAdapter.setItemClickListener(
				new SelectableRecyclerAdapter.ItemClickListener() {
					@Override
					public void onItemClick(int position) {
						AppDialogs.hideSoftKeyboard(getActivity());
                        DictEntry entry = entryListAdapter.getEntry(position);
						if (entry != null) {
                            // 讀取已選取單字的 View
							loadEntry(entry, true);
							history.clear();
						}
					}
				});
		entryList = (RecyclerView) rootView.findViewById(R.id.doc_list);
		entryList.setLayoutManager(new LinearLayoutManager(getContext()));
		entryList.setHasFixedSize(true);
		entryList.addItemDecoration(new DividerDecoration(getActivity(), R.drawable.list_item_divider));
		entryList.setAdapter(entryListAdapter);

		// The sibling list starts with the current entry and is refreshed each time the drawer
		// opens.
		siblingAdapter = new SiblingDictAdapter(getActivity(), getCurrentEntry());
		siblingAdapter.setItemClickListener(new SelectableRecyclerAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				drawerLayout.closeDrawer(GravityCompat.END);
				// A sibling click tells the viewer to select that entry rather than reloading the
				// page.
				mdxView.selectEntry(siblingAdapter.getSiblingEntries().get(position));
			}
		});
		drawerList = (RecyclerView) rootView.findViewById(R.id.siblings);
		drawerList.setLayoutManager(new LinearLayoutManager(getContext()));
		drawerList.setHasFixedSize(true);
		drawerList.addItemDecoration(new DividerDecoration(getActivity(), R.drawable.list_item_divider));
		drawerList.setAdapter(siblingAdapter);

		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getActivity().invalidateOptionsMenu();
				siblingAdapter.setEntry(getCurrentEntry());
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// The options menu, and with it the search box, is enabled only while the drawer
				// is idle and closed.
				boolean enabled = newState != DrawerLayout.STATE_DRAGGING &&
						newState != DrawerLayout.STATE_SETTLING &&
						!drawerLayout.isDrawerOpen(GravityCompat.END);
				setHasOptionsMenu(enabled);
				getActivity().invalidateOptionsMenu();
			}
		});
		searchController = new SearchModeController(getActivity().getAssets(), mdxView);
		bottomSpacer = rootView.findViewById(R.id.toolbar_spacer);
		menuToolbar = (Toolbar) rootView.findViewById(R.id.doc_header_menu);
		// While a submenu is open the spacer stays put, and the app bar is expanded so the menu
		// remains reachable.
		menuToolbar.setMenuCallbacks(new MenuPresenter.Callback() {
			@Override
			public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
				subMenuOpen = false;
				expandAppBar();
			}

			@Override
			public boolean onOpenSubMenu(MenuBuilder subMenu) {
				subMenuOpen = true;
				expandAppBar();
				return false;
			}
		}, null);

		menuToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return dispatchMenuItem(item);
			}
		});

		getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int flags) {
						// In fullscreen, the CoordinatorLayout stops fitting system windows, so
						// content extends under the hidden bars.
						boolean fullscreen = (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
						new support.window.ui.SystemUiHelper(getActivity());
						CoordinatorLayout mainLayout = ViewUtils.findViewByClass(
								getActivity().getWindow().getDecorView(),
								CoordinatorLayout.class);
						if (mainLayout != null) {
							mainLayout.setFitsSystemWindows(!fullscreen);
						}
					}
				});
		// The local root is passed because getView returns null until onCreateView returns, and
		// this.rootView is assigned only below.
		updateLayout(rootView);
		rootView.requestFocus();
		this.rootView = rootView;
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Releases TTS before the base class tears down.
		dictService.shutdownTts(); 
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 處理 Options 選單
        return handleMenuAction(item.getItemId());
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Acts only when the header toolbar exists; its menu, not the activity's, is the one
		// refreshed and passed on.
		if (menuToolbar != null && menuToolbar.getMenu() != null) {
			menu = menuToolbar.getMenu();
			updateMenuState();
			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Toolbar visibility is re-applied only when the viewer can be seen.
		if (currentView == mdxView || splitMode) {
			updateToolbarVisibility();
		}
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		super.setHasOptionsMenu(hasMenu);
		// The search view is removed along with the menu and re-added only when it has no parent.
		// Adding a view that already has a parent would throw.
		if (topToolbar != null) {
			if (!hasMenu)
				topToolbar.removeView(searchView);
			else if (searchView.getParent() == null)
				topToolbar.addView(searchView);
		}
	}

    //單字解釋
	public void resetListView() {
        //清畫面
		mdxView.reset("");
		entryList.setVisibility(splitMode ? View.VISIBLE : View.INVISIBLE);
		mdxView.setVisibility(View.VISIBLE);
		currentView = mdxView;
		if (currentView != null)
			currentView.post(new Runnable() {
				@Override
				public void run() {
					// 讓單字解釋取得焦點
					mdxView.requestFocus();
				}
			});
		// The spacer returns with the viewer; showEntryList hides it in single-pane mode.
		ViewUtils.setViewVisibility(bottomSpacer, View.VISIBLE);
		updateBottomBarVisibility(mdxView.getVisibility() == View.VISIBLE);
		updateMenuState();
	}

    //單字清單
	public void showEntryList() {
		// The list comes to the front. The viewer stays visible only in split mode, and the bottom
		// bar follows the viewer's visibility.
		entryList.setVisibility(View.VISIBLE);
		mdxView.setVisibility(splitMode ? View.VISIBLE : View.INVISIBLE);
		currentView = entryList;
		// Focusing the box also shows the soft keyboard through the focus listener, when that
		// preference is on.
		if (MdxEngine.getAppSetting().getPrefAutoShowKeyboard()) {
			if (searchView != null)
                //顯示軟鍵盤
                searchView.requestFocus();
		}
        if (!splitMode)
			ViewUtils.setViewVisibility(bottomSpacer, View.GONE);
		updateBottomBarVisibility(mdxView.getVisibility() == View.VISIBLE);
		updateMenuState();
	}

	public void showCurrentEntry() {
		// The headword is shown in the box without an autocomplete lookup, and the list is
		// scrolled to it separately.
		setSearchQuery(getCurrentEntry().getHeadword(), false);
		scrollToEntry(getCurrentEntry());
	}

	public void updateToolbarVisibility() {
		if (menuToolbar != null) {
			// Only the header toolbar is affected. GONE frees its space for the app bar offset.
			menuToolbar.setVisibility(isToolbarShown() ? View.VISIBLE : View.GONE);
		}
	}

}
