package cn.calvenex;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import cn.calvenex.mdx.MdxEngine;

/**
 * The application: sets the engine up from its Context before any screen asks for it.
 */
public class MDictApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		MdxEngine.setup(this);
		handleDisplayModeChange();
	}

	/**
	 * Display mode 1 is day, 2 is night, any other follows the system.
	 */
	public static void handleDisplayModeChange() {
		int mode = MdxEngine.getSettings().getDisplayMode();
		AppCompatDelegate.setDefaultNightMode(mode == 2 ? AppCompatDelegate.MODE_NIGHT_YES
				: mode == 1 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}
}
