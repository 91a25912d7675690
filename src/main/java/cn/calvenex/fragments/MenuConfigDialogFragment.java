/*
 * Dialog for rearranging a menu in a DraggableMenuView and saving the result to preferences.
 * buildMenu() inflates the menu resource and, when a saved JSON order exists under the preference
 * key, rebuilds the items from it. OK stores the view's menu data under that key, and Cancel just
 * dismisses. Restore removes the key and reloads the default menu without closing the dialog.
 * setMenuConfig() must be called before the dialog is created, since both values are read there.
 */
package cn.calvenex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import cn.calvenex.DraggableMenuView;
import cn.calvenex.R;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.utils.MenuSerializer;

import com.alibaba.fastjson.JSON;

public class MenuConfigDialogFragment extends DialogFragment {

    private DraggableMenuView menuView;
    private int menuResId;
    private String prefKey;

    public MenuConfigDialogFragment() {
        super();
    }

    private Menu buildMenu() {
        // The resource is inflated even when a saved order exists. The serializer is created over
        // these inflated items before clear() empties the menu and the JSON refills it.
        MenuBuilder builder = new MenuBuilder(this.getContext());
       getActivity().getMenuInflater().inflate(menuResId, builder);

        String btnOrderJson = MdxEngine.getSettings().getPreferences().getString(prefKey, null);
        // isEmpty covers both a missing key and an empty string, and either one keeps the inflated
        // order.
        if (!TextUtils.isEmpty(btnOrderJson)) {
            MenuSerializer serializer = new MenuSerializer(builder, getResources());
            builder.clear();
            serializer.addItemsFromJson(builder, JSON.parseArray(btnOrderJson));
        }
        return builder.getRootMenu();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        menuView  = new DraggableMenuView(this.getContext());
        menuView.setMenu(buildMenu());

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setCancelable(true)
                .setTitle(R.string.customize)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MdxEngine.getSettings().getPreferences().edit()
                                .putString(prefKey, menuView.getMenuData().toString())
                                .apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.action_restore, null)
                .setView(menuView);


        return builder.create();
    }

    /**
     * The neutral listener is replaced here because the dialog's buttons exist only once it is
     * shown. This listener does not dismiss, so Restore keeps the dialog open.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Override Neutral Button
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if(alertDialog != null)
        {
            Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new View.OnClickListener()    {

                @Override
                public void onClick(View v) {
                    // restore default menu
                    MdxEngine.getSettings().getPreferences().edit()
                            .putString(prefKey, null).apply();

                    menuView.setMenu(buildMenu());
                }
            });
        }
    }

    public void setMenuConfig(int menuId, String sharedPreferenceKey)
    {
        menuResId = menuId;
        prefKey = sharedPreferenceKey;
    }

}
