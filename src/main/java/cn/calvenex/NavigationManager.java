/*
 * A lazily created singleton that wires the main activity's navigation drawer, toolbar toggle and
 * fragment back stack. setupDrawer must run first: it stores the activity and drawer, builds the
 * toggle, and installs listeners for back-stack changes, navigation-view selections and the
 * optional expandable drawer list. Drawer and list clicks funnel into onNavigationItemSelected.
 * That method either acts directly on the activity or pushes a fragment whose title serves as both
 * its tag and its back-stack name. Back-stack changes then update the action bar title, the up
 * button and the options menu. The drawerClosed flag and the current fragment decide whether that
 * fragment's options menu and action mode stay enabled.
 */
package cn.calvenex;

import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.calvenex.fragments.ActionModeHost;
import cn.calvenex.fragments.BaseActionModeFragment;
import cn.calvenex.fragments.BookmarkListFragment;
import cn.calvenex.fragments.DictViewFragment;
import cn.calvenex.fragments.HistoryListFragment;
import cn.calvenex.fragments.LibraryTabsFragment;
import cn.calvenex.fragments.OptionsFragment;
import cn.calvenex.fragments.SelectableListFragment;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.utils.UpdateChecker;
import cn.calvenex.widgets.DictGroupData;
import cn.calvenex.widgets.DictGroupExpandableAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

public class NavigationManager implements SelectableListFragment.OnEntryClickListener,
        LibraryTabsFragment.DictActionListener, OptionsFragment.OptionsListener {
	/**
	 * The field is volatile so that the double-checked locking in getInstance hands other threads
	 * a fully constructed instance.
	 */
	static volatile NavigationManager instance = null;

	DrawerLayout drawerLayout;
	DictGroupData drawerMenu;
	ActionBarDrawerToggle drawerToggle;
	NavigationView navigationView;
	/**
	 * Holds the last closed/open result from onDrawerStateChanged, so the options menu is toggled
	 * only when that result changes. It starts true, which matches a closed drawer.
	 */
	boolean drawerClosed = true;

	AppBarLayout appBar = null;
	MainForm activity;
	/**
	 * Time of the last back press that showed the exit toast. It is null until the first such
	 * press.
	 */
	private Time lastBackTime = null;

	private NavigationManager() {
	}

	/**
	 * The unlocked check skips synchronization once the instance exists. The second check inside
	 * the lock stops two threads from each constructing one.
	 */
	public static NavigationManager getInstance() {
		if (instance == null) {
			synchronized (NavigationManager.class) {
				if (instance == null) {
					instance = new NavigationManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A childPosition of -1 marks a group click. Every id except exit gets its flat list position
	 * checked, so it shows as selected. The dict id returns false, leaving the list's default
	 * group handling in place. All other ids go to onNavigationItemSelected as menu ids.
	 */
	private boolean onExpandableItemClick(ExpandableListView expandableList, View view,
										  int groupPosition, int childPosition, long id) {
		if (id != R.id._exit) {
			int flatPosition = childPosition < 0 ? expandableList.getFlatListPosition(
					ExpandableListView.getPackedPositionForGroup(groupPosition)) :
					expandableList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
			expandableList.setItemChecked(flatPosition, true);
		}

		if (id == R.id._dict) {
			return false;
		}

		return onNavigationItemSelected((int) id);
	}

	private void setupDrawerToggle(Toolbar toolbar) {
		// Any earlier toggle is removed first, so repeated setup does not leave two toggles
		// listening to the drawer.
		if (drawerToggle != null)
			drawerLayout.removeDrawerListener(drawerToggle);

		drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
				R.string.navigation_open, R.string.navigation_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				activity.supportInvalidateOptionsMenu();
				appBar.setExpanded(true, true);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				// The drawer counts as closed only when it is neither dragging nor settling and is
				// not open. As a result, the fragment's options menu is disabled as soon as a drag
				// starts.
				boolean closed = (newState != ViewDragHelper.STATE_DRAGGING)
						&& (newState != ViewDragHelper.STATE_SETTLING)
						&& !drawerLayout.isDrawerOpen(GravityCompat.START);
				if (drawerClosed != closed) {
					drawerClosed = closed;
					setOptionsMenuEnabled(closed);
					activity.supportInvalidateOptionsMenu();
				}
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		// syncState is posted to the drawer's queue, so the indicator is synced after the current
		// pass rather than during setup.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
	}

	/**
	 * Returns null both when the requested class is already current and when instantiation fails;
	 * in either case the caller pushes nothing. Otherwise the back stack is popped to the root
	 * first, so the new fragment replaces the previously opened page instead of stacking on it.
	 */
	private Fragment getOrCreateFragment(@NonNull Class<?> fragmentClass) {
		Fragment currentFragment = getCurrentFragment();

		Fragment fragment = null;
		try {
			if (currentFragment == null || fragmentClass != currentFragment.getClass()) {
				// move to the root if the fragment is different
				resetToHome(false);
				// newInstance needs an accessible no-argument constructor. Failures are only
				// printed, and null is returned.
				fragment =  (Fragment) fragmentClass.newInstance();
			}
		} catch (InstantiationException | IllegalAccessException ex) {
			ex.printStackTrace();
		}

		return fragment;
	}

	@Override
	public void onPreferencesChanged(@NonNull List<String> changedKeys) {
		activity.onSettingsChanged(changedKeys);
	}

	@Override
	public void onEntryClicked(DictEntry entry, boolean commit) {
		// The back stack is cleared and home is checked in the navigation view before the entry is
		// shown.
		resetToHome(true);
		activity.showEntry(entry, commit);
	}

	@Override
	public void onDictAction(int dictId, int action) {
		resetToHome(true);
		activity.handleDictAction(dictId, action);
	}

	/**
	 * return to the root fragment
	 */
	void resetToHome(boolean checkHome) {
		// Popping inclusively from the first entry's id empties the whole back stack at once. Only
		// fragments added without a back-stack entry remain.
		FragmentManager fm = activity.getSupportFragmentManager();

		if (fm.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
			fm.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// getOrCreateFragment passes false because it is about to open another page. Home is
		// re-checked only when the root becomes the destination.
		if (checkHome) {
			navigationView.setCheckedItem(R.id._homePage);
		}
	}

	public void closeDrawer() {
		if (drawerLayout != null)
			drawerLayout.closeDrawers();
	}

	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}

	/**
	 * The top entry's name is looked up as a fragment tag; this works because
	 * onNavigationItemSelected uses the same title for both. With an empty stack, the first
	 * attached fragment is taken as current. Returns null until setupDrawer has stored the
	 * activity.
	 */
	Fragment getCurrentFragment() {
		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			List<Fragment> fragments  = fm.getFragments();
			if (fm.getBackStackEntryCount() > 0) {
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
				return fm.findFragmentByTag(entry.getName());
			}
			else if (fragments.size() > 0) {
				return fragments.get(0);
			}
		}
		return null;
	}

	BaseActionModeFragment getCurrentContentFragment() {
		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment instanceof BaseActionModeFragment) {
			return (BaseActionModeFragment) fragment;
		}

		return null;
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Returns true when the press is consumed here, and false when it is left to the caller.
	 */
	public boolean onBackPressed() {
		// drawer
		if (isDrawerOpen()) {
			closeDrawer();
			return true;
		}

		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			// action-mode
			if (fragment instanceof ActionModeHost) {
				ActionModeHost host = (ActionModeHost) fragment;
				if (host.handleBackPress()) {
					if (host.supportsActionMode())
						appBar.setExpanded(true, true);
					return true;
				}
			}

			// With entries on the stack the press is left unhandled so the stack can be popped. At
			// the root it is always consumed.
			if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				return false;
			} else {
				// exit on double backPressed
				Time currTime = new Time();
				currTime.setToNow();

				// A null last time is treated as 5001 ms, just outside the 5000 ms window, so the
				// first press only shows the toast. For example, presses 3000 ms apart exit the
				// app. Presses 6000 ms apart show the toast again and restart the window.
				long elapsed = lastBackTime == null ? 5001 :
						currTime.toMillis(true) - lastBackTime.toMillis(true);
				if (elapsed <= 5000) {
					activity.exitOnBackPressed();
				} else {
					Toast.makeText(activity, R.string.double_backpress_exit, Toast.LENGTH_LONG).show();
					lastBackTime = currTime;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * With no action-mode content fragment current, true is returned so the panel menu is still
	 * shown.
	 */
	boolean dispatchCreatePanelMenu(int featureId, Menu menu) {
		BaseActionModeFragment contentFragment = getCurrentContentFragment();
		if (contentFragment != null)
			return contentFragment.onCreatePanelMenu(featureId, menu);

		return true;
	}

	boolean onNavigationItemSelected(int id) {
		// The drawer is closed for every id, including unknown ones that return false.
		drawerLayout.closeDrawer(GravityCompat.START);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment fragment = null;
		String tag = null;

		switch (id) {
			case R.id._homePage:
				// Home pushes no fragment, so the tag set here is never committed.
				resetToHome(true);
				tag = activity.getResources().getString(R.string.title_home);
				break;

			case R.id._settings:
				tag = activity.getResources().getString(R.string.title_settings);
				fragment = getOrCreateFragment(OptionsFragment.class);
				if (fragment != null)
					((OptionsFragment) fragment).setChangeListener(this);
				break;

			case R.id._dicts:
				tag = activity.getResources().getString(R.string.title_dictionaries);
				fragment = getOrCreateFragment(LibraryTabsFragment.class);
				if (fragment != null)
					((LibraryTabsFragment) fragment).setSelectListener(this);
				break;

			case R.id._history:
				tag = activity.getResources().getString(R.string.title_history);
				fragment = getOrCreateFragment(HistoryListFragment.class);
				if (fragment != null)
					((HistoryListFragment) fragment).setSelectionListener(this);
				break;

			case R.id._bookMarks:
				tag = activity.getResources().getString(R.string.title_bookMarks);
				fragment = getOrCreateFragment(BookmarkListFragment.class);
				if (fragment != null)
					((BookmarkListFragment) fragment).setSelectionListener(this);
				break;

			case R.id._help:
				resetToHome(true);
				activity.getDictView().showAboutPage();
				break;

			case R.id._about:
				resetToHome(true);
				activity.getDictView().search(":about", false);
				break;

			case R.id._upgrade:
				UpdateChecker.fetchVersionInfo(activity, true);
				break;

			case R.id._exit:
				activity.exitApp();
				break;

			case R.id._feedback:
				String addr = activity.getResources().getString(R.string.feedback_address);
				// An empty address resource turns feedback into a no-op.
				if (!addr.isEmpty()) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addr));
					activity.startActivity(intent);
				}
				break;

			default:
				return false;
		}

		// Disabling first removes the outgoing fragment's options menu and ends its action mode.
		// The back-stack listener re-enables the menu once the new fragment is current. The title
		// is used as both tag and back-stack name, and getCurrentFragment and the action bar title
		// rely on that.
		if (fragment != null) {
			setOptionsMenuEnabled(false);
			fragmentManager.beginTransaction()
					.replace(R.id._content, fragment, tag)
					.addToBackStack(tag)
					.commit();
		}
		return true;
	}

	void dispatchPanelClosed(int featureId, Menu menu) {
		BaseActionModeFragment contentFragment = getCurrentContentFragment();
		if (contentFragment != null)
			contentFragment.onPanelClosed(featureId, menu);
	}

	boolean dispatchPreparePanel(int featureId, View view, Menu menu) {
		BaseActionModeFragment contentFragment = getCurrentContentFragment();
		if (contentFragment != null)
			return contentFragment.onPreparePanel(featureId, view, menu);

		return true;
	}

	/**
	 * Must run before any other method that touches the drawer, activity, navigation view or
	 * appBar. Returns the drawer layout it found.
	 */
	DrawerLayout setupDrawer(MainForm activity, Toolbar toolbar) {
		drawerLayout =  activity.findViewById(R.id._drawer_layout);
		this.activity = activity;
		setupDrawerToggle(toolbar);

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Every back-stack change, in either direction, re-enables the current fragment's
				// options menu and expands the app bar.
				setOptionsMenuEnabled(true);
				appBar.setExpanded(true, true);

				Fragment fragment = getCurrentFragment();
				// Only the dictionary view hides the title. Every other fragment shows its tag as
				// the action bar title.
				boolean isDictView = fragment != null && fragment.getClass().getName().
						equalsIgnoreCase(DictViewFragment.class.getName());

				if (fragment != null) {
					ActionBar actionBar = NavigationManager.this.activity.getSupportActionBar();
					actionBar.setTitle(fragment.getTag());
					actionBar.setDisplayOptions(isDictView ? 0 :
							ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);

					// More than one entry means a nested page. The drawer icon then becomes an up
					// arrow, and clicking it pops one entry. With a single entry, such as one
					// drawer page over the root, the drawer indicator stays.
					boolean backStack = NavigationManager.this.activity.getSupportFragmentManager().getBackStackEntryCount() > 1;
					drawerToggle.setDrawerIndicatorEnabled(!backStack);
					actionBar.setDisplayHomeAsUpEnabled(backStack);

					// click DrawerToggle in backstack
					if (backStack) {
						drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								NavigationManager.this.activity.getSupportFragmentManager().popBackStack();
							}
						});
					}

					actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
					drawerToggle.syncState();
				}
			}
		});

		navigationView = drawerLayout.findViewById(R.id._navigation);
		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(
					new NavigationView.OnNavigationItemSelectedListener() {
						@Override
						public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
							return NavigationManager.this.onNavigationItemSelected(menuItem.getItemId());
						}
					});
		}

		ExpandableListView drawerList = drawerLayout.findViewById(R.id._drawer_list);
		// The expandable list is wired only when it is present and visible. Its items come from an
		// array resource, and group and child clicks share onExpandableItemClick.
		if (drawerList != null && drawerList.getVisibility() == View.VISIBLE) {
			drawerMenu = new DictGroupData(activity, R.array.drawer_menu);
			drawerList.setAdapter(new DictGroupExpandableAdapter(this.activity, drawerMenu));

			drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableList, View view, int groupPosition, long id) {
					return onExpandableItemClick(expandableList, view, groupPosition, -1, id);
				}
			});

			drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView expandableList, View view,
											int groupPosition, int childPosition, long id) {
					return onExpandableItemClick(expandableList, view, groupPosition, childPosition, id);
				}
			});
		}
		// appBar is assigned last, so the drawer and back-stack callbacks that expand it depend on
		// setupDrawer having completed.
		appBar = this.activity.findViewById(R.id._appBar);

		return drawerLayout;
	}

	/**
	 * The options-menu flag is changed only when it differs from the current state. Disabling also
	 * ends an action mode on content fragments; enabling does not restart one.
	 */
	void setOptionsMenuEnabled(boolean enabled) {
		Fragment fragment = getCurrentFragment();

		if (fragment != null) {
			if (fragment.hasOptionsMenu() != enabled) {
				fragment.setHasOptionsMenu(enabled);
			}

			if (fragment instanceof BaseActionModeFragment) {
				BaseActionModeFragment contentFragment = (BaseActionModeFragment) fragment;
				if (!enabled) contentFragment.finishActionMode();
			}
		}
	}
}
