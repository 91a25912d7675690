/*
 * Collects static helpers for Android views, menus, windows and theme values. On the toolbar path,
 * setupToolbarMenu fills the toolbar menu from the menu resource or from a JSON array saved in the
 * MdxEngine preferences under a caller-given key. It then promotes the first visible items to
 * always-shown icons and calls setupToolbarLayout to spread the menu items across the screen
 * width. populateIconBar reads the same kind of preference to build a row of image buttons. Other
 * helpers find menu items through submenus, swap views while keeping their position, anchor popups
 * at a point, convert drawables and units, and restyle a SearchView.
 */
package cn.calvenex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.R;

import cn.calvenex.mdx.MdxEngine;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils
{
	/**
     * 设置工具栏
     */
    public static void setupToolbarLayout(Activity act, Toolbar toolbar) {
        // 获取屏幕宽度（确保兼容性）
    	final Display display = act.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Leaves 10 pixels of content inset at each end of the toolbar.
        toolbar.setContentInsetsAbsolute(10, 10);

        // 获取 Toolbar 的子 View 数量
        int childCount = toolbar.getChildCount();
        int totalWidth = outMetrics.widthPixels;
        // One LayoutParams instance, screen width by wrap content, is shared by every ViewGroup
        // child of the toolbar.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // 让 ViewGroup 类型的子 View 占满屏幕宽度，并平分给其中的菜单项
        for (int i = 0; i < childCount; i++) {
            View child = toolbar.getChildAt(i);
            
            if(child instanceof ViewGroup) {
            	child.setLayoutParams(layoutParams);
            	
            	ViewGroup parent = (ViewGroup)child;
            	int cnt = parent.getChildCount();
            	if(cnt == 0)
            		continue;
            	// The width is split over all children of the group, not only the menu items. A
            	// 1080-pixel screen with 4 children gives each item 270 pixels.
            	int w = totalWidth/cnt;
            	
            	ActionMenuView.LayoutParams itemLayoutParams = new ActionMenuView.LayoutParams(
                        w,
                        ActionMenuView.LayoutParams.WRAP_CONTENT
                    );
            	for(int j=0;j<cnt;++j) {
            		View item = parent.getChildAt(j);
            		if(item instanceof ActionMenuItemView) {
            			// Only ActionMenuItemView children are resized, and they all share one
            			// LayoutParams object.
            			item.setLayoutParams(itemLayoutParams);
            		}
            	}
            }
        }
    }
    
    public static PopupMenu createAnchorPopupMenu(Activity activity, float x, float y) {
    	ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
	    final ViewGroup decorGroup = (ViewGroup)decorView.findViewById(android.R.id.content);
	    // The anchor is a 1x1 transparent view placed in the content frame, so x and y are
	    // measured from the content view's top-left corner.
	    View fakeAnchor = new View(activity);
	    
	    // 1. 创建一个临时的 View 作为 PopupMenu 的锚点
	    // 这个 View 不需要可见，只需要存在并占据一个小的空间
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1); // 宽度为1，高度为1
	    fakeAnchor.setLayoutParams(lp);
	    fakeAnchor.setBackgroundColor(Color.TRANSPARENT);
		// It must be attached before the popup uses it as an anchor, and it stays in the content
		// view until the popup is dismissed.
		decorGroup.addView(fakeAnchor);
		fakeAnchor.setX(x);
		fakeAnchor.setY(y);
		
		// 2. 创建 PopupMenu，并将临时 View 作为锚点；菜单关闭时移除该 View
		PopupMenu popup = new PopupMenu(activity, fakeAnchor, Gravity.CENTER);
		// Removing the anchor on dismiss keeps repeated popups from leaving stray views behind.
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				decorGroup.removeView(fakeAnchor);
			}
		});
		return popup;
    }
    
    public static void replaceViewGroup(ViewGroup parent, int id, ViewGroup newViewGroup, ViewGroup.LayoutParams newLayoutParams) {
    	// findViewById searches the whole subtree, so the old group may be nested; its direct
    	// parent, not parent, receives the replacement.
    	ViewGroup oldViewGroup = (ViewGroup)parent.findViewById(id);
		if(oldViewGroup==null)
			return;
		int childCount = oldViewGroup.getChildCount();
		
		ViewGroup oldGroupParent = (ViewGroup)oldViewGroup.getParent();
		int oldIndex = oldGroupParent.indexOfChild(oldViewGroup);
		
		// 1. 移动子View (从旧的到新的)
        for (int i = childCount - 1; i >= 0; i--) {
            // Walking from the last child and inserting each at index 0 keeps the order. With
            // children A, B, C, the new group goes C, then B C, then A B C.
            View child = oldViewGroup.getChildAt(i);
            // A view can have only one parent, so each child is removed before it is added to the
            // new group.
            oldViewGroup.removeViewAt(i);
            // The old group is then removed and the new one is inserted at its index. Without
            // newLayoutParams, addView falls back to the new group's own params.
            newViewGroup.addView(child, 0);
        }

        // 2. 替换父控件中的ViewGroup
        // 首先，从其父控件中移除旧的 ViewGroup
        oldGroupParent.removeViewAt(oldIndex);

        // 然后，将新的 ViewGroup 添加到其父控件的原始位置
        if(newLayoutParams!=null)
        	oldGroupParent.addView(newViewGroup, oldIndex, newLayoutParams);
        else
        	oldGroupParent.addView(newViewGroup, oldIndex);
    }
    
    /**
     * 将 Drawable 转换为 Bitmap
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // 创建一个和 Drawable 尺寸相同的 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        // 创建一个 Canvas，并将 Drawable 绘制到 Bitmap 上
        Canvas canvas = new Canvas(bitmap);
        // The bitmap uses the drawable's intrinsic size. Bitmap.createBitmap throws when either
        // size is zero or negative, as for drawables with no intrinsic size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * 设置 menuitem 的状态
     * @param item
     * @param enable
     */
    public static void setItemEnabled(MenuItem item, boolean enable) {
        // 确保 item 是有效的
        if (item != null) {
        	item.setEnabled(enable);
        }
    }

    /**
     * 设置 menuitem 的状态
     * @param topMenu
     * @param itemId
     * @param enable
     * @return
     */
    public static boolean setMenuItemEnabledRecursive(Menu topMenu, int itemId, boolean enable) {
    	// The direct lookup comes first; only when it misses are submenus searched depth-first,
    	// stopping at the first match.
    	MenuItem item = topMenu.findItem(itemId);
    	if(item==null)
    	{
    		for (int i = 0; i < topMenu.size(); i++) {
    			if(topMenu.getItem(i).hasSubMenu())
    			{
    				if(setMenuItemEnabledRecursive(topMenu.getItem(i).getSubMenu(), itemId, enable))
    					return true;
    			}
    		}
    	}
    	
    	// If nothing matched, item is null, setItemEnabled does nothing and false is returned.
    	setItemEnabled(item, enable);
    	return item!=null;
    }
    
    /**
     * 设置view的状态
     * @param parent
     * @param childId
     * @param enable
     */
    public static void setViewEnabledById(View parent, int childId, boolean enable) {
        // 确保 parent 是有效的
        if (parent == null) {
            return;
        }
        
        // 尝试在 parent 中找到指定ID的 View
        View child = parent.findViewById(childId);
        if (child != null) {
        	child.setEnabled(enable);
        }
    }
    
    /**
     * 设置Window的状态
     * @param act
     * @param flags
     * @param set
     */
    public static void setWindowFlag(Activity act, int flags, boolean set) {
    	Window window = act.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (set) {
            // The flags are set or cleared as a bit mask, leaving the other window flags alone.
            attrs.flags |= flags;
        } else {
            attrs.flags &= (~flags);
        }
        // Changes to the attributes object apply only once they are passed back through
        // setAttributes.
        window.setAttributes(attrs);
    }

    /**
     * 查找指定类型的view
     * @param <VC>
     * @param parent
     * @param clazz
     * @return
     */
    public static <VC extends View> VC findViewByClass(View parent, Class<VC> clazz) {
        if(parent==null)
            return null;
        // The search is depth-first and checks a view before its children, so parent itself is
        // returned when it matches.
        if(clazz.isInstance(parent))
            return (VC) parent;
        
        if(parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)parent;
            // Children are tried in index order, and the first match found in any subtree is
            // returned.
            for(int i=0;i<vg.getChildCount(); ++i) {
                View v = findViewByClass(vg.getChildAt(i), clazz);
                if(v!=null)
                    return (VC) v;
            }
        }
        return null;
    }

    /**
     * 为弹出菜单强制显示图标
     * @param popupMenu
     */
    public static void forceShowPopupIcons(PopupMenu popupMenu) {
    	try {
            // getDeclaredFields lists only fields declared by the runtime class itself, so a field
            // named "mPopup" on a superclass would not be found.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    // Reflection calls setForceShowIcon(true) on the popup helper held in mPopup.
                    // Any failure is printed, and the menu then shows icons or not as it would by
                    // default.
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Action Bar的高度
     * @param context
     * @return
     */
    public static int getActionBarHeight(Context context) {
        // The actionBarSize attribute is resolved through the theme, and its resourceId is
        // converted to pixels. This depends on the attribute pointing to a dimension resource.
        TypedValue tv = new TypedValue();
        // 通过主题解析 actionBarSize 属性
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // 将解析到的数值（可能是像素值）转换为实际的像素值
        return context.getResources().getDimensionPixelSize(tv.resourceId);
    }
    
    public static float getScreenDiagonalInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // 1. 获取屏幕的宽和高（像素）
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // 2. 获取屏幕的DPI（每英寸像素点）
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;

        // 3. 计算物理宽和高
        float widthInches = widthPixels / xdpi;
        // Pixels are divided by the physical dpi on each axis. At 1080 by 2400 pixels and 400 dpi
        // this gives 2.7 by 6.0 inches, and a diagonal of about 6.58.
        float heightInches = heightPixels / ydpi;

        // 4. 计算对角线长度
        return (float) Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
    }

    /**
     * 获取状态栏高度
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        
        // 尝试通过资源 ID 获取状态栏高度
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, and the method then returns
        // 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    public static TypedValue resolveThemeAttribute(Context context, int attrId) {
    	TypedValue typedValue = new TypedValue();
    	context.getTheme().resolveAttribute(attrId, typedValue, true);
    	// The resolved value is returned even when the attribute is missing; the caller can tell
    	// from its type.
    	return typedValue;
    }
    
    public static TypedValue resolveThemeAttributeByName(Context context, String attrName) {
    	Resources resources = context.getResources();
		// An unknown name gives id 0, which resolveThemeAttribute cannot resolve.
		int attrId = resources.getIdentifier(attrName, "attr", context.getPackageName());
		
		return resolveThemeAttribute(context, attrId);
    }

    
    /**
     * 填充工具栏
     * @param activity
     * @param iconBar
     */
    public static void populateIconBar(Activity activity, ViewGroup iconBar, int layoutId, int menuId, String prefName) {
        // The old buttons are removed first, so repeated calls rebuild the bar instead of
        // appending to it.
        iconBar.removeAllViews(); // 清空旧的icon

        // --- 1. 获取包含所有任务的完整菜单 ---
        MenuBuilder taskMenu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(menuId, taskMenu);

        // --- 2. 从偏好设置中获取用户对任务的排序和可见性配置 ---
        SharedPreferences sp = MdxEngine.getInstance().getPreferences();
        String prefJson = sp.getString(prefName, "");

        // 如果用户有自定义配置，则应用它
        if (!TextUtils.isEmpty(prefJson)) {
            // The serializer is built on taskMenu while it still holds every inflated item; that
            // same menu is then cleared and refilled from the saved JSON array.
            MenuSerializer serializer = new MenuSerializer(taskMenu, activity.getResources());
            taskMenu.clear(); // 清空，准备添加用户自定义的任务
            serializer.addItemsFromJson(taskMenu, JSON.parseArray(prefJson));
        }
        // 如果没有配置，taskMenu 保持原样，即包含所有任务

        // --- 3. 遍历任务菜单，为每个可见的任务创建一个图标按钮 ---
        for (int i = 0; i < taskMenu.size(); i++) {
            MenuItem menuItem = taskMenu.getItem(i);

            // **只为可见的任务创建图标**
            if (menuItem.isVisible()) {
                // 从布局文件中加载按钮容器
                View buttonContainer = activity.getLayoutInflater().inflate(layoutId, iconBar, false);
                // 找到按钮控件
                ImageButton iconButton = findViewByClass(buttonContainer, ImageButton.class);

                if (iconButton != null) {
                    iconButton.setImageDrawable(menuItem.getIcon());
                    // The button takes the menu item's id, so click handling can reuse the menu's
                    // item ids.
                    iconButton.setId(menuItem.getItemId()); // 设置ID，用于识别点击事件
                    iconButton.setContentDescription(menuItem.getTitle()); // 重要：设置内容描述以支持无障碍功能
                    iconBar.addView(buttonContainer);
                }
            }
        }
    }

    /**
     * 设置工具条
     * @param activity
     * @param toolbar
     * @param menuId
     * @param maxVisibleIcons
     */
    public static void setupToolbarMenu(Activity activity, Toolbar toolbar, int menuId, String prefName, int maxVisibleIcons)
    {
		//按键栏
		Menu toolbarMenu = toolbar.getMenu();
		toolbarMenu.clear();
		
    	// 从 SharedPreferences 加载元素
        SharedPreferences sp = MdxEngine.getInstance().getPreferences();
        String savedJson = sp.getString(prefName, "");
        // With no saved JSON the resource is inflated straight into the toolbar menu. Otherwise a
        // full copy in mb supplies the items that the JSON array selects.
        if(TextUtils.isEmpty(savedJson))
        	activity.getMenuInflater().inflate(menuId, toolbarMenu);
        else {
        	MenuBuilder mb = new MenuBuilder(activity);
        	activity.getMenuInflater().inflate(menuId, mb);
        	MenuSerializer ms = new MenuSerializer(mb, activity.getResources());
        	ms.addItemsFromJson(toolbarMenu, JSON.parseArray(savedJson));
        }

        // 前 maxVisibleIcons 个可见项始终以图标显示
		int itemCount = 0;
		// Only visible items count toward maxVisibleIcons. With limit 3 and items A, hidden B, C,
		// D, E, the items A, C and D become always-shown, and the rest keep their own
		// showAsAction.
		for(int i=0;i<toolbarMenu.size() && itemCount<maxVisibleIcons;++i) {
			MenuItem menuItem = toolbarMenu.getItem(i);
			if(!menuItem.isVisible())
				continue;
			
			toolbarMenu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			itemCount++;
		}
		
		// The layout pass runs last so it sizes the menu as filled above.
		setupToolbarLayout(activity, toolbar);
    }
    
    public static void setMenuItemIcon(Menu menu, int itemId, int iconResId) {
        // 1. 使用 findItem 找到具体的菜单项
        MenuItem menuItem = menu.findItem(itemId);

        // 2. 检查菜单项是否存在，避免空指针异常
        if (menuItem != null) {
            // 3. 调用 setIcon 方法设置新图标
            menuItem.setIcon(iconResId);
        }
    }
    
    public static void applyIconStateList(Resources res, ImageButton imageButton) {
        Drawable originalDrawable = imageButton.getDrawable();
        
        // getConstantState must be non-null here; mutate gives the copy its own state, so the
        // lowered alpha does not reach the original drawable.
        if (originalDrawable != null) {
            // For disabled state
            Drawable disabledDrawable = originalDrawable.getConstantState().newDrawable().mutate();
            // Apply alpha for a disabled look.
            disabledDrawable.setAlpha(76); // 76 is 30% of 255.

            // StateListDrawable picks the first matching entry. The empty state set matches every
            // state, so the enabled entry must be added before it.
            StateListDrawable stateListDrawable = new StateListDrawable();
            // Add the original drawable for the enabled state
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, originalDrawable);
            // Add the modified/disabled drawable for the disabled state
            stateListDrawable.addState(new int[]{}, new BitmapDrawable(res, drawableToBitmap(disabledDrawable)));

            imageButton.setImageDrawable(stateListDrawable);
        }
    }
    
    /**
     * The product is truncated: 3 dp at density 2.625 gives 7.875, which becomes 7 pixels.
     */
    public static int dpToPx(Context context, int dp) {
        // Get the device's display metrics
        float density = context.getResources().getDisplayMetrics().density;
        // Convert dp to pixels
        return (int) (dp * density);
    }
    
    public static void replaceChildView(ViewGroup parent, int idToReplace, View newView) {
        if (parent == null) {
            return; // Nothing to do if the parent is null.
        }

        // 1. Find the view to be replaced.
        View viewToReplace = parent.findViewById(idToReplace);

        // If the view is not found, we can't do anything.
        if (viewToReplace == null) {
            return;
        }

        // 2. Get the direct parent of the view to be replaced and the index of the view within it.
        ViewGroup grandParent = (ViewGroup) viewToReplace.getParent();
        // The old view may be nested anywhere under parent, so its own parent does the swap.
        int index = grandParent.indexOfChild(viewToReplace);

        if (index < 0) {
            return;
        }
        
        // 3. Perform the replacement.
        if (newView != null) {
            // Set the new view's ID and layout parameters to match the old one.
            newView.setId(viewToReplace.getId());
            // The new view takes the old view's id and the same LayoutParams object, so id lookups
            // and layout rules keep working.
            newView.setLayoutParams(viewToReplace.getLayoutParams());

            // Remove the old view and add the new one at the same position.
        	grandParent.removeViewAt(index);
        	// The old view is removed before the new one is added at the same index, which keeps
        	// the sibling order.
        	grandParent.addView(newView, index);
        } else {
            // If the new view is null, just remove the old one.
            grandParent.removeViewAt(index);
        }

        // 4. Request a layout update.
        // This ensures the layout properly measures and places the new view.
        parent.requestLayout();
    }
    
    public static boolean setMenuItemVisible(Menu topMenu, int itemId, boolean visible) {
    	// The lookup works as in setMenuItemEnabledRecursive: a direct lookup, then a depth-first
    	// search of submenus, returning false when no item has itemId.
    	MenuItem item = topMenu.findItem(itemId);
    	if(item==null)
    	{
    		for (int i = 0; i < topMenu.size(); i++) {
    			if(topMenu.getItem(i).hasSubMenu())
    			{
    				if(setMenuItemVisible(topMenu.getItem(i).getSubMenu(), itemId, visible))
    					return true;
    			}
    		}
    	}
    	
    	if(item!=null)
    		item.setVisible(visible);
    	return item!=null;
    }
    
    /**
     * 设置view可见性
     * @param view
     * @param visibility
     */
    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
        	view.setVisibility(visibility);
        }
    }
    
    /**
     * 设置子view的可见性
     * @param parent
     * @param childId
     * @param visibility
     */
    public static void setChildViewVisibility(View parent, int childId, int visibility) {
        // 确保 parent 是有效的
        if (parent == null) {
            return;
        }
        
        // 尝试在 parent 中找到指定ID的 View
        View child = parent.findViewById(childId);
        if (child != null) {
        	child.setVisibility(visibility);
        }
    }
    
    public static void styleSearchView(SearchView searchView) {
        // 1. 设置输入类型和输入法选项
        int inputType = searchView.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // The multi-line flag is cleared so the input stays on one line.
        searchView.setInputType(inputType);
        // These IME options show a search action key and stop the keyboard from switching to a
        // full-screen editor.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                                     | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // 激活Searchview
        searchView.setIconifiedByDefault(false);
        // 控件最大宽度
        searchView.setMaxWidth(1024);

        // 2. 移除搜索图标
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        if (searchIcon != null) {
            // Zero-size params plus GONE make the magnifier icon take no space at all.
            searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            searchIcon.setVisibility(View.GONE);
        }

        // 3. 移除搜索框与视图起点之间的空余空间
        // 清除搜索框容器的左侧外边距和输入框的左侧内边距
        
        // 3.1 获取包含搜索图标和输入框的容器布局
        LinearLayout searchEditFrame = searchView.findViewById(R.id.search_edit_frame);

        // 3.2 修改该容器的布局参数，移除左侧的边距
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
        // The search_edit_frame and search_src_text views are used without a null check, so the
        // SearchView must contain them under these ids from the imported R class.
        layoutParams.leftMargin = 0;
        searchEditFrame.setLayoutParams(layoutParams);
        
        // 4. 自定义关闭按钮
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            closeButton.setImageResource(cn.calvenex.R.drawable.ic_search_close); // 关闭按钮图标
        }

        // 5. 自定义输入文字
        AutoCompleteTextView searchText = searchView.findViewById(R.id.search_src_text);
        
        // 清除输入框的默认左侧内边距，解决输入框和视图左侧的空余问题
        // 保持其他内边距不变
        searchText.setPadding(
        		0,
                searchText.getPaddingTop(),
                searchText.getPaddingRight(),
                searchText.getPaddingBottom()
        );
        // Focusing the field selects all its text, so typing replaces the previous query.
        searchText.setSelectAllOnFocus(true); // 获得焦点时自动选中所有文字，方便重新输入
        // 输入文本颜色
        searchText.setTextColor(Color.WHITE);
    }
}
