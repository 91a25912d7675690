package cn.calvenex;

import android.app.Application;

import cn.calvenex.mdx.MdxEngine;

/**
 * The application: sets the engine up from its Context before any screen asks for it.
 */
public class MDictApp extends Application {
	// TODO(lib): handleDisplayModeChange

	@Override
	public void onCreate() {
		super.onCreate();
		MdxEngine.setup(this);
	}

	public static void handleDisplayModeChange() {
	}
}
