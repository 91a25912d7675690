package cn.calvenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.calvenex.widgets.MdxView;

@RunWith(RobolectricTestRunner.class)
public class MainFormTest {
    @Test
    public void startShowsTheWelcomePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainForm> c = Robolectric.buildActivity(MainForm.class).setup();
        ShadowLooper.idleMainLooper();
        MainForm form = c.get();
        WebView web = ((MdxView) form.findViewById(R.id.mdxViewer)).getHtmlView();
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Calvenex Dictionary"));
    }
}
