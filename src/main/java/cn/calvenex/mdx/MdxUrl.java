/*
 * Turns dictionary URLs into a scheme, a path and an entry, and loads what they point to.
 * parseMdxUrl splits a URL into a scheme code, a decoded path and a DictEntry. loadUrlDataN uses
 * that result to fetch either a .mdd resource, with a MIME type from the MIME_TYPES table, or a
 * rendered HTML page for an entry. loadUrl is the logged entry point and parseUrl the public
 * parse. The loads are static synchronized methods, so only one runs at a time across threads.
 */
package cn.calvenex.mdx;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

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

    /**
     * Set through setAssetManager; here it only turns on the logging in loadUrl.
     */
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

    /**
     * Logs only once a non-null asset manager has been set, then delegates. The class lock is
     * reentrant, so the nested synchronized call does not block.
     */
    public static synchronized int loadUrl(String url, MdxDictBase dict, DictEntry ref, boolean saveMdd, boolean saveTmp, LoadUrlDataResult result) {
        if (assetManager != null) {
            Log.d("MDict", "Loading url:" + url);
        }
        return loadUrlDataN(url, dict, ref, saveMdd, saveTmp, result);
    }

    public static int parseUrl(MdxDictBase base, String url, MdxUrlParseResult result) {
        // An absent or invalid dictionary gives dictId -1, which a numeric segment in the URL may
        // still replace.
        return parseMdxUrl(base != null && base.isValid() ? base.getDictInfo().getDictId() : -1, url, result);
    }

    public static void setAssetManager(AssetManager assetManager) {
        MdxUrl.assetManager = assetManager;
    }

    /**
     * Schemes: 1 an entry page, mdx://calvenex.cn/{dictId}/entry/{entryNo}/{headword} (entry -1: by
     * headword); 2 entry://{headword}; 3 a command page (entry -2); 4 a file of the .mdd,
     * mdx://calvenex.cn/{dictId}/{path} (a path from the root: of the dictionary in use);
     * 5 sound://{path}. Any part may end in #fragment.
     * Returns 0, or -1 for a URL of none of them.
     */
    private static int parseMdxUrl(int dictId, String url, MdxUrlParseResult result) {
        // The fragment is cut off first, so a '#' never reaches the path or the headword; with no
        // '#', fragment is "" rather than null.
        int hash = url.indexOf('#');
        result.fragment = hash >= 0 ? Uri.decode(url.substring(hash + 1)) : "";
        String rest = hash >= 0 ? url.substring(0, hash) : url;
        if (rest.startsWith("entry://")) {
            result.scheme = 2;
            result.path = Uri.decode(rest.substring(8));
            result.entry = new DictEntry(-1, result.path, dictId);
            return 0;
        } else if (rest.startsWith("sound://")) {
            result.scheme = 5;
            rest = rest.substring(8);
        } else if (rest.startsWith(MDX_URL)) {
            rest = rest.substring(MDX_URL.length());
            int slash = rest.indexOf('/');
            if (slash > 0 && rest.substring(0, slash).matches("-?\\d+")) {
                dictId = Integer.parseInt(rest.substring(0, slash));
                rest = rest.substring(slash + 1);
            }
            // The limit of 3 keeps slashes inside the headword: "entry/12/a/b" gives
            // ["entry","12","a/b"].
            String[] parts = rest.split("/", 3);
            if (parts[0].equals("entry") && parts.length == 3 && parts[1].matches("-?\\d+")) {
                result.path = Uri.decode(parts[2]);
                result.entry = new DictEntry(Integer.parseInt(parts[1]), result.path, dictId);
                result.scheme = result.entry.isSysCmd() ? 3 : 1;
                return 0;
            }
            result.scheme = 4;
        } else {
            return -1;
        }
        int query = rest.indexOf('?');
        result.path = "\\" + Uri.decode(query >= 0 ? rest.substring(0, query) : rest).replace('/', '\\');
        result.entry = new DictEntry(-1, result.path, dictId);
        return 0;
    }

    public static String makeMdxEntryUrl(DictEntry entry, String fragment, boolean withMdict, boolean withDataUrl) {
        String url = withMdict ? MDX_URL + entry.getDictId() + "/entry/" + entry.getEntryNo() + "/" : "entry://";
        return url + Uri.encode(entry.getHeadword()) + (fragment == null || fragment.isEmpty() ? "" : "#" + Uri.encode(fragment));
    }

    /**
     * An entry or command page: body (and data, its UTF-8) in text/html, entry the entry shown
     * (redirects followed); a resource: its data and MIME type. 0 on success, 1 when there is no
     * such entry or file, -1 for an invalid dictionary or URL.
     */
    public static synchronized int loadUrlDataN(String url, MdxDictBase dict, DictEntry ref, boolean saveMdd, boolean saveTmp, LoadUrlDataResult outputArg) {
        MdxUrlParseResult parsed = new MdxUrlParseResult();
        // Outputs are reset before any check, so a -1 return still leaves empty text/html results
        // rather than values from an earlier call.
        outputArg.mimeType = "text/html";
        outputArg.body = "";
        outputArg.data = new byte[0];
        if (dict == null || !dict.isValid() || parseMdxUrl(dict.getDictInfo().getDictId(), url, parsed) != 0) {
            return -1;
        }
        outputArg.scheme = parsed.scheme;
        outputArg.entry = parsed.entry;
        if (isResourceScheme(parsed.scheme)) {
            // The lookup uses the dictionary id from the URL, which may differ from dict's own id.
            byte[] data = dict.getDataEntry(parsed.entry.getDictId(), parsed.path, true);
            // "\img\A.PNG" gives "png" and then image/png. With no dot, lastIndexOf gives -1, so
            // the whole lowercased path becomes the extension.
            String ext = parsed.path.substring(parsed.path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String mime = MIME_TYPES.get(ext);
            // Extensions missing from the table fall back to the platform's name-based guess, then
            // to application/octet-stream.
            outputArg.mimeType = mime != null ? mime : URLConnection.guessContentTypeFromName(parsed.path);
            outputArg.mimeType = outputArg.mimeType != null ? outputArg.mimeType : "application/octet-stream";
            outputArg.data = data != null ? data : outputArg.data;
            return data != null ? 0 : 1;
        }
        outputArg.entry = MdxUtils.CalcFinalEntryInDict(dict, true, parsed.entry);
        outputArg.body = dict.getPage(outputArg.entry, ref);
        outputArg.data = outputArg.body.getBytes(StandardCharsets.UTF_8);
        // An empty page counts as not found.
        return outputArg.body.isEmpty() ? 1 : 0;
    }

    private static final String MDX_URL = "mdx://calvenex.cn/";
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // Read as extension/type pairs, so the array must have an even length.
        String[] types = {"css", "text/css", "js", "application/javascript", "html", "text/html", "htm", "text/html",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "bmp", "image/bmp",
                "svg", "image/svg+xml", "webp", "image/webp", "spx", "audio/ogg", "ogg", "audio/ogg", "mp3", "audio/mpeg",
                "wav", "audio/wav", "ttf", "font/ttf", "otf", "font/otf", "woff", "font/woff"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }
}
