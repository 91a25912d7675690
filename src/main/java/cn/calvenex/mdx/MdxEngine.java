package cn.calvenex.mdx;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.utils.FileUtils;

/**
 * The engine's static facade: the settings, the library, the history and the bookmarks. The
 * application sets it up from its Context (setup) before any screen asks for it.
 */
public class MdxEngine {
    private static MdxEngine instance;
    private static MdxEngineSetting settings;
    private static MDictCfgRef engine = new MDictCfgRef(0);
    private static Context appContext;
    private static MdxLibraryMgrRef libMgr;
    private static DictBookmarkRef history, bookmarks;

    /** Loads the library, the history and the bookmarks saved in the data folder. */
    public static void setup(Context context) {
        instance = new MdxEngine();
        appContext = context.getApplicationContext();
        settings = new MdxEngineSetting(context);
        settings.applyPreferencesToEngine();
        DictPref.Node root = null;
        StringBuilder sb = new StringBuilder();
        if (new File(getDataDir(), "library.json").isFile() && FileUtils.readFileText(getDataDir() + "library.json", sb)) {
            root = JSON.parseObject(sb.toString(), DictPref.Node.class);
        }
        if (root == null) {
            root = new DictPref.Node();
            root.group = true;
            DictPref.Node dicts = new DictPref.Node();
            dicts.id = 1;
            dicts.group = dicts.union = true;
            dicts.name = appContext.getString(R.string.title_dicts);
            root.children.add(dicts);
        }
        libMgr = new MdxLibraryMgrRef(DictPref.handleOf(root));
        history = new DictBookmarkRef(new File(getDataDir(), "history.json"), true);
        bookmarks = new DictBookmarkRef(new File(getDataDir(), "bookmarks.json"), false);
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
        return libMgr;
    }

    public static MdxLibraryMgrRef getLibraryManager() {
        return getLibMgr();
    }

    public static DictBookmarkRef getHistory() {
        return history;
    }

    public static DictBookmarkRef getHistoryManager() {
        return getHistory();
    }

    public static DictBookmarkRef getBookmarks() {
        return bookmarks;
    }

    public static DictBookmarkRef getFavoritesManager() {
        return getBookmarks();
    }

    /** Opens the dictionary or group with this library id; an invalid MdxDictBase when it can't. */
    public static MdxDictBase openDict(int dictId) {
        DictPref pref = getLibMgr().getDictPref(dictId);
        return pref != null ? MdxDictBase.open(pref) : new MdxDictBase();
    }

    /** Saves the library (root 0 holds all of it) in the data folder. */
    public static void commitLibraryChanges() {
        FileUtils.writeStringToFile(getDataDir() + "library.json", JSON.toJSONString(getLibMgr().getRootDictPref().node()), "UTF8");
    }

    /**
     * Brings root 1 in line with the .mdx files under the dictionary folder: new files are added,
     * the dictionaries whose file is gone leave the library and every group.
     */
    public static void initLibrary() {
        TreeSet<String> paths = new TreeSet<String>();
        findDictFiles(new File(getSettings().getDictRootDir()), paths);
        DictPref root = getLibMgr().getRootDictPref();
        DictPref dicts = getLibMgr().getDictPref(1);
        for (int i = dicts.getChildCount() - 1; i >= 0; i--) {
            DictPref dict = dicts.getChildPref(i);
            if (!paths.remove(dict.getDictName())) dicts.removeChildDictPref(dict.getDictId());
        }
        for (String path : paths) {
            DictPref dict = getLibMgr().newDictPref();
            dict.setDictName(path);
            dicts.addChildPref(dict);
        }
        for (int j = 0; j < root.getChildCount(); j++) {
            DictPref group = root.getChildPref(j);
            for (int i = group.getChildCount() - 1; group.getDictId() != 1 && i >= 0; i--) {
                int id = group.getChildPref(i).getDictId();
                if (dicts.findChildInfo(id) == null) group.removeChildDictPref(id);
            }
        }
        commitLibraryChanges();
    }

    private static void findDictFiles(File dir, TreeSet<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) findDictFiles(f, paths);
            else if (f.getName().toLowerCase().endsWith(".mdx")) paths.add(f.getAbsolutePath());
        }
    }

    /**
     * Gives the group a child for every dictionary of dictRoot, the ones it did not hold disabled,
     * and drops the children that are no longer in dictRoot.
     */
    public static void mergeDictListWithUpdate(String path, DictPref group, DictPref dictRoot, boolean b,
                                               MdxLibraryMgrRef libMgr, boolean b2) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            int id = group.getChildPref(i).getDictId();
            if (dictRoot.findChildInfo(id) == null || id == dictRoot.getDictId()) group.removeChildDictPref(id);
        }
        for (int i = 0; i < dictRoot.getChildCount(); i++) {
            DictPref dict = dictRoot.getChildPref(i);
            if (group.findChildInfo(dict.getDictId()) == null) {
                DictPref.Node n = new DictPref.Node();
                n.id = dict.getDictId();
                n.copyFrom(dict.node());
                n.disabled = true;
                group.addChildPref(new DictPref(DictPref.handleOf(n)));
            }
        }
    }

    /** The options are already in MDictCfgRef, which every page made from now on reads: nothing else to refresh. */
    public static void updateEngine() {
    }

    public static NotificationCompat.Builder createNotificationBuilder() {
        String channel = appContext.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(channel, appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(appContext, channel).setSmallIcon(R.drawable.ic_drawer_item)
                .setContentTitle(appContext.getString(R.string.app_name));
    }

    /** The app's own data folder, ending in "/". */
    public static String getDataDir() {
        return appContext.getFilesDir().getAbsolutePath() + "/";
    }

    /** The app's folder on the shared storage (the data folder when there is none), ending in "/". */
    public static String getStorageDir() {
        File dir = appContext.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() + "/" : getDataDir();
    }

    public static String getDefaultDictRootDir() {
        return MdxEngineSetting.DEFAULT_DICT_ROOT_DIR;
    }

    /** A sound file of the storage folder, named like an MDD key ("\\a.spx"); null when absent. */
    public static byte[] getDataEntry(String name, boolean b) {
        File f = dataFile(name);
        if (!f.isFile()) return null;
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
        } catch (IOException e) {
            return null;
        }
        return data;
    }

    public static boolean hasDataEntry(String name, boolean b) {
        return dataFile(name).isFile();
    }

    private static File dataFile(String name) {
        return new File(getStorageDir() + name.replace('\\', '/'));
    }

    /** The .ttf and .otf files in the "fonts" folder of the dictionary folder. */
    public static void listFontFaces(ArrayList<String> fontFaces) {
        File[] files = new File(getSettings().getDictRootDir(), "fonts").listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (name.endsWith(".ttf") || name.endsWith(".otf")) fontFaces.add(f.getAbsolutePath());
        }
    }

    /** Keeps the dictionary's view setting in the library, saved. */
    public static void saveViewSetting(MdxDictBase dict) {
        DictPref pref = dict.getViewSetting();
        if (pref != null) {
            getLibMgr().updateDictPref(pref);
            commitLibraryChanges();
        }
    }

    /** The .png beside the dictionary's file; null when there is none. */
    public static ImageView getDictIcon(DictPref dictInfo) {
        File png = dictInfo != null && !dictInfo.isDictGroup() ? AppDialogs.getDictIconFile(dictInfo.getDictName()) : null;
        if (png == null) return null;
        ImageView iv = new ImageView(appContext);
        iv.setImageURI(Uri.fromFile(png));
        return iv;
    }
}
