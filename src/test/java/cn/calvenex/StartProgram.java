/*
 * Runs the launcher activity under Robolectric with native graphics, so the decor view can really
 * be drawn into a bitmap. The dictionary folder, the word and the screenshot path come from system
 * properties. After the word is submitted from the search box, the entry list is laid out at 480
 * by 800 so that its rows exist. The dictionary title, up to eight row names and the page text are
 * then printed, and the screen is saved as a PNG.
 */
package cn.calvenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.widgets.MdxView;

import java.io.FileOutputStream;

/**
 * Starts the program as Android does (the Application of the manifest, then its launcher
 * activity), types a word into the search box and prints what the screen shows. Not a test: run
 * it by name, e.g.
 * mvn -B test -Dtest=StartProgram -Ddict.dir=/path/to/dicts -Dword=apple [-Dscreenshot=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void run() throws Exception {
        // Defaults are the current folder and an empty word.
        String dir = System.getProperty("dict.dir", "."), word = System.getProperty("word", "");
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity starts, so that it scans this folder.
        MdxEngine.getSettings().setDictRootDir(new java.io.File(dir).getAbsolutePath() + "/");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent; asSubclass throws if that
        // class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity form = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();

        EditText box = form.findViewById(R.id.search_src_text);
        box.requestFocus();
        box.setText(word);
        ShadowLooper.idleMainLooper();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();

        RecyclerView list = form.findViewById(R.id.doc_list);
        // Measured and laid out at a fixed size so the RecyclerView binds rows that can be read;
        // without this it may have no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The id of the dictionary the form opened.
        int dictId = MdxEngine.getSettings().getLastLibraryId();
        System.out.println("Title: " + MdxEngine.openDict(dictId).getTitle(dictId, false));
        System.out.println("Entry list:");
        for (int i = 0; i < Math.min(8, list.getChildCount()); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.mdx_resource_item_name)).getText());
        WebView web = ((MdxView) form.findViewById(R.id.mdxViewer)).getHtmlView();
        // Empty when no page has loaded, rather than null.
        String html = shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
        // (?s) lets the dot cross newlines and \1 closes the same tag, so whole style and script
        // elements are dropped before the rest becomes plain text.
        System.out.println("Page: " + Html.fromHtml(html.replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", "")).toString().trim());

        View root = form.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already have been
        // laid out through visible().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default is target/screenshot.png, relative to the working folder.
        String shot = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + new java.io.File(shot).getAbsolutePath());
    }
}
