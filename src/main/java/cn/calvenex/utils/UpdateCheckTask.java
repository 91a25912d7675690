/*
 * Background half of the update check: it downloads the version XML into the given stream, records
 * the check time, parses the XML and posts an UpdatePrompt to the handler, so the prompt runs on
 * the handler's thread.
 */
package cn.calvenex.utils;

import android.content.Context;
import android.os.Handler;

import cn.calvenex.mdx.MdxEngine;

import java.io.ByteArrayOutputStream;

final class UpdateCheckTask implements Runnable {
    final String url;
    final ByteArrayOutputStream stream;
    final Context context;
    final Handler handler;
    final boolean showUpToDate;

    UpdateCheckTask(String url, ByteArrayOutputStream stream, Context context, Handler handler, boolean showUpToDate) {
        this.url = url;
        this.stream = stream;
        this.context = context;
        this.handler = handler;
        this.showUpToDate = showUpToDate;
    }

    public void run() {
        if (FileUtils.downloadToStream(url, stream, null)) {
            // The time is stamped only after a successful download, so after a failure the next
            // checkUpdateIfDue call tries again.
            MdxEngine.getSettings().setLastUpdateCheckDate(System.currentTimeMillis());
            UpdateChecker.VersionInfo info = UpdateChecker.parseVersionInfo(stream.toByteArray());
            // Unparsable XML posts nothing, so even the up-to-date toast does not appear.
            if (info != null) {
                int currentBuild = DeviceInfo.getVersionCode(context);
                handler.post(new UpdatePrompt(this, currentBuild, info));
            }
        }
    }
}
