/*
 * Gives access to documents reached through Android content URIs passed in as strings. A single
 * static DocTreeCache for one tree URI is built and loaded by getDocList. checkDoc tests whether a
 * URI is in that cache, and openDoc opens the matching entry read-only and returns a raw
 * descriptor number. Both read the cache field without a null check, so getDocList must run first.
 * checkDoc1 and deleteDoc skip the cache and go straight to the document provider.
 */
package cn.calvenex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DocUtil {
	  /**
	   * Shared by every cached lookup; getDocList replaces it when given a different tree URI, and
	   * clearDocListCache clears it.
	   */
	  private static DocTreeCache docUriTreeCache;

	  /**
	   * 获取文件描述符
	   *
	   * @param inputStream 文件 InputStream
	   * @return 文件描述符
	   * @throws IOException 如果发生 I/O 错误
	   */
	  public static FileDescriptor getFileDescriptorFromInputStream(InputStream inputStream) throws IOException {
	    FileDescriptor fileDescriptor = null;
	    // Only a FileInputStream exposes its descriptor; any other stream, and also null, is
	    // rejected with IllegalArgumentException instead of returning null.
	    if (inputStream instanceof FileInputStream) {
	      fileDescriptor = ((FileInputStream) inputStream).getFD();
	    } else {
	      throw new IllegalArgumentException("Input stream must be a FileInputStream to get a file descriptor.");
	    }
	    return fileDescriptor;
	  }
	  /**
	   * 检查给定的 Uri 是否表示 DocumentFile Uri
	   *
	   * @param uri 要检查的 Uri
	   * @return 如果 Uri 表示 DocumentFile Uri，则返回 true，否则返回 false
	   */
	  public static boolean isContentUri(Uri uri) {
	    return uri != null && "content".equals(uri.getScheme());
	  }

	  public static final String LOG_TAG = "DocUtil";

	  public static boolean checkDoc(String uri) {
	    // Throws NullPointerException if getDocList has not yet set the cache.
	    return DocUtil.docUriTreeCache.contains(uri);
	  }

	  public static boolean checkDoc1(Context context, String uri) {
	    try {
	      Log.d(LOG_TAG, "Check file:" + uri);

	      // Asks the provider directly instead of the cache; any exception, such as a bad URI, is
	      // logged and reported as false.
	      DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(uri));

	      // Check if the file exists
	      if (file != null && file.exists()) {
	        return true;
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return false;
	  }

	  // Returns a detached file descriptor owned by the caller, or -1 if the entry is not cached
	  static public int openDoc(Context context, String uri) {
	    try {
	      Log.d(LOG_TAG, "Open file:" + uri);
	      DocTreeCache.Entry entry = DocUtil.docUriTreeCache.findEntry(uri);
	      if (entry != null) {
	        Log.d(LOG_TAG, "Found entry in cache:" + entry.getUri().toString());

	        ContentResolver contentResolver = context.getContentResolver();
	        ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(
	          entry.getUri(), "r");
	        try {
	          Log.d(LOG_TAG, "Got file descriptor:" + pfd.toString());
	          // detachFd passes ownership of the descriptor to the caller, so the close in finally
	          // releases only the wrapper and leaves the returned number open; the caller must
	          // close it.
	          return pfd.detachFd();
	        } finally {
	          if (pfd != null) {
	            pfd.close();
	          }
	        }
	      }
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // Reached when the URI has no cached entry or opening threw IOException.
	    return -1;
	  }

	  static public String[] getDocList(Context context, String uri, String prefix) {
	    if (DocUtil.docUriTreeCache == null) {
	      DocUtil.docUriTreeCache = new DocTreeCache(context.getContentResolver(), Uri.parse(uri));
	    } else if (DocUtil.docUriTreeCache.getTreeUri().compareTo(Uri.parse(uri)) != 0) {
	      DocUtil.docUriTreeCache = new DocTreeCache(context.getContentResolver(), Uri.parse(uri));
	    }
	    // Loading runs only while isLoaded is false, so repeated calls for the same tree reuse the
	    // earlier scan.
	    if (!docUriTreeCache.isLoaded())
	      docUriTreeCache.load();
	    List<String> docList = docUriTreeCache.listChildren(prefix);
	    if (!docList.isEmpty()) {
	      return docList.toArray(new String[0]);
	    } else {
	      // An empty listing becomes null rather than a zero-length array, so callers must treat
	      // null as no entries.
	      return null;
	    }
	  }

	  public static void clearDocListCache() {
	    if (docUriTreeCache != null) {
	      docUriTreeCache.clear();
	    }
	  }

	  public static boolean deleteDoc(ContentResolver contentResolver, String threeMDXUriStr) {
	    try {
	      Uri documentUri = Uri.parse(threeMDXUriStr);
	      // getDocumentId throws IllegalArgumentException for a URI that is not a document URI;
	      // the catch turns that into false.
	      String documentId = DocumentsContract.getDocumentId(documentUri);
	      if (documentId != null) {
	        return DocumentsContract.deleteDocument(contentResolver, documentUri);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return false;
	  }
	}
