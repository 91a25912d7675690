/*
 * Converts a Menu to JSON and rebuilds menu items from that JSON, writing resource ids as resource
 * names. The constructor walks a template menu to map each item and icon resource name to its id
 * and back. menuToJson and itemToJson write names through that map, and addItemsFromJson reads
 * them back into ids, so both directions only know names found in the template menu. Icon and
 * showAsAction values are read from private MenuItemImpl fields by reflection.
 */
package cn.calvenex.utils;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class MenuSerializer {
    private static final String ITEM_NAME = "item_name";
    private static final String GROUP = "group_id";
    private static final String ORDER = "order";
    private static final String ICON_NAME = "icon_name";
    private static final String TITLE = "title";
    private static final String SHOW_AS = "show_as_action";
    private static final String VISIBLE = "visible";
    private static final String SUB_MENU = "submenu";
    
    /**
     * Reflective handles on the private icon and showAsAction fields, one pair for AppCompat items
     * and one for the framework class; any field that cannot be found stays null.
     */
    private static Field showAsActionField = null;
    private static Field iconResIdField = null;
    private static Field legacyShowAsActionField = null;
    private static Field legacyIconResIdField = null;

    /**
     * Filled by buildIdMaps; idToName is the exact inverse of nameToId.
     */
    private HashMap<String, Integer> nameToId = null;
    private HashMap<Integer, String> idToName = null;
    
    public MenuSerializer(Menu menu, Resources res) {
        buildIdMaps(menu, res);
    }
    
    private static Field findDeclaredField(String clsName, String fieldName) {
        try {
            Class<?> cls = Class.forName(clsName);
            Field f = cls.getDeclaredField(fieldName);
            if (!f.isAccessible()) {
                f.setAccessible(true);
            }
            return f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    static {
        if (iconResIdField == null) {
            iconResIdField = findDeclaredField("androidx.appcompat.view.menu.MenuItemImpl", "mIconResId");
        }
        if (showAsActionField == null) {
            showAsActionField = findDeclaredField("androidx.appcompat.view.menu.MenuItemImpl", "mShowAsAction");
        }
        if (legacyIconResIdField == null) {
            legacyIconResIdField = findDeclaredField("com.android.internal.view.menu.MenuItemImpl", "mIconResId");
        }
        if (legacyShowAsActionField == null) {
            legacyShowAsActionField = findDeclaredField("com.android.internal.view.menu.MenuItemImpl", "mShowAsAction");
        }
    }
    
    /**
     * Unknown, empty or null names, and calls made before the maps exist, all give 0.
     */
    private int getIdByName(String name) {
        if (nameToId == null || TextUtils.isEmpty(name)) return 0;
        Integer intValue = nameToId.get(name);
        return intValue != null ? intValue : 0;
    }
    
    /**
     * -1 means the field is missing, the object is null or the read failed.
     */
    private static int readIntField(Object obj, Field field) {
        int intValue = -1;
        if (obj != null && field != null) {
            try {
                intValue = field.getInt(obj);                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return intValue;
    }
    
    /**
     * AppCompat items use the androidx field, and every other item uses the framework field.
     */
    private static int getIconResId(MenuItem item) {
        Field f = item instanceof MenuItemImpl
                ? iconResIdField : legacyIconResIdField;
        return readIntField(item, f);
    }
    
    private static int getShowAsAction(MenuItem item) {
        Field f = item instanceof MenuItemImpl
                ? showAsActionField : legacyShowAsActionField;
        return readIntField(item, f);
    }

    private String getNameById(int resId) {
        // Zero ids and ids absent from the map both give null.
        return (idToName != null && resId != 0) ? idToName.get(resId) : null;
    }

    public static void collectResourceIds(Menu menu, Resources res,
            HashMap<String, Integer> idMap) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            
            int iconId = getIconResId(item);
            // Only positive ids are looked up, so the -1 from a failed reflective read and the 0
            // for no icon are both skipped.
            if (iconId > 0) {
                String iconName = res.getResourceName(iconId);
                if (!TextUtils.isEmpty(iconName)) {
                    idMap.put(iconName, iconId);
                }
            }

            int itemId = item.getItemId();
            if (itemId > 0) {
                // Resources.getResourceName throws for an id that is not a resource, and nothing
                // in this method catches that.
                String itemName = res.getResourceName(itemId);
                if (!TextUtils.isEmpty(itemName)) {
                    idMap.put(itemName, itemId);
                }
            }
                
            if (item.hasSubMenu()) {
                // Submenu ids go into the same flat map as the top-level ones.
                collectResourceIds(item.getSubMenu(), res, idMap);
            }
        }
    }
    
    public void addItemsFromJson(Menu menu, JSONArray menuArray) {
        for (int i = 0; i < menuArray.size(); i++) {
            JSONObject item = menuArray.getJSONObject(i);
            addItemFromJson(menu, item);
        }
    }
    
    public MenuItem addItemFromJson(Menu menu, JSONObject item) {
        if (menu == null || item == null) return null;

        // fastjson's getIntValue reads a missing numeric key as 0, and a missing visible key reads
        // as false, which hides the item.
        int groupId = item.getIntValue(GROUP);
        int itemId = getIdByName(item.getString(ITEM_NAME));
        int order = item.getIntValue(ORDER);
        String title = item.getString(TITLE);
        int showAsAction = item.getIntValue(SHOW_AS);
        int icon = getIdByName(item.getString(ICON_NAME));
        boolean visible = item.getBooleanValue(VISIBLE);
        JSONArray sub = item.getJSONArray(SUB_MENU);
        
        MenuItem menuItem;
        if (sub != null) {
            // The SubMenu is filled first, and its owning item is then taken from it.
            SubMenu subMenu = menu.addSubMenu(groupId, itemId, order, title);
            addItemsFromJson(subMenu, sub);
            menuItem = subMenu.getItem();
        } else {
            menuItem = menu.add(groupId, itemId, order, title);
        }
        
        // The low two bits hold the showAsAction mode; an invalid mode falls back to "if room".
        switch (showAsAction & 3) {
            // Example: -1, which itemToJson writes when the field could not be read, has low bits
            // 3 and becomes SHOW_AS_ACTION_IF_ROOM; 6 (ALWAYS with WITH_TEXT) has low bits 2 and
            // is kept whole.
            case MenuItem.SHOW_AS_ACTION_NEVER:
            case MenuItem.SHOW_AS_ACTION_IF_ROOM:
            case MenuItem.SHOW_AS_ACTION_ALWAYS:
                menuItem.setShowAsAction(showAsAction);
                break;
            default:
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                break;
        }
        // An icon name that is not in the map yields 0 here.
        menuItem.setIcon(icon);
        menuItem.setVisible(visible);
        return menuItem;
    }
    
    public JSONObject itemToJson(MenuItem item) {
        JSONObject obj = new JSONObject();
        obj.put(ITEM_NAME, getNameById(item.getItemId()));
        obj.put(GROUP, item.getGroupId());
        obj.put(ORDER, item.getOrder());
        obj.put(ICON_NAME, getNameById(getIconResId(item)));
        obj.put(TITLE, item.getTitle());
        // This can be -1 when the reflective field is unavailable.
        obj.put(SHOW_AS, getShowAsAction(item));
        obj.put(VISIBLE, item.isVisible());
        if (item.hasSubMenu()) {
            // Submenus nest as a JSON array under the submenu key, which is the same shape
            // addItemFromJson expects.
            obj.put(SUB_MENU, menuToJson(item.getSubMenu()));
        }
        return obj;
    }
    
    public JSONArray menuToJson(Menu menu) {
        JSONArray menuArray = new JSONArray();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            menuArray.add(itemToJson(item));
        }
        return menuArray;
    }
    
    public void buildIdMaps(Menu menu, Resources res) {
        nameToId = new HashMap<>();
        collectResourceIds(menu, res, nameToId);
        // Each resource name maps to one id and each id to one name, so the inversion loses no
        // entries.
        idToName = new HashMap<>(nameToId.size());
        for (Map.Entry<String, Integer> e : nameToId.entrySet()) {
            idToName.put(e.getValue(), e.getKey());
        }
    }
}
