package cn.calvenex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import cn.calvenex.mdx.MdxDictBase;

import java.io.FileNotFoundException;

/**
 * Serves the current dictionary's entries and resources to other apps:
 * content://cn.calvenex.mdxProvider/PATH reads mdx://calvenex.cn/PATH through LocalDictServer.
 */
public class DictContentProvider extends ContentProvider {

    private static final LocalDictServer server = new LocalDictServer();

    public static void setCurrentDict(MdxDictBase dict) {
        server.setDict(dict);
    }

    @Override
    public boolean onCreate() {
        server.start();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor fd = server.requestAssetFileDescriptor("mdx://calvenex.cn" + uri.getEncodedPath());
        if (fd == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return fd;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
