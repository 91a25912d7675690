/*
 * Checks that raw integer ids written in the code still point at the intended resources.
 */
package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.TypedArray;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void numericIdsInTheCodeNameTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        // The array's first entry must be the home page id, and the drawable literal must equal
        // ic_search_close.
        TypedArray drawer = context.getResources().obtainTypedArray(2130903043);
        assertEquals(R.id._homePage, drawer.getResourceId(0, 0));
        drawer.recycle();
        assertNotNull(context.getDrawable(2131230837));
        assertEquals(R.drawable.ic_search_close, 2131230837);
    }
}
