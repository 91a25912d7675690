/*
 * Queues one file download with the system DownloadManager, writing to a given local path, and
 * optionally registers a receiver for download-complete broadcasts; it returns the download id, or
 * -1 on failure.
 */
package cn.calvenex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;

public class DownloadHelper {
    public static long enqueue(Context ctx, String url, String title, String description,
                               String destPath, BroadcastReceiver completeHandler) {
        try {
            DownloadManager downloadManager = (DownloadManager)
                    ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            File dest = new File(destPath);
            File destDir = dest.getParentFile();
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that case from a real failure; a path with no parent throws here and ends in -1
            // through the catch.
            if (!destDir.mkdirs() && !destDir.isDirectory()) return -1;

            request.setDestinationUri(Uri.fromFile(dest));
            request.setTitle(title);
            request.setDescription(description);
            request.setAllowedOverRoaming(false);
            request.addRequestHeader("User-Agent", "MDict-Android");

            long downloadId = downloadManager.enqueue(request);
            if (completeHandler != null) {
                // The receiver is registered only after enqueueing, and its filter is not tied to
                // this download, so a receiver needs the returned id to tell downloads apart.
                ctx.registerReceiver(completeHandler,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            return downloadId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
