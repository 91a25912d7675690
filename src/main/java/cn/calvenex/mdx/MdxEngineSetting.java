/*
 * Keeps the app's settings in one private SharedPreferences file and gives typed getters and
 * setters for them. The first constructor call reads the file name, most keys and their default
 * values from string resources into static fields, so those keys stay null until some instance has
 * been built. Keys written as literals in the class can be used at once. Each instance opens the
 * file through the application context and registers itself as a change listener: engine-related
 * changes are pushed into MdxEngine before it is told to update, and display-mode changes go to
 * MDictApp. Setters write with apply(), and getters fall back to the stored defaults.
 */
package cn.calvenex.mdx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import cn.calvenex.MDictApp;
import cn.calvenex.R;
import cn.calvenex.utils.FileUtils;

public class MdxEngineSetting implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * A null value here means the resource-loaded keys and defaults have not been read yet; the
	 * constructor tests it before loading them all.
	 */
	public static String PREF_FILE_NAME; // full path = /data/data/<PACKAGE_NAME>/shared_prefs/PREF_FILE_NAME.xml
	public static String PREF_KEY_ORIENTATION;
	public static String PREF_KEY_RECENT_PATH;
	public static String PREF_KEY_EXPAND_COUNT;
	public static String PREF_KEY_SHOW_SCROLL_BAR;
	public static String PREF_KEY_USE_CUSTOM_FONT;
	public static String PREF_KEY_WRAP_LINES;
	public static String PREF_KEY_DISPLAY_MODE;
	public static String PREF_KEY_SHOW_DETAILS;
	public static String PREF_KEY_EXPAND_ONLY_CURRENT;	
	public static String PREF_KEY_DICT_ROOT_DIR;

	public static String PREF_KEY_ENABLE_SWIPE;
	public static String PREF_KEY_SHOW_TOOLBAR;
	public static String PREF_KEY_TEXT_SIZE;
	public static String PREF_KEY_AUTO_RESIZE_IMAGE;
	public static String PREF_KEY_SHOW_LINE_NUMBERS;
	public static String PREF_KEY_LAUNCH_FULLSCREEN;
	public static String PREF_KEY_KEEP_SCREEN_ON;
	public static String PREF_KEY_HIDE_COMMAND_BAR;
	public static String PREF_KEY_SHOW_PAGE_NUMBER;
	public static String PREF_KEY_PANEL_X;
	public static String PREF_KEY_PANEL_Y;
	public static String PREF_KEY_PANEL_HEIGHT;
	public static String PREF_KEY_PANEL_WIDTH;
	public static String PREF_KEY_LAST_SEARCH;
	/**
	 * Keys given as literals are fixed in code rather than read from resources, so they do not
	 * depend on the constructor having run.
	 */
	public static String PREF_KEY_FLOAT_ICON_X = "lastFloatIconX";
	public static String PREF_KEY_FLOAT_ICON_Y = "lastFloatIconY";
	public static String PREF_KEY_LAST_LIB_MGR_TAB = "LastLibMgrTabTag";
	public static String PREF_KEY_LAST_MDX_PATH;
	public static String PREF_KEY_SHOW_HINT;
	public static String PREF_KEY_LAST_LIBRARY;
	public static String PREF_KEY_ENABLE_ZOOM;
	public static String PREF_KEY_IMAGE_AUTO_LOAD;
	public static String PREF_KEY_NIGHT_MODE;
	public static String PREF_KEY_HIGHLIGHT_SEARCH;
	public static String PREF_KEY_SMART_CHN_LOOKUP;
	public static String PREF_KEY_AUTO_HIGHLIGHT;
	public static String PREF_KEY_AUTO_SCROLL;
	public static String PREF_KEY_GESTURE_TAP;
	public static String PREF_KEY_SHOW_BOOKMARK;
	public static String PREF_KEY_VIEW_MODE;
	public static String PREF_KEY_TTS_ENGINE;
	public static String PREF_KEY_TTS_LANGUAGE;
	public static String PREF_KEY_USE_TTS;
	public static String PREF_KEY_SHOW_TOOLBAR_ALT;
	public static String PREF_KEY_SHOW_BOTTOM_BAR;
	public static String PREF_KEY_SHOW_BOTTOM_BAR_ALT;
	public static String PREF_KEY_AUTO_SHOW_KEYBOARD;
	public static String PREF_KEY_AUTO_SPEAK;
	public static String PREF_KEY_LINK_IN_POPUP;
	public static String PREF_KEY_AUDIO_IN_BACKGROUND;
	public static String PREF_KEY_PROXIMITY_SENSOR;
	public static String PREF_KEY_SEARCH_FOCUS_HANDLING;
	public static String PREF_KEY_BOTTOM_TOOLBAR_OPTION = "BottomToolbarOption";
	public static String PREF_KEY_OVERLAY_TOOLBAR_OPTION = "OverlayToolbarOption";
	
	public static String PREF_KEY_POPUP_BOTTOM_TOOLBAR_OPTION = "PopupBottomToolbarOption";
	public static String PREF_KEY_POPUP_OVERLAY_TOOLBAR_OPTION = "PopupOverlayToolbarOption";

	public static String PREF_KEY_LAST_UPDATE_CHECK_DATE = "LastUpdateCheckDate";
	public static String PREF_KEY_UPDATE_HOST = "UpdateHost";
	// The main screen has one header bar and one bottom bar in either orientation: the tool bar
	// editor stores both orientations under the keys the main screen reads (the popup's is Alt).
	public static String PREF_KEY_TOP_BAR_PORTRAIT = "headerMenuItems";
	/**
	 * This aliases the portrait key, so a write for either orientation lands on the same stored
	 * value, and reading landscape returns what portrait holds.
	 */
	public static String PREF_KEY_TOP_BAR_LANDSCAPE = PREF_KEY_TOP_BAR_PORTRAIT;
	public static String PREF_KEY_BOTTOM_BAR_PORTRAIT = "bottomBarItems";
	public static String PREF_KEY_BOTTOM_BAR_LANDSCAPE = PREF_KEY_BOTTOM_BAR_PORTRAIT;
	/**
	 * These copy the key strings when the class initializes; assigning the PREF_KEY_ fields later
	 * does not change them.
	 */
	public static String headerMenuItems = PREF_KEY_TOP_BAR_PORTRAIT;
	public static String bottomBarItems = PREF_KEY_BOTTOM_BAR_PORTRAIT;
	public static String bottomBarItemsAlt = "bottomBarItemsAlt";

	private SharedPreferences prefs = null;

	/**
	 * Defaults are read in the same one-time block as the keys, except DEFAULT_DICT_ROOT_DIR,
	 * which initDefaultDictRootDir recomputes on every construction.
	 */
	public static String DEFAULT_LAST_MDX_PATH_VALUE;
	public static String DEFAULT_TEXT_SIZE;
	public static boolean DEFAULT_AUTO_RESIZE_IMAGE;
	public static boolean DEFAULT_NIGHT_MODE;
	public static boolean DEFAULT_WRAP_LINES;
	public static boolean DEFAULT_SHOW_DETAILS;
	public static boolean DEFAULT_HIGHLIGHT_SEARCH;
	public static boolean DEFAULT_SHOW_SCROLL_BAR;
	public static boolean DEFAULT_IMAGE_AUTO_LOAD;
	public static String DEFAULT_DISPLAY_MODE;
	public static String DEFAULT_EXPAND_COUNT;
	public static boolean  DEFAULT_EXPAND_ONLY_CURRENT;
	public static boolean DEFAULT_SHOW_LINE_NUMBERS;
	public static String DEFAULT_DICT_ROOT_DIR;
	public static boolean DEFAULT_LAUNCH_FULLSCREEN;
	public static boolean DEFAULT_KEEP_SCREEN_ON;
	public static boolean DEFAULT_ENABLE_SWIPE;
	public static boolean DEFAULT_ENABLE_ZOOM;
	public static boolean DEFAULT_HIDE_COMMAND_BAR;
	public static boolean DEFAULT_SHOW_PAGE_NUMBER;
	public static boolean DEFAULT_SHOW_TOOLBAR;
	public static String DEFAULT_LAST_LIBRARY;
	public static boolean DEFAULT_SMART_CHN_LOOKUP;
	public static boolean DEFAULT_SHOW_HINT;
	public static boolean DEFAULT_AUTO_HIGHLIGHT;
	public static boolean DEFAULT_AUTO_SCROLL;
	public static boolean DEFAULT_GESTURE_TAP;
	public static boolean DEFAULT_SHOW_BOOKMARK;
	
	/**
	 * Resource strings are read once per process, while the preference handle, the dictionary root
	 * default and the listener registration are set up for every new instance.
	 */
	public MdxEngineSetting(Context context) {
		super();
		Resources appres = context.getResources(); 
		
		// Only the file name is tested, so all keys and defaults below load together or not at
		// all; later instances go straight to opening the preferences.
		if(PREF_FILE_NAME == null){
			PREF_FILE_NAME = appres.getString(R.string.pref_file); 

			PREF_KEY_ORIENTATION = appres.getString(R.string.pref_key_orientation);
			PREF_KEY_RECENT_PATH = appres.getString(R.string.pref_key_recent_path);
			PREF_KEY_WRAP_LINES = appres.getString(R.string.pref_key_wrap_lines);
			PREF_KEY_SHOW_DETAILS = appres.getString(R.string.pref_key_show_details);	
			PREF_KEY_NIGHT_MODE = appres.getString(R.string.pref_key_night_mode);	
			PREF_KEY_HIGHLIGHT_SEARCH = appres.getString(R.string.pref_key_highlight_search);			
			PREF_KEY_DISPLAY_MODE  = appres.getString(R.string.pref_key_display_mode);
			PREF_KEY_USE_CUSTOM_FONT = appres.getString(R.string.pref_key_use_custom_font);
			PREF_KEY_EXPAND_COUNT = appres.getString(R.string.pref_key_expand_count);
			PREF_KEY_EXPAND_ONLY_CURRENT = appres.getString(R.string.pref_key_expand_only_current);
			PREF_KEY_DICT_ROOT_DIR = appres.getString(R.string.pref_key_dict_root_dir);
			PREF_KEY_TEXT_SIZE = appres.getString(R.string.pref_key_text_size);
			PREF_KEY_PANEL_X = appres.getString(R.string.pref_key_panel_x);
			PREF_KEY_PANEL_WIDTH = appres.getString(R.string.pref_key_panel_width);
			PREF_KEY_PANEL_Y = appres.getString(R.string.pref_key_panel_y);
			PREF_KEY_PANEL_HEIGHT = appres.getString(R.string.pref_key_panel_height);
			PREF_KEY_AUTO_RESIZE_IMAGE = appres.getString(R.string.pref_key_auto_resize_image);
			PREF_KEY_ENABLE_SWIPE = appres.getString(R.string.pref_key_enable_swipe);
			PREF_KEY_LAUNCH_FULLSCREEN = appres.getString(R.string.pref_key_launch_fullscreen);			
			PREF_KEY_KEEP_SCREEN_ON = appres.getString(R.string.pref_key_keep_screen_on);
			PREF_KEY_ENABLE_ZOOM = appres.getString(R.string.pref_key_enable_zoom);
			PREF_KEY_SHOW_SCROLL_BAR= appres.getString(R.string.pref_key_show_scroll_bar);
			PREF_KEY_HIDE_COMMAND_BAR = appres.getString(R.string.pref_key_hide_command_bar);
			PREF_KEY_SHOW_PAGE_NUMBER = appres.getString(R.string.pref_key_show_page_number);
			PREF_KEY_LAST_SEARCH = appres.getString(R.string.pref_key_last_search);
			PREF_KEY_SHOW_HINT = appres.getString(R.string.pref_key_show_hint);
			PREF_KEY_LAST_LIBRARY = appres.getString(R.string.pref_key_last_library);
			PREF_KEY_IMAGE_AUTO_LOAD =  appres.getString(R.string.pref_key_image_auto_load);
			PREF_KEY_LAST_MDX_PATH = appres.getString(R.string.pref_key_last_mdx_path);
			PREF_KEY_SMART_CHN_LOOKUP = appres.getString(R.string.pref_key_smart_chn_lookup);
			PREF_KEY_SHOW_TOOLBAR = appres.getString(R.string.pref_key_show_toolbar);
			PREF_KEY_AUTO_HIGHLIGHT = appres.getString(R.string.pref_key_auto_highlight);
			PREF_KEY_SHOW_LINE_NUMBERS = appres.getString(R.string.pref_key_show_line_number);
			PREF_KEY_AUTO_SCROLL = appres.getString(R.string.pref_key_auto_scroll);
			PREF_KEY_GESTURE_TAP = appres.getString(R.string.pref_key_gesture_tap);
			PREF_KEY_SHOW_BOOKMARK = appres.getString(R.string.pref_key_show_bookmark);
			PREF_KEY_VIEW_MODE = appres.getString(R.string.pref_key_view_mode);
			PREF_KEY_TTS_ENGINE = appres.getString(R.string.pref_key_tts_engine);
			PREF_KEY_TTS_LANGUAGE = appres.getString(R.string.pref_key_tts_language);
			PREF_KEY_USE_TTS = appres.getString(R.string.pref_key_use_tts);
			PREF_KEY_SHOW_TOOLBAR_ALT = appres.getString(R.string.pref_key_show_toolbar_alt);
			PREF_KEY_SHOW_BOTTOM_BAR = appres.getString(R.string.pref_key_show_bottom_bar);
			PREF_KEY_SHOW_BOTTOM_BAR_ALT = appres.getString(R.string.pref_key_show_bottom_bar_alt);
			PREF_KEY_AUTO_SHOW_KEYBOARD = appres.getString(R.string.pref_key_auto_show_keyboard);
			PREF_KEY_AUTO_SPEAK = appres.getString(R.string.pref_key_auto_speak);
			PREF_KEY_LINK_IN_POPUP = appres.getString(R.string.pref_key_link_in_popup);
			PREF_KEY_AUDIO_IN_BACKGROUND = appres.getString(R.string.pref_key_audio_in_background);
			PREF_KEY_PROXIMITY_SENSOR = appres.getString(R.string.pref_key_proximity_sensor);
			PREF_KEY_SEARCH_FOCUS_HANDLING = appres.getString(R.string.pref_key_search_focus_handling);
			
			
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other
			// resource text, empty included, yields false.
			DEFAULT_IMAGE_AUTO_LOAD = Boolean.parseBoolean(appres.getString(R.string.default_image_auto_load));		
			DEFAULT_TEXT_SIZE = appres.getString(R.string.default_text_size);
			DEFAULT_LAST_MDX_PATH_VALUE = appres.getString(R.string.default_last_mdx_path);
			DEFAULT_DISPLAY_MODE = appres.getString(R.string.default_display_mode);
			DEFAULT_KEEP_SCREEN_ON = Boolean.parseBoolean(appres.getString(R.string.default_keep_screen_on));
			DEFAULT_LAUNCH_FULLSCREEN = Boolean.parseBoolean(appres.getString(R.string.default_launch_fullscreen));
			DEFAULT_AUTO_RESIZE_IMAGE = Boolean.parseBoolean(appres.getString(R.string.default_auto_resize_image));
			DEFAULT_HIDE_COMMAND_BAR = Boolean.parseBoolean(appres.getString(R.string.default_hide_command_bar));			
			DEFAULT_SHOW_PAGE_NUMBER = Boolean.parseBoolean(appres.getString(R.string.default_show_page_number));			
			DEFAULT_EXPAND_COUNT = appres.getString(R.string.default_expand_count);
			DEFAULT_LAST_LIBRARY = appres.getString(R.string.default_last_library);
			DEFAULT_EXPAND_ONLY_CURRENT = Boolean.parseBoolean(appres.getString(R.string.default_expand_only_current));
			DEFAULT_SHOW_TOOLBAR = Boolean.parseBoolean(appres.getString(R.string.default_show_toolbar));
			DEFAULT_ENABLE_SWIPE = Boolean.parseBoolean(appres.getString(R.string.default_enable_swipe));
			DEFAULT_NIGHT_MODE = Boolean.parseBoolean(appres.getString(R.string.default_night_mode));
			DEFAULT_SHOW_SCROLL_BAR = Boolean.parseBoolean(appres.getString(R.string.default_show_scroll_bar));
			DEFAULT_ENABLE_ZOOM = Boolean.parseBoolean(appres.getString(R.string.default_enable_zoom));
			DEFAULT_SMART_CHN_LOOKUP = Boolean.parseBoolean(appres.getString(R.string.default_smart_chn_lookup));
			DEFAULT_SHOW_HINT = Boolean.parseBoolean(appres.getString(R.string.default_hint_show));
			DEFAULT_HIGHLIGHT_SEARCH = Boolean.parseBoolean(appres.getString(R.string.default_highlight_search));
			DEFAULT_WRAP_LINES = Boolean.parseBoolean(appres.getString(R.string.default_wrap_lines));
			DEFAULT_AUTO_HIGHLIGHT = Boolean.parseBoolean(appres.getString(R.string.default_auto_highlight));
			DEFAULT_SHOW_LINE_NUMBERS = Boolean.parseBoolean(appres.getString(R.string.default_show_line_number));
			DEFAULT_SHOW_DETAILS = Boolean.parseBoolean(appres.getString(R.string.default_show_details));			
			DEFAULT_AUTO_SCROLL = Boolean.parseBoolean(appres.getString(R.string.default_auto_scroll));
			DEFAULT_GESTURE_TAP = Boolean.parseBoolean(appres.getString(R.string.default_gesture_tap));		

		}

		// The application context keeps the handle from holding on to the passed Context, and
		// Android returns the same SharedPreferences object for the same file name, so every
		// instance shares one in-memory store.
		prefs = context.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE); 
		// This runs after prefs is set and overwrites the static default each time, so the most
		// recently built instance decides its value.
		initDefaultDictRootDir(context);
		// SharedPreferences keeps listeners only weakly, so callbacks stop once this instance is
		// no longer referenced; each live instance registers itself, so one change runs this
		// callback once per instance.
		prefs.registerOnSharedPreferenceChangeListener(this);		

	}

	public SharedPreferences getPreferences() {
		return prefs;
	}
	
	/**
	 * On Android 10 (Q) and later the path comes from FileUtils.getSecondaryStoragePath as given.
	 * Earlier versions take the secondary storage directory, fall back to the primary external
	 * storage root when that is null, and append /mdict, so a root of /storage/emulated/0 gives
	 * /storage/emulated/0/mdict.
	 */
	private void initDefaultDictRootDir(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			DEFAULT_DICT_ROOT_DIR = FileUtils.getSecondaryStoragePath(context, "doc");
		}else {
			DEFAULT_DICT_ROOT_DIR = FileUtils.getSecondaryStorageDir(context);
			 if(DEFAULT_DICT_ROOT_DIR == null){
			   	 DEFAULT_DICT_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
			 }
			 DEFAULT_DICT_ROOT_DIR += "/mdict";
		}
	}

	/**
	 * This runs for every key written to the file, including writes made by this class's own
	 * setters.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// check for engine settings changes
		if (key.equals(PREF_KEY_EXPAND_COUNT) || key.equals(PREF_KEY_EXPAND_ONLY_CURRENT) 
				|| key.equals(PREF_KEY_AUTO_RESIZE_IMAGE) || key.equals(PREF_KEY_GESTURE_TAP)
				|| key.equals(PREF_KEY_SMART_CHN_LOOKUP)
			    ) {
			// Values are copied into the engine before updateEngine runs, so the update sees the
			// new settings; the keys tested above must match what applyPreferencesToEngine copies.
			applyPreferencesToEngine();
			MdxEngine.updateEngine();
		}

		// check for display mode changes
		if (key.equals(PREF_KEY_DISPLAY_MODE)) {
			// Display mode changes go to the app, not the engine, and MDictApp receives neither
			// the key nor the new value.
			MDictApp.handleDisplayModeChange();
		}

	}

	/**
	 * This does not consult the preference file; the answer is always true.
	 */
	public boolean isClipboardMonitorEnabled()
	{

		return true;
	}

	/**
	 * This returns -1 when no orientation has been saved.
	 */
	public int getOrientation(){
		return prefs.getInt(PREF_KEY_ORIENTATION, -1);
	}

	public void setOrientation(int orientation){
		prefs.edit().putInt(PREF_KEY_ORIENTATION, orientation).apply();
	}

	public void setFloatIconX(int x){
		prefs.edit().putInt(PREF_KEY_FLOAT_ICON_X, x).apply();
	}
	/**
	 * As with the panel getters, -1 means no position has been saved yet, because getInt falls
	 * back to it when the key is absent.
	 */
	public int getFloatIconX(){
		return prefs.getInt(PREF_KEY_FLOAT_ICON_X, -1);
	}
	
	public void setFloatIconY(int y){
		prefs.edit().putInt(PREF_KEY_FLOAT_ICON_Y, y).apply();
	}	
	
	public int getFloatIconY(){
		return prefs.getInt(PREF_KEY_FLOAT_ICON_Y, -1);
	}
	
	public void setLastLibMgrTab(String tabtag){
		prefs.edit().putString(PREF_KEY_LAST_LIB_MGR_TAB, tabtag).apply();
	}
	
	/**
	 * Both this pair and setLastLibMgrTab/getLastLibMgrTab use the same key, so either name reads
	 * what the other wrote.
	 */
	public void setLastLibraryTab(String tabtag){
		setLastLibMgrTab(tabtag);
	}

	public String getLastLibraryTab(){
		return getLastLibMgrTab();
	}

	public String getLastLibMgrTab(){
		// This gives an empty string when no tab was saved.
		return prefs.getString(PREF_KEY_LAST_LIB_MGR_TAB, "");
	}
	
	public void setLastUpdateCheckDate(long date){
		prefs.edit().putLong(PREF_KEY_LAST_UPDATE_CHECK_DATE, date).apply();
	}
	
	public long getLastUpdateCheckDate(){
		// This returns 0 when no check was ever recorded.
		return prefs.getLong(PREF_KEY_LAST_UPDATE_CHECK_DATE, 0);
	}

	public String getUpdateHost(){
		// The built-in host is used only when the key is absent; a stored empty string is returned
		// as is.
		return prefs.getString(PREF_KEY_UPDATE_HOST, "https://updates.example");
	}
	
	public boolean isNightMode(){
		return prefs.getBoolean(PREF_KEY_NIGHT_MODE, DEFAULT_NIGHT_MODE);
	}
	
	public boolean isWrapLines(){
		return prefs.getBoolean(PREF_KEY_WRAP_LINES, DEFAULT_WRAP_LINES);
	}
	
	public boolean isShowDetails(){
		return prefs.getBoolean(PREF_KEY_SHOW_DETAILS, DEFAULT_SHOW_DETAILS);
	}
	
	/**
	 * The count is stored as text: blank text gives -1, and unparsable text such as "abc" is
	 * overwritten with "-1" before -1 is returned. That write fires onSharedPreferenceChanged for
	 * this key, which calls applyPreferencesToEngine and so reads the count again; the value is
	 * now "-1", which parses without another write.
	 */
	public int getDefaultExpandCount(){
		try {
			String text = prefs.getString(PREF_KEY_EXPAND_COUNT, DEFAULT_EXPAND_COUNT);
			if (text.trim().isEmpty()) {
				return -1;
			}else {
				return  Integer.parseInt(text);
			}
			
		} catch (NumberFormatException e) {
			setDefaultExpandCount(-1); // replace the invalid stored value with -1
			return -1;
		}
	}
	
	/**
	 * The count is written as a string, not an int, because the getter reads this key with
	 * getString; a stored int would make that read throw ClassCastException.
	 */
	public void setDefaultExpandCount(int count){
		prefs.edit().putString(PREF_KEY_EXPAND_COUNT, Integer.valueOf(count).toString()).apply();
	}
	
	public Boolean isExpandOnlyCurrent(){
		return prefs.getBoolean(PREF_KEY_EXPAND_ONLY_CURRENT, DEFAULT_EXPAND_ONLY_CURRENT);
	}
	
	public Boolean isShowScrollBar(){
		return prefs.getBoolean(PREF_KEY_SHOW_SCROLL_BAR, DEFAULT_SHOW_SCROLL_BAR);
	}
	
	public void setDictRootDir(String path){
		prefs.edit().putString(PREF_KEY_DICT_ROOT_DIR, path).apply();
	}
	
	/**
	 * When the key is absent the default comes back directly; a stored "" is also mapped to it,
	 * while any other stored path is returned unchanged.
	 */
	public String getDictRootDir(){
		String path = prefs.getString(PREF_KEY_DICT_ROOT_DIR, DEFAULT_DICT_ROOT_DIR);
		return path.isEmpty() ? DEFAULT_DICT_ROOT_DIR : path; // the settings store the default as ""
	}
	
	
	public boolean isShowHint(){
		return prefs.getBoolean(PREF_KEY_SHOW_HINT, DEFAULT_SHOW_HINT); 
	}
	
	public boolean isHideCommandBar(){
		return prefs.getBoolean(PREF_KEY_HIDE_COMMAND_BAR, DEFAULT_HIDE_COMMAND_BAR);
	}	
	
	public boolean isShowPageNumber(){
		return prefs.getBoolean(PREF_KEY_SHOW_PAGE_NUMBER, DEFAULT_SHOW_PAGE_NUMBER);
	}	
	
	public String getLastSearch(){
		return ( prefs.getString(PREF_KEY_LAST_SEARCH,""));
	}
	
	/**
	 * The id is kept as text, so setLastLibrary(5) stores "5", which getLastLibraryId parses back
	 * to 5.
	 */
	public String getLastLibrary(){
		return ( prefs.getString(PREF_KEY_LAST_LIBRARY,DEFAULT_LAST_LIBRARY));
	}
	
	public void setLastLibrary(int dictId){
		prefs.edit().putString(PREF_KEY_LAST_LIBRARY, String.valueOf(dictId)).apply();
	}

	/**
	 * The library id of the dictionary opened last, which the library list shows in bold; -1 when
	 * none was opened.
	 */
	public int getLastLibraryId(){
		try {
			// Any text that is not a whole number, including the resource default if it is not
			// one, makes this return -1.
			return Integer.parseInt(getLastLibrary());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getLastMdxPath(){
		return (prefs.getString(PREF_KEY_LAST_MDX_PATH, DEFAULT_LAST_MDX_PATH_VALUE));
	}
	

	/**
	 * Panel geometry reads -1 for any value never saved, so callers must treat -1 as no stored
	 * position or size.
	 */
	public int getPanelX(){
		return prefs.getInt(PREF_KEY_PANEL_X, -1);
	}
	
	public int getPanelY(){
		return prefs.getInt(PREF_KEY_PANEL_Y, -1);
	}
	
	public int getPanelWidth(){
		return prefs.getInt(PREF_KEY_PANEL_WIDTH, -1);
	}
	
	public int getPanelHeight(){
		return prefs.getInt(PREF_KEY_PANEL_HEIGHT, -1);
	}
	
	public void setPanelWidth(int w){
		prefs.edit().putInt(PREF_KEY_PANEL_WIDTH, w).apply();
	}
	public void setPanelHeight(int h){
		prefs.edit().putInt(PREF_KEY_PANEL_HEIGHT, h).apply();
	}	
	
	public void setPanelX(int x){
	    prefs.edit().putInt(PREF_KEY_PANEL_X, x).apply();
	}
	
	public void setPanelY(int y){
	    prefs.edit().putInt(PREF_KEY_PANEL_Y, y).apply();
	}
		
	public boolean isKeepScreenOn(){
		return prefs.getBoolean(PREF_KEY_KEEP_SCREEN_ON, DEFAULT_KEEP_SCREEN_ON);
	}
	
	/**
	 * The mode is stored as text and parsed on each call; unlike getDefaultExpandCount there is no
	 * catch here, so a non-numeric stored value throws NumberFormatException to the caller.
	 */
	public int getDisplayMode(){
		return Integer.parseInt(prefs.getString(PREF_KEY_DISPLAY_MODE, DEFAULT_DISPLAY_MODE));
	}	
	
	public String getRecentPath() {
		return prefs.getString(PREF_KEY_RECENT_PATH, "");
	}		
	
	public boolean isEnableSwipe() {
		return prefs.getBoolean(PREF_KEY_ENABLE_SWIPE, DEFAULT_ENABLE_SWIPE);
	}	
	
	public boolean isAutoScroll() {
		return prefs.getBoolean(PREF_KEY_AUTO_SCROLL, DEFAULT_AUTO_SCROLL);
	}	
	
	/**
	 * isGestureTapEnabled, getPrefSwipeNavigation and isCollapseOthers only forward to other
	 * getters, so they read the same keys and defaults.
	 */
	public boolean isGestureTapEnabled() {
		return isGestureEnableTap();
	}

	public boolean getPrefSwipeNavigation() {
		return isEnableSwipe();
	}

	public boolean isCollapseOthers() {
		return isExpandOnlyCurrent();
	}

	public boolean isGestureEnableTap() {
		return prefs.getBoolean(PREF_KEY_GESTURE_TAP, DEFAULT_GESTURE_TAP);
	}		
	
	public Boolean isEnableZoom() {
		return prefs.getBoolean(PREF_KEY_ENABLE_ZOOM, DEFAULT_ENABLE_ZOOM);
	}		
	
	public boolean isShowBookmark() {
		return prefs.getBoolean(PREF_KEY_SHOW_BOOKMARK, DEFAULT_SHOW_BOOKMARK);
	}		
	
	public Boolean isShowToolbar(){
		return prefs.getBoolean(PREF_KEY_SHOW_TOOLBAR, DEFAULT_SHOW_TOOLBAR);
	}
	
	public boolean isLaunchFullscreen(){
		return prefs.getBoolean(PREF_KEY_LAUNCH_FULLSCREEN, DEFAULT_LAUNCH_FULLSCREEN);
	}
	
	public boolean isAutoHighlight() {
		return prefs.getBoolean(PREF_KEY_AUTO_HIGHLIGHT, DEFAULT_AUTO_HIGHLIGHT);
	}	
	
	public void setAutoHighlight(boolean setting) {
		prefs.edit().putBoolean(PREF_KEY_AUTO_HIGHLIGHT, setting).apply();
	}	
	
	
	public void setHideCommandBar(boolean setting) {
		prefs.edit().putBoolean(PREF_KEY_HIDE_COMMAND_BAR, setting).apply();
	}		
	
	public void setShowPageNumber(boolean setting) {
		prefs.edit().putBoolean(PREF_KEY_SHOW_PAGE_NUMBER, setting).apply();
	}	
	
	public void setLaunchFullscreen(boolean fullscreen){
		prefs.edit().putBoolean(PREF_KEY_LAUNCH_FULLSCREEN, fullscreen).apply();
	}
	
	public boolean isSmartChnLookup() {
		return prefs.getBoolean(PREF_KEY_SMART_CHN_LOOKUP, DEFAULT_SMART_CHN_LOOKUP);
	}	
	
	public Boolean isShowLineNumbers() {
		return prefs.getBoolean(PREF_KEY_SHOW_LINE_NUMBERS, DEFAULT_SHOW_LINE_NUMBERS);
	}	
	
	public boolean isHighlightSearch(){
		return prefs.getBoolean(PREF_KEY_HIGHLIGHT_SEARCH, DEFAULT_HIGHLIGHT_SEARCH);
	}
	
	/**
	 * The size is parsed the same way as getDisplayMode: stored as text, parsed on each call, and
	 * a NumberFormatException is not caught.
	 */
	public int getTextSize(){
		return Integer.parseInt(prefs.getString(PREF_KEY_TEXT_SIZE, DEFAULT_TEXT_SIZE));
	}
	public boolean isAutoResizeImage(){
		return prefs.getBoolean(PREF_KEY_AUTO_RESIZE_IMAGE, DEFAULT_AUTO_RESIZE_IMAGE);
	}
	
	public boolean isUseCustomFont(){
		// There is no resource default for the custom font setting; an absent key means false.
		return prefs.getBoolean(PREF_KEY_USE_CUSTOM_FONT, false);
	}
	
	public boolean isImageAutoLoad(){
		
		return prefs.getBoolean(PREF_KEY_IMAGE_AUTO_LOAD, DEFAULT_IMAGE_AUTO_LOAD);
	}
	
	/**
	 * "iframe" shows an entry in one page; "IsolatedWeb" gives each dictionary of a union group a
	 * page of its own.
	 */
	public String getPrefViewMode(){
		return prefs.getString(PREF_KEY_VIEW_MODE, "iframe");
	}

	/**
	 * This uses the same key and default as getPrefViewMode.
	 */
	public String getContentLoadMode(){
		return getPrefViewMode();
	}

	public String getTtsEngine(){
		// An empty string keeps the system's default engine.
		return prefs.getString(PREF_KEY_TTS_ENGINE, "");
	}

	public String getTtsLanguage(){
		return prefs.getString(PREF_KEY_TTS_LANGUAGE, "");
	}

	public boolean getPrefUseTts(){
		// Text-to-speech counts as on until the key is written false; isSpeakEnabled forwards
		// here.
		return prefs.getBoolean(PREF_KEY_USE_TTS, true);
	}

	public boolean isSpeakEnabled(){
		return getPrefUseTts();
	}

	public boolean getPrefShowToolbar(){
		return isShowToolbar();
	}

	public void setPrefShowToolbar(boolean show){
		prefs.edit().putBoolean(PREF_KEY_SHOW_TOOLBAR, show).apply();
	}

	public boolean getPrefShowToolbarAlt(){
		// This falls back to the same resource default as the main toolbar but is stored under its
		// own key, so changing one does not change the other.
		return prefs.getBoolean(PREF_KEY_SHOW_TOOLBAR_ALT, DEFAULT_SHOW_TOOLBAR);
	}

	public void setPrefShowToolbarAlt(boolean show){
		prefs.edit().putBoolean(PREF_KEY_SHOW_TOOLBAR_ALT, show).apply();
	}

	public boolean getPrefShowBottomBar(){
		// Both bottom bars default to shown, with separate keys for the main and Alt variants.
		return prefs.getBoolean(PREF_KEY_SHOW_BOTTOM_BAR, true);
	}

	public void setPrefShowBottomBar(boolean show){
		prefs.edit().putBoolean(PREF_KEY_SHOW_BOTTOM_BAR, show).apply();
	}

	public boolean getPrefShowBottomBarAlt(){
		return prefs.getBoolean(PREF_KEY_SHOW_BOTTOM_BAR_ALT, true);
	}

	public void setPrefShowBottomBarAlt(boolean show){
		prefs.edit().putBoolean(PREF_KEY_SHOW_BOTTOM_BAR_ALT, show).apply();
	}

	public boolean getPrefAutoShowKeyboard(){
		// These switches have no resource defaults and stay off until set.
		return prefs.getBoolean(PREF_KEY_AUTO_SHOW_KEYBOARD, false);
	}

	public boolean getPrefAutoSpeak(){
		return prefs.getBoolean(PREF_KEY_AUTO_SPEAK, false);
	}

	public boolean getPrefLinkInPopup(){
		return prefs.getBoolean(PREF_KEY_LINK_IN_POPUP, false);
	}

	public boolean isPlayAudioInBackground(){
		return prefs.getBoolean(PREF_KEY_AUDIO_IN_BACKGROUND, false);
	}

	public boolean isProximitySensorEnabled(){
		return prefs.getBoolean(PREF_KEY_PROXIMITY_SENSOR, false);
	}

	public boolean isSearchFocusHandlingEnabled(){
		// Unlike the switches above, search focus handling defaults to on.
		return prefs.getBoolean(PREF_KEY_SEARCH_FOCUS_HANDLING, true);
	}

	public void applyPreferencesToEngine() { // pre-load engine-related settings into MdxEngine
		// getEngine() is called once per setting and must return a non-null engine. The five
		// values mirror the keys onSharedPreferenceChanged watches, so a new engine setting has to
		// be added in both places.
		MdxEngine.getEngine().setPrefDefaultExpandCount( getDefaultExpandCount());
		MdxEngine.getEngine().setPrefExpandOnlyCurrent(isExpandOnlyCurrent());
		MdxEngine.getEngine().setPrefAutoResizeImage(isAutoResizeImage());
		MdxEngine.getEngine().setPrefGestureEnableTap(isGestureEnableTap());
		MdxEngine.getEngine().setPrefSmartChnLookup(isSmartChnLookup());
		

	}


}
