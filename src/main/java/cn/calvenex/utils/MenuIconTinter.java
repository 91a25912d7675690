/*
 * Adjusts menu icons. It can force icons to show in overflow menus through reflection, and it
 * recolors each item's icon, recursing into submenus, with one color for items shown as action
 * buttons and another for the rest. isActionButton decides the placement: it uses AppCompat's
 * MenuItemImpl directly and otherwise falls back to the framework's internal class through a
 * cached reflective method.
 */
package cn.calvenex.utils;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.graphics.drawable.DrawableCompat;

import java.lang.reflect.Method;

public class MenuIconTinter {
    /**
     * Cached lookup of the framework's isActionButton. It stays null after a failed lookup, so the
     * lookup is tried again on the next call.
     */
    private static Method isActionButtonMethod = null;

    /**
     * Calls the menu's own setOptionalIconsVisible(true) when its class declares that method, and
     * otherwise does nothing.
     */
    public static void showOptionalIcons(Menu menu) {
        try {
            Method m = menu.getClass().getDeclaredMethod(
                    "setOptionalIconsVisible", Boolean.TYPE);
            if (!m.isAccessible()) {
                m.setAccessible(true);
            }
            m.invoke(menu, Boolean.TRUE);
        } catch (Exception ignored) {
        }
    }

    public static boolean isActionButton(MenuItem item) {
        if (item instanceof MenuItemImpl) {
            return ((MenuItemImpl) item).isActionButton();
        }
        if (isActionButtonMethod == null) {
            try {
                Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuItemImpl");
                isActionButtonMethod = clazz.getDeclaredMethod("isActionButton");
                if (!isActionButtonMethod.isAccessible()) {
                    isActionButtonMethod.setAccessible(true);
                }
            } catch (Exception ignored) { }
        }
        try {
            if (isActionButtonMethod != null) {
                // A failed invoke counts as an action button, while having no usable method counts
                // as overflow.
                return ((Boolean)isActionButtonMethod.invoke(item)).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public static void tintAllItems(Resources res, Menu menu, int actionBarColor, int overflowColor) {
        for (int i = 0; i < menu.size(); i++) {
            tintItem(res, menu.getItem(i), actionBarColor, overflowColor);
        }
    }

    /**
     * Replaces the icon with a selector: full alpha when enabled and 30% alpha as a bitmap
     * otherwise. The color depends only on action-bar placement, with actionBarColor for action
     * buttons and overflowColor for the rest, and both states use it.
     */
    public static void tintItem(Resources res, MenuItem menuItem, int actionBarColor, int overflowColor) {
        if (menuItem.getIcon() != null) {
            int color = isActionButton(menuItem) ?
                    actionBarColor
                    : overflowColor;
            // Two fresh, mutated copies made from the constant state keep the tint and alpha off
            // the original icon and off each other.
            Drawable enabledIcon = menuItem.getIcon().getConstantState().newDrawable().mutate();
            DrawableCompat.setTint(enabledIcon, color);
            enabledIcon.setAlpha(255);

            Drawable disabledIcon = menuItem.getIcon().getConstantState().newDrawable().mutate();
            DrawableCompat.setTint(disabledIcon, color);
            disabledIcon.setAlpha(76); // 255 * 30%

            StateListDrawable iconSelector = new StateListDrawable();
            iconSelector.addState(
                    new int[]{android.R.attr.state_enabled},
                    enabledIcon
            );
            // StateListDrawable takes the first matching state, so the empty catch-all must come
            // after state_enabled or it would also win for enabled items.
            iconSelector.addState(
                    new int[]{},
                    new BitmapDrawable(
                            res,
                            ViewUtils.drawableToBitmap(disabledIcon)
                    )
            );
            menuItem.setIcon(iconSelector);
        }
        // Submenu items are tinted even when their parent item has no icon.
        if (menuItem.getSubMenu() != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            for (int j = 0; j < subMenu.size(); j++) {
                MenuItem subMenuItem = subMenu.getItem(j);
                tintItem(res, subMenuItem, actionBarColor, overflowColor);
            }
        }
    }
}
