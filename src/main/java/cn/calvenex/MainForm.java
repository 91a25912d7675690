package cn.calvenex;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.calvenex.fragments.DictViewFragment;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.MdxDictBase;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.services.ServiceStarter;
import cn.calvenex.widgets.FullscreenHelper;

import java.util.List;

/**
 * The main screen: the drawer, the app bar and the dictionary view as the first fragment of the
 * content frame. The drawer, the lists and the settings reach it through NavigationManager.
 */
public class MainForm extends AppCompatActivity {
	private DictViewFragment dictView = null;
	private Toolbar toolbar = null;
	private FullscreenHelper fullscreenHelper = null;
	private MdxDictBase currentDict = null;
	private final ProximityScreenListener proximityListener = new ProximityScreenListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		NavigationManager.getInstance().setupDrawer(this, toolbar);

		// A restored activity finds its fragment again under the same tag.
		String tag = getString(R.string.title_home);
		dictView = (DictViewFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (dictView == null) {
			dictView = new DictViewFragment();
			getSupportFragmentManager().beginTransaction().add(R.id._content, dictView, tag).commitNow();
		}
		fullscreenHelper = new FullscreenHelper(this);
	}

	/**
	 * The fragment's views exist from here on, so the toolbar is joined, text to speech checked and
	 * the library opened.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		dictView.setupToolbar(toolbar);
		if (MdxEngine.getSettings().isSpeakEnabled())
			dictView.checkTtsData();
		PermissionHelper.requestStoragePermission(this);
		ServiceStarter.updateClipboardMonitor(this);
		if (MdxEngine.getSettings().isShowToolbar())
			PermissionHelper.requestOverlayPermission(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Face down turns the screen off while this screen shows (ProximityScreenListener).
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(proximityListener);
		super.onPause();
	}

	/**
	 * Brings the library in line with the dictionary folder, then opens the dictionary used last,
	 * or the first of the library, under the welcome page.
	 */
	void onStoragePermissionGranted() {
		MdxEngine.initLibrary();
		if (!openDict(MdxEngine.getSettings().getLastLibraryId())) {
			DictPref root = MdxEngine.getLibMgr().getDictPref(1);
			if (root != null && root.getChildCount() > 0)
				openDict(root.getChildPref(0).getDictId());
		}
		dictView.onDictChanged(currentDict, false);
		dictView.showAboutPage();
	}

	void onOverlayPermissionGranted() {
		ServiceStarter.updateFloatingLookup(this);
	}

	/**
	 * Opens a dictionary of the library and records it as the last one; false when it cannot be
	 * opened.
	 */
	private boolean openDict(int dictId) {
		MdxDictBase dict = MdxEngine.openDict(dictId);
		if (!dict.isValid())
			return false;
		currentDict = dict;
		MdxEngine.getSettings().setLastLibrary(dictId);
		return true;
	}

	/**
	 * Action 0 opens the dictionary (or group) chosen in the library.
	 */
	public void handleDictAction(int dictId, int action) {
		if (action == 0 && openDict(dictId))
			dictView.onDictChanged(currentDict, true);
	}

	/**
	 * An entry picked in the history or the bookmarks; its dictionary is opened first when another
	 * one is showing.
	 */
	public void showEntry(DictEntry entry, boolean commit) {
		if (currentDict == null || currentDict.getDictInfo().getDictId() != entry.getDictId()) {
			if (openDict(entry.getDictId()))
				dictView.onDictChanged(currentDict, false);
		}
		dictView.loadEntry(entry, commit);
	}

	/**
	 * Called with the keys the settings changed: a new dictionary folder is scanned, a new speech
	 * choice checks the engine again, and the bars and the layout are read again.
	 */
	public void onSettingsChanged(List<String> changedKeys) {
		if (changedKeys.contains(MdxEngineSetting.PREF_KEY_DICT_ROOT_DIR))
			MdxEngine.initLibrary();
		if (changedKeys.contains(MdxEngineSetting.PREF_KEY_USE_TTS) || changedKeys.contains(MdxEngineSetting.PREF_KEY_TTS_ENGINE)
				|| changedKeys.contains(MdxEngineSetting.PREF_KEY_TTS_LANGUAGE))
			dictView.checkTtsData();
		invalidateOptionsMenu();
		dictView.updateLayout(null);
	}

	public DictViewFragment getDictView() {
		return dictView;
	}

	public void exitOnBackPressed() {
		exitApp();
	}

	public void exitApp() {
		finish();
	}

	@Override
	public void onBackPressed() {
		if (!NavigationManager.getInstance().onBackPressed())
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_hide_statusbar_toggle) {
			fullscreenHelper.toggleFullscreen();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
		return super.onCreatePanelMenu(featureId, menu) && NavigationManager.getInstance().dispatchCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, @NonNull Menu menu) {
		return super.onPreparePanel(featureId, view, menu) && NavigationManager.getInstance().dispatchPreparePanel(featureId, view, menu);
	}

	@Override
	public void onPanelClosed(int featureId, @NonNull Menu menu) {
		super.onPanelClosed(featureId, menu);
		NavigationManager.getInstance().dispatchPanelClosed(featureId, menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PermissionHelper.onOverlayPermissionResult(this, requestCode);
	}
}
