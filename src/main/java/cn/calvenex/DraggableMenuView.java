/*
 * A LinearLayout that inflates a layout holding a drag-reorderable list and shows a Menu's items
 * in it, with each row's checked state mirroring its item's visibility. Clicking a row flips the
 * visibility in the adapter and the check mark together. Dropping a dragged row moves the item in
 * the adapter, rebuilds the menu and feeds it back through setMenu to refresh the checks. setMenu
 * must run before getMenu or getMenuData, since both use the adapter that setMenu creates.
 */
package cn.calvenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.calvenex.widgets.TouchListView;
import cn.calvenex.widgets.MenuItemAdapter;

import com.alibaba.fastjson.JSONArray;

public class DraggableMenuView extends LinearLayout {
	private TouchListView listView = null;
	private MenuItemAdapter menuAdapter = null;

	/**
	 * Runs when a drag ends. Re-setting the rebuilt menu reapplies the checked states in the new
	 * row order.
	 */
	private TouchListView.DropListener dropListener = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			menuAdapter.moveItem(from, to);
			setMenu(menuAdapter.buildMenu());
		}
	};

	public DraggableMenuView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.draable_menu, this, true);
		listView = findViewById(R.id._draggableMenuList);
		listView.setDropListener(dropListener);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // allow multiple choice
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Clicks that arrive before setMenu are ignored, because no adapter exists yet.
				if (menuAdapter != null) {
					boolean visible = !menuAdapter.isVisibleAt(position);
					menuAdapter.setVisibleAt(position, visible);
					listView.setItemChecked(position, visible);
				}
			}
		});

	}

	public Menu getMenu() {
		return menuAdapter.buildMenu();
	}

	public JSONArray getMenuData() {
		getMenu();
		return menuAdapter.getItems();
	}

	public void setMenu(Menu menu) {
		if (listView != null) {
			// The first call creates and attaches the adapter. Later calls reuse it and only swap
			// in the new menu.
			if (menuAdapter == null) {
				menuAdapter = new MenuItemAdapter(getContext(), menu);
				listView.setAdapter(menuAdapter);
			}
			else {
				menuAdapter.setMenu(menu);
			}

			// Row i's check follows item i's visibility. A null menu leaves the existing checks
			// unchanged.
			if (menu != null) {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					listView.setItemChecked(i, item.isVisible());
				}
			}
		}
	}
}
