package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.MdxView;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** A union group of two dictionaries in the "IsolatedWeb" view mode: an item per dictionary. */
@RunWith(RobolectricTestRunner.class)
public class UnionListViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainForm form;

    @Before
    public void openUnionGroup() throws Exception {
        File dir = tmp.newFolder("dicts");
        new MdxWriter().title("Alpha").add("apple", "Alpha apple, see <a href=\"entry://banana\">banana</a>")
                .add("banana", "Alpha banana").writeMdx(new File(dir, "Alpha.mdx"));
        new MdxWriter().title("Beta").add("apple", "Beta apple").writeMdx(new File(dir, "Beta.mdx"));
        MdxEngine.getSettings().setDictRootDir(dir.getAbsolutePath() + "/");
        MdxEngine.getSettings().getPreferences().edit().putString("ViewMode", "IsolatedWeb").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start() {
        form = Robolectric.buildActivity(MainForm.class).setup().visible().get();
        idle();
        NavigationManager.getInstance().onDictAction(1, 0);
        idle();
        EditText box = form.findViewById(R.id.search_src_text);
        box.setText("apple");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private View item(int i) {
        return ((ViewGroup) form.findViewById(R.id.entry_container)).getChildAt(i);
    }

    private String title(int i) {
        return ((TextView) item(i).findViewById(R.id.title)).getText().toString();
    }

    private MdxView web(int i) {
        return item(i).findViewById(R.id.html_item);
    }

    private String page(int i) {
        return shadowOf(web(i).getHtmlView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aWordInBothShowsAnItemPerDictionary() {
        start();
        assertEquals("Alpha", title(0));
        assertEquals("Beta", title(1));
        assertTrue(page(0), page(0).contains("Alpha apple"));
        assertTrue(page(1), page(1).contains("Beta apple"));
        assertEquals(View.GONE, item(2).getVisibility());
    }
}
