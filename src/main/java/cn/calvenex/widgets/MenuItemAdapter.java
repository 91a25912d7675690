/*
 * Lists a Menu's items as JSON objects for editing; each row is a checkable title whose check
 * shows the item's visible flag. setMenu snapshots the menu into items through MenuSerializer.
 * moveItem and setVisibleAt change only that JSON, and buildMenu clears the menu and refills it
 * from the edited list.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import cn.calvenex.R;
import cn.calvenex.utils.MenuSerializer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MenuItemAdapter extends BaseAdapter {
    private Context context = null;
    private Menu menu = null;
    private MenuSerializer menuSerializer = null;
    private JSONArray items = null;

    public MenuItemAdapter(Context context,
                           Menu menu) {
        this.context = context;
        setMenu(menu);
    }

    /**
     * Returns the same Menu object, now rebuilt in the edited order and visibility.
     */
    public Menu buildMenu() {
        menu.clear();
        menuSerializer.addItemsFromJson(menu, items);
        return menu;
    }

    public boolean isVisibleAt(int index) {
        JSONObject item = this.items.getJSONObject(index);
        return (item != null) ? item.getBoolean("visible") : false;
    }

    /**
     * Removes first, so to indexes the shortened list: moving 0 to 2 in A, B, C gives B, C, A.
     */
    public void moveItem(int from, int to) {
        this.items.add(to, this.items.remove(from));
    }

    /**
     * Replaces the serializer and the JSON snapshot together, so edits made before this call are
     * dropped.
     */
    public void setMenu(Menu menu) {
        this.menuSerializer = new MenuSerializer(menu, this.context.getResources());
        this.menu = menu;
        this.items = this.menuSerializer.menuToJson(menu);
        notifyDataSetChanged();
    }

    public void setVisibleAt(int index, boolean visible) {
        JSONObject item = this.items.getJSONObject(index);
        if (item != null) {
            item.put("visible", visible);
        }
    }

    public JSONArray getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Any failure, such as an out-of-range position, gives null.
     */
    @Override
    public Object getItem(int position) {
        try {
            return items.get(position);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given; a null item shows as an unchecked, empty row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.view_menu_item, null);

        if (convertView != null) {
            CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            JSONObject menuItem = (JSONObject) getItem(position);
            if (textView != null) {
                if (menuItem != null) {
                    textView.setChecked(menuItem.getBoolean("visible"));
                    textView.setText(menuItem.getString("title"));
                } else {
                    textView.setChecked(false);
                    textView.setText("");
                }
            }
        }
        return convertView;
    }
}
