/*
 * Moves bytes and text between assets, files, HTTP URLs and streams, and finds the root paths of
 * the device's storage volumes. Every copy ends in copyStream, which buffers both sides and
 * reports running totals to an optional ProgressListener. It checks the listener's cancel flag
 * between reads and closes both streams when it finishes. writeStreamToFile, the asset and string
 * writers and downloadToStream all feed into it, and text reads append into a caller-supplied
 * StringBuilder through readStreamText. Most methods print and swallow exceptions and report
 * failure as false or null.
 */
package cn.calvenex.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import cn.calvenex.mdx.MdxEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileUtils
{
	public static boolean copyAssetToFile(AssetManager am, String assetName,
			boolean overwrite, String destPath, String destFileName) {
		boolean bRet = false;
		try {
			// The asset's own name is used when destFileName is null or empty, so directory "d"
			// with asset "a.txt" and no name gives "d/a.txt".
			String fullDestFileName = destPath + "/"
					+ (destFileName != null && destFileName.length() > 0 ? destFileName : assetName);
			InputStream in = new BufferedInputStream(am.open(assetName));
			// With overwrite false and an existing target this returns true without copying; a
			// missing asset throws from am.open and ends as false.
			bRet = writeStreamToFile(in, fullDestFileName,
					overwrite, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public static boolean makeDirectory(String filepath) {
		File f = new File(filepath);
		// mkdir creates only the last path segment, so it returns false when a parent is missing
		// or the directory already exists.
		return f.mkdir();
	}

	public static void closeInputStream(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void closeOutputStream(OutputStream os) {
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each volume root is found by cutting "/Android/data/<package>/files" out of the paths from
	 * getExternalFilesDirs. Null entries are skipped, and null is returned when none remain.
	 */
	public static String[] getExternalStorageDirs(Context ctx) {
		String[] ret = null;
		File[] dirs = ContextCompat.getExternalFilesDirs(ctx, null);
		if (dirs != null) {
			ArrayList<String> rootPaths = new ArrayList<String>(dirs.length);
			for (int i = 0; i < dirs.length; ++i) {
				if (dirs[i] == null)
					continue;
				String dirPath = dirs[i].getAbsolutePath();
				String rootPath = dirPath.replaceAll("/Android/data/"
						+ ctx.getPackageName() + "/files", "");
				rootPaths.add(rootPath);
			}

			if (rootPaths.size() > 0)
				ret = rootPaths.toArray(new String[rootPaths.size()]);
		}
		return ret;
	}

	/**
	 * Returns the app-specific files directory of the first volume whose path does not start with
	 * the primary storage root, not that volume's root. With no such volume it falls back to the
	 * primary root itself.
	 */
	public static String getSecondaryStoragePath(Context context, String append) {
	    String mainStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

	    File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null);

	    if (storageDirs != null) {
	        for (File dir : storageDirs) {
	            // 排除主存储路径，剩下的就是外部设备
	            if (dir != null && !dir.getAbsolutePath().startsWith(mainStoragePath)) {
	                return dir.getAbsolutePath();
	            }
	        }
	    }

	    // 如果没有找到外部存储设备，则使用主存储作为备用路径
	    return mainStoragePath;
	}

	/**
	 * Unlike getSecondaryStoragePath, this returns the first volume root that differs, ignoring
	 * case, from the primary root, or null when there is none.
	 */
	public static String getSecondaryStorageDir(Context ctx) {
		String dir = null;
    	String mainPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	String[] roots = getExternalStorageDirs(ctx);
    	if (roots != null) {
    		for (String root : roots) {
        		if(!root.equalsIgnoreCase(mainPath)) {
        			dir = root;
        			break;
        		}
        	}
    	}
    	
    	return dir;
    }

	/** 下载与复制的进度监听 */
	public static interface ProgressListener {
		/**
		 * copyStream calls onProgress after each written chunk with the running total, then
		 * onComplete or onCancel, or onError if the copy throws. downloadToStream adds onStart and
		 * onLength before the copy.
		 */
		void onStart();

		void onLength(long max);

		void onProgress(long value);

		void onError(Exception e);

		/**
		 * Polled before every read; true stops the copy after the current chunk, and the copy
		 * still returns true.
		 */
		boolean isCancelled();

		void onComplete();

		void onCancel();
	}

	public static boolean copyStreamWithListener(InputStream is,
			OutputStream os, ProgressListener progLis) {
		// Each progress step covers at most 32768 bytes, the buffer size used here.
		return copyStream(is, os, 32768, progLis);
	}

	public static boolean copyStream(InputStream is, OutputStream os,
			int bufferSize, ProgressListener progLis) {
		boolean bRet = false;
		// Both streams are closed in the finally block, so the caller's streams are closed whether
		// the copy succeeds, is cancelled or fails.
		InputStream in = new BufferedInputStream(is);
		OutputStream out = new BufferedOutputStream(os);
		// A zero bufferSize makes read return 0 at once, which ends the loop as if the stream were
		// empty. A negative size throws here, before the try.
		byte[] buffer = new byte[bufferSize];
		try {
			long total = 0;
			int len;
			// Without a listener the copy runs until end of stream
			while ((progLis == null || !progLis.isCancelled())
					&& (len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				total += len;
				if (progLis != null)
					progLis.onProgress(total);
			}
			out.flush();
			bRet = true;
			if (progLis != null) {
				if (progLis.isCancelled())
					progLis.onCancel();
				else
					progLis.onComplete();
			}
		} catch (Exception e) {
			// With a listener, the exception goes only to onError and is not printed; either way
			// the method returns false.
			if (progLis != null)
				progLis.onError(e);
			else
				e.printStackTrace();
		} finally {
			closeInputStream(in);
			closeOutputStream(out);
		}
		return bRet;
	}

	/**
	 * Follows HTTP redirects by hand so each hop can be checked. The next URL is resolved against
	 * the current one and must be http or https. A missing Location header or a sixth redirect
	 * (count already 5) throws SecurityException. Statuses 304 and 306 count as final.
	 */
	private static HttpURLConnection followRedirects(HttpURLConnection conn)
			throws IOException {
		boolean redirect = false;
		int redirectCount = 0;
		do {
			conn.setInstanceFollowRedirects(false);

			if (conn instanceof HttpURLConnection) {
				conn.setRequestProperty("User-Agent", "MDict-Android");
				int res = conn.getResponseCode();

				// normally, 3xx is redirect
				if (res >= 300 && res <= 307 && res != HttpURLConnection.HTTP_NOT_MODIFIED
						&& res != 306) {
					redirect = true;

					URL base = conn.getURL();
					String location = conn.getHeaderField("Location");
					URL target = (location != null) ? new URL(base, location) : null;

					// The connection is released before the check, so it is closed even when the
					// redirect is rejected.
					conn.disconnect();

					if (target == null
							|| !(target.getProtocol().equals("http") || target
									.getProtocol().equals("https"))
							|| redirectCount >= 5) {
						throw new SecurityException("illegal URL redirect");
					}
					conn = (HttpURLConnection) target.openConnection();
					redirectCount++;
				} else {
					redirect = false;
				}
			}
		} while (redirect);

		return conn;
	}

	/**
	 * 
	 * @param pathOrUrl
	 * @param os
	 * @param progLis
	 *            if non-null, it will get progress updates
	 */
	public static boolean downloadToStream(String pathOrUrl, OutputStream os,
			ProgressListener progLis) {
		boolean bRet = false;
		try {
			URL url = new URL(pathOrUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			// getResponseCode inside followRedirects already sends the request, so onStart fires
			// only after redirects are resolved. A bad URL or network error reaches onError
			// without onStart.
			urlConn = followRedirects(urlConn);

			if (progLis != null)
				progLis.onStart();

			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when the server sends no length, and the listener
				// receives it unchanged.
				long fileLen = urlConn.getContentLength();
				if (progLis != null)
					progLis.onLength(fileLen);

				bRet = copyStreamWithListener(urlConn.getInputStream(), os,
						progLis);
			} else {

				// A non-200 status returns false with no callback and leaves os open; on the 200
				// path copyStream closes it.
				urlConn.disconnect();
			}
		} catch (Exception e) {
			if (progLis != null)
				progLis.onError(e);
			else
				e.printStackTrace();
		}
		return bRet;
	}

	public static boolean readAssetText(AssetManager am, String assetPath,
			StringBuilder sb, boolean bInternal) {
		boolean bRet = false;
		try {
			if (!bInternal)
				bRet = readStreamText(am.open(assetPath), "UTF8", sb);
			else {
				// The copy under MdxEngine.getDataDir(), with assetPath appended directly, wins;
				// the bundled asset is read only when that file read returns false.
				if (!(bRet = readFileText(MdxEngine.getDataDir()+ assetPath, sb)))
					bRet = readStreamText(am.open(assetPath), "UTF8", sb);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public static boolean readFileText(String filePath, StringBuilder sb) {
		boolean bRet = false;
		try {
			// A missing file throws FileNotFoundException, an IOException, so this returns false
			// and lets readAssetText fall back.
			bRet = readStreamText(new FileInputStream(filePath), "UTF8", sb);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public static boolean readStreamText(InputStream fis, String codePage,
			StringBuilder sb) {
		char[] buffer = new char[512];
		BufferedReader br = null;
		try {
			// An unknown charset throws here, before br exists, so false is returned with sb
			// unchanged and fis left open.
			br = new BufferedReader(new InputStreamReader(fis, codePage));
			int readLen;
			while ((readLen = br.read(buffer)) != -1) {
				sb.append(buffer, 0, readLen);
			}
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static boolean deleteFile(String filePath) {
		return new File(filePath).delete();
	}

	public static boolean writeBytesToFile(String fileName, byte[] bytes) {
		return writeStreamToFile(new ByteArrayInputStream(bytes), fileName,
				true, null);
	}

	public static boolean writeStringToFile(String fileName, String text,
			String codePage) {
		boolean bRet = false;
		try {
			bRet = writeStreamToFile(new ByteArrayInputStream(
					text.getBytes(codePage)), fileName, true, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public static boolean writeStreamToFile(InputStream is, String fileName,
			boolean bForce, ProgressListener progLis) {
		// With bForce false an existing file counts as success and is left as is; the input is
		// still closed.
		if (!bForce && (new File(fileName)).exists()) {
			closeInputStream(is);
			return true;
		}
		try {
			return copyStreamWithListener(is, new FileOutputStream(fileName),
					progLis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The input is closed here because copyStream, which would close it, was never
			// reached.
			closeInputStream(is);
		}
		return false;
	}
}
