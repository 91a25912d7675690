package cn.calvenex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.calvenex.fragments.DictViewFragment;
import cn.calvenex.mdx.MdxEngine;

/**
 * The popup lookup: action "mdict.intent.action.SEARCH" with the word in "EXTRA_QUERY" (from a
 * link, the floating button or the clipboard). A new query to the open popup replaces the last.
 */
public class PopupForm extends AppCompatActivity {
	DictViewFragment dictView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_form);
		setSupportActionBar((Toolbar) findViewById(R.id.popup_toolbar));
		dictView = new DictViewFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.popup_content, dictView).commitNow();
	}

	/**
	 * The fragment's views exist from here on.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		dictView.setupToolbar((Toolbar) findViewById(R.id.popup_toolbar));
		dictView.setAlternateMode(true);
		// The dictionary opened last on the main screen.
		dictView.onDictChanged(MdxEngine.openDict(MdxEngine.getSettings().getLastLibraryId()), false);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	void handleIntent(Intent intent) {
		if ("mdict.intent.action.SEARCH".equals(intent.getAction())) {
			String query = intent.getStringExtra("EXTRA_QUERY");
			// An empty query leaves the entry list and the search box to the user.
			if (query == null || query.trim().isEmpty()) {
				dictView.showEntryList();
			} else {
				dictView.search(query, true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!dictView.handleBackPress()) {
			super.onBackPressed();
		}
	}
}
