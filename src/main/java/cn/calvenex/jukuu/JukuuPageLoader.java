/*
 * On construction reads the JukuuTemplate.html asset text into a local buffer through FileUtils.
 */
package cn.calvenex.jukuu;

import android.content.Context;

import cn.calvenex.utils.FileUtils;

public class JukuuPageLoader {
    public JukuuPageLoader(Context context) {
        StringBuilder jukuuTemplate = new StringBuilder();
        FileUtils.readAssetText(context.getAssets(),"JukuuTemplate.html", jukuuTemplate, false);

    }
}
