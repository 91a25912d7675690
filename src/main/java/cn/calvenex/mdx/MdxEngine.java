package cn.calvenex.mdx;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * The engine's static facade: the settings, the library, the history and the bookmarks. The
 * application sets it up from its Context (setup) before any screen asks for it.
 */
public class MdxEngine {
    // TODO(lib): every body below
    private static MdxEngine instance;
    private static MdxEngineSetting settings;
    private static MDictCfgRef engine = new MDictCfgRef(0);

    public static void setup(Context context) {
        instance = new MdxEngine();
        settings = new MdxEngineSetting(context);
    }

    public static MdxEngine getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        return settings.getPreferences();
    }

    public DictPref getDictPref(int dictId) {
        return getLibMgr().getDictPref(dictId);
    }

    public static MdxEngineSetting getSettings() {
        return settings;
    }

    public static MdxEngineSetting getAppSettings() {
        return settings;
    }

    public static MdxEngineSetting getAppSetting() {
        return settings;
    }

    public static MDictCfgRef getEngine() {
        return engine;
    }

    public static MdxLibraryMgrRef getLibMgr() {
        return new MdxLibraryMgrRef(0);
    }

    public static MdxLibraryMgrRef getLibraryManager() {
        return getLibMgr();
    }

    public static DictBookmarkRef getHistory() {
        return null;
    }

    public static DictBookmarkRef getHistoryManager() {
        return getHistory();
    }

    public static DictBookmarkRef getBookmarks() {
        return null;
    }

    public static DictBookmarkRef getFavoritesManager() {
        return getBookmarks();
    }

    /** Opens the dictionary or group with this library id; an invalid MdxDictBase when it can't. */
    public static MdxDictBase openDict(int dictId) {
        return new MdxDictBase();
    }

    public static void commitLibraryChanges() {
    }

    public static void initLibrary() {
    }

    public static void mergeDictListWithUpdate(String path, DictPref group, DictPref dictRoot, boolean b,
                                               MdxLibraryMgrRef libMgr, boolean b2) {
    }

    public static void updateEngine() {
    }

    public static NotificationCompat.Builder createNotificationBuilder() {
        return null;
    }

    public static String getDataDir() {
        return "";
    }

    public static String getStorageDir() {
        return "";
    }

    public static String getDefaultDictRootDir() {
        return MdxEngineSetting.DEFAULT_DICT_ROOT_DIR;
    }

    public static byte[] getDataEntry(String name, boolean b) {
        return null;
    }

    public static boolean hasDataEntry(String name, boolean b) {
        return false;
    }

    public static void listFontFaces(ArrayList<String> fontFaces) {
    }

    public static void saveViewSetting(MdxDictBase dict) {
    }

    public static ImageView getDictIcon(DictPref dictInfo) {
        return null;
    }
}
