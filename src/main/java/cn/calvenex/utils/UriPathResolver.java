/*
 * Turns a content, file or document Uri into a filesystem path. Before KitKat it queries the Uri's
 * DATA column directly. From KitKat on, resolveDocumentPath picks a strategy by scheme and
 * document authority, mostly by building a MediaStore or downloads Uri and reading its DATA column
 * through queryDataColumn. Cases that match no strategy give an empty string.
 */
package cn.calvenex.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class UriPathResolver {
    public static String getFilePath(Context context, Uri uri) {
        if (!isKitKatOrLater()) {
            // Document Uris arrived with KitKat, so on older versions the query runs on the Uri
            // exactly as given.
            return queryDataColumn(context.getContentResolver(), uri, null, null);
        } else {
            return resolveDocumentPath(context, uri);
        }
    }

    /**
     * Reads the DATA column of the first row. Returns "" when the query gives no cursor, no rows
     * or no DATA column.
     */
    private static String queryDataColumn(ContentResolver cr, Uri uri, String selection,
                                          String[] selectionArgs) {
        String filePath = "";
        Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index >= 0) {
                // A row whose DATA value is null yields null here rather than an empty string.
                filePath = cursor.getString(index);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Checks run in order: content scheme (a document Uri aside), then file scheme, then document
     * Uri. Google Photos content Uris give their last path segment rather than a query result.
     */
    private static String resolveDocumentPath(Context context, Uri documentUri) {
        if (context == null || documentUri == null) {
            return "";
        }

        String filePath = "";
        if (isContentUri(documentUri) && !isDocumentUri(context, documentUri)) {
            if (isGooglePhotosUri(documentUri.getAuthority())) {
                filePath = documentUri.getLastPathSegment();
            } else {
                filePath = queryDataColumn(
                        context.getContentResolver(), documentUri, null, null);
            }
        } else if (isFileUri(documentUri)) {
            filePath = documentUri.getPath();
        } else if (isDocumentUri(context, documentUri)) {
            String documentId = DocumentsContract.getDocumentId(documentUri);
            String authority = documentUri.getAuthority();
            if (isMediaDocument(authority)) {
                // A media document id looks like "image:42". The type picks the MediaStore table,
                // with images as the default for any other type, and the number is matched against
                // _id.
                String[] split = documentId.split(":");
                // An id with no colon, or with more than one, splits into a count other than two
                // and leaves the path empty.
                if (split.length == 2) {
                    String type = split[0];
                    String id = split[1];

                    Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if ("image".equals(type)) {
                        mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // The id is bound as a selection argument rather than placed in the selection
                    // string.
                    final String selection = "_id = ?";
                    filePath = queryDataColumn(context.getContentResolver(), mediaUri, selection,
                            new String[]{id});
                }
            } else if (isDownloadsDocument(authority)) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse(
                        "content://downloads/public_downloads"), Long.valueOf(documentId));
                filePath = queryDataColumn(context.getContentResolver(), contentUri, null, null);
            } else if (isExternalStorageDocument(authority)) {
                String[] split = documentId.split(":");
                if (split.length == 2) {
                    String type = split[0];
                    String id = split[1];
                    // Example: "primary:Download/a.txt" becomes the external storage directory
                    // plus "/Download/a.txt"; any other volume name gives an empty path.
                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + id;
                    }
                }
            }
        }
        return filePath;
    }

    private static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private static boolean isContentUri(Uri uri) {
        // The scheme is compared without regard to case, and a null Uri is never a content Uri.
        return uri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isDocumentUri(Context context, Uri uri) {
        return context != null && uri != null && DocumentsContract.isDocumentUri(context, uri);
    }

    /**
     * Authority checks use exact, case-sensitive equality.
     */
    private static boolean isDownloadsDocument(String authority) {
        return "com.android.providers.downloads.documents".equals(authority);
    }

    private static boolean isExternalStorageDocument(String authority) {
        return "com.android.externalstorage.documents".equals(authority);
    }

    private static boolean isFileUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isGooglePhotosUri(String authority) {
        return "com.google.android.apps.photos.content".equals(authority);
    }

    private static boolean isMediaDocument(String authority) {
        return "com.android.providers.media.documents".equals(authority);
    }
}
