package cn.calvenex.mdx;

import android.content.res.AssetManager;
import android.util.Log;

public class MdxUrl {

    public static class MdxUrlParseResult {
        public int scheme;
        public String path;
        public String fragment;
        public DictEntry entry;
        public int x, y, width, height;
    }

    public static class LoadUrlDataResult {
        public String mimeType;
        public byte[] data;
        public String body;

        public int scheme;
        public DictEntry entry;
    }

    static AssetManager assetManager;

    public static boolean isMdxUrl(String url) {
        return url.startsWith("mdx://calvenex.cn/") ||
                url.startsWith("entry://");
    }

    public static boolean isValidScheme(int scheme) {
        return scheme >= 1 && scheme <= 7;
    }

    public static boolean isResourceScheme(int scheme) {
        return scheme >= 4 && scheme <= 7;
    }

    public static synchronized int loadUrl(String url, MdxDictBase dict, DictEntry ref, boolean saveMdd, boolean saveTmp, LoadUrlDataResult result) {
        if (assetManager != null) {
            Log.d("MDict", "Loading url:" + url);
        }
        return loadUrlDataN(url, dict, ref, saveMdd, saveTmp, result);
    }

    public static int parseUrl(MdxDictBase base, String url, MdxUrlParseResult result) {
        return parseMdxUrl(base != null && base.isValid() ? base.getDictInfo().getDictId() : -1, url, result);
    }

    public static void setAssetManager(AssetManager assetManager) {
        MdxUrl.assetManager = assetManager;
    }

    private static native int parseMdxUrl(int dictId, String url, MdxUrlParseResult result);

    public static native String makeMdxEntryUrl(DictEntry entry, String fragment, boolean withMdict, boolean withDataUrl);

    public static synchronized native int loadUrlDataN(String url, MdxDictBase dict, DictEntry ref, boolean saveMdd, boolean saveTmp, LoadUrlDataResult outputArg);
}
