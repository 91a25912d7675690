/*
 * Shows the app's settings from R.xml.pref_settings2, stored in the preferences file named by
 * MdxEngineSetting. On creation it takes a snapshot of six settings and registers both the
 * engine's settings object and itself as shared-preference listeners. In onStop it compares the
 * snapshot with the current values, hands the changed keys to the OptionsListener and unregisters
 * both listeners. Each sub-screen opens as a new OptionsFragment pushed on the activity's back
 * stack, with that screen's key as its root. The TTS engine list is filled from the installed
 * engines, and choosing one starts a TextToSpeech instance whose onInit fills the language list.
 */
package cn.calvenex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import cn.calvenex.R;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.utils.UriPathResolver;
import cn.calvenex.utils.ViewUtils;
import cn.calvenex.widgets.DirectoryPickerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OptionsFragment extends com.takisoft.preferencex.PreferenceFragmentCompat implements ActionModeHost, SharedPreferences.OnSharedPreferenceChangeListener,
        TextToSpeech.OnInitListener {
    /**
     * Built only to read the languages of the chosen engine; each rebuild and onDestroy shut the
     * previous instance down.
     */
    private TextToSpeech tts = null;
    /**
     * Receives the changed keys from onStop; when it is null, the changes are not reported.
     */
    private OptionsListener changeListener;
    /**
     * These are read in onCreatePreferencesFix and compared in onStop, which reports a key
     * whenever its current value differs.
     */
    private String savedLanguage = "";
    private boolean savedSpeakEnabled = false;
    private String savedTtsEngine = "";
    private String savedDictPath = "";
    private boolean savedGestureTap = false;  // 是否启用单击手势
    private boolean savedSmartChnLookup = true;   // 是否启用中文简繁写关联查询
    /**
     * The dictionary-folder preference, or null when this page's root screen lacks it; then
     * updateTitle and the picker callback change nothing.
     */
    Preference dictPreference = null;
    /**
     * Static, so every page shares the title text captured once before any path is appended.
     * updateTitle always builds on it, which keeps a second call from appending a second path.
     */
    static String baseTitle = null;

    // 使用自定义的 PreferenceAdapter
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceAdapter(preferenceScreen);
    }

    // PreferenceAdapter是本Fragment内部类
    class PreferenceAdapter extends PreferenceGroupAdapter {
        public PreferenceAdapter(PreferenceGroup preferenceGroup) {
            super(preferenceGroup);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            ImageView v = (ImageView) holder.findViewById(android.R.id.icon);
            if (v != null && v.getDrawable() != null) {   // 使 icon 适应主题颜色
                // newDrawable().mutate() gives a separate copy to tint; tinting the view's
                // drawable directly could change state it shares with other drawables loaded from
                // the same resource.
                Drawable d = v.getDrawable().getConstantState().newDrawable().mutate();
                DrawableCompat.setTint(d, getResources().getColor(R.color.colorIconThemed));
                v.setImageDrawable(d);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {   // 使背景色适应主题
            v.setBackgroundColor(ViewUtils.resolveThemeAttribute(getContext(), android.R.attr.colorBackground).data);
        }
        return v;
    }

    /**
     * Opens the menu editor for the given menu resource and tells it which preference key holds
     * that configuration; the dialog is tagged with the toolbar header string.
     */
    private void showDialog(int menuResId, String prefKey) {
        MenuConfigDialogFragment dialogFragment = new MenuConfigDialogFragment();
        dialogFragment.setMenuConfig(menuResId, prefKey);
        dialogFragment.show(getFragmentManager(), getResources().getString(R.string.pref_header_toolbar));
    }

    /**
     * Gets the keys whose values changed while the page was shown, as collected in onStop; the
     * list may be empty.
     */
    public interface OptionsListener {
        void onPreferencesChanged(List<String> prefKeyList);
    }

    // 打开子设置页面
    @Override
    public void onNavigateToScreen(@NonNull PreferenceScreen preferenceScreen) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment optionsFragment = new OptionsFragment();
        // The screen's key goes in as ARG_PREFERENCE_ROOT, which the base class passes back as
        // rootKey to onCreatePreferencesFix, so the new page inflates only that screen.
        Bundle args = new Bundle();
        args.putString(ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        optionsFragment.setArguments(args);
        String newTitle = preferenceScreen.getTitle().toString();
        // The page is added over the current one rather than replacing it, and its title is both
        // the tag and the back-stack name; handleBackPress pops it.
        ft.add(R.id._content, optionsFragment, newTitle);
        ft.addToBackStack(newTitle);
        ft.commit();
    }

    protected void showDictPicker(String dictRootDir) {
        DirectoryPickerDialog pickerDialog = new DirectoryPickerDialog(new DirectoryPickerDialog.DirectoryListener() {
            @Override
            public void onDirectoryChosen(String item) {
                // A folder picked while this page has no folder preference is dropped without
                // being stored.
                if (dictPreference != null) {
                    // The comparison is exact and case-sensitive. Because the default folder is
                    // stored as an empty path, onPreferenceTreeClick opens the picker at the
                    // default folder next time, and the title shows only the base title and two
                    // spaces.
                    if (item.compareTo(MdxEngine.getDefaultDictRootDir()) == 0) {
                        item = "";  //用户选择默认路径时，路径设置为空
                    }
                    MdxEngine.getSettings().setDictRootDir(item);
                    updateTitle();
                }
            }
        });
        pickerDialog.showDirectoryDialog(getContext(), dictRootDir);
    }

    // 选择词典目录后的返回结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 3 is handled; the returned Uri is resolved to
        // a file path, stored as the dictionary folder and shown in the title.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            Uri uri = data.getData();
            String path = UriPathResolver.getFilePath(getContext(), uri);
            MdxEngine.getSettings().setDictRootDir(path);
            updateTitle();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            if (key.compareToIgnoreCase(getString(R.string.pref_key_choose_dict_dir)) == 0) {
                String dictRootDir = MdxEngine.getSettings().getDictRootDir();
                // A null or empty stored folder stands for the default folder, so the picker
                // starts there.
                if (dictRootDir != null && dictRootDir.length() != 0) {
                    showDictPicker(dictRootDir);
                } else {
                    showDictPicker(MdxEngine.getDefaultDictRootDir());
                }
                return true;
            }
            // Both branches match the same top-bar and bottom-bar keys, so only the preference an
            // item depends on tells portrait from landscape. For example, the top-bar item
            // depending on the landscape switch edits PREF_KEY_TOP_BAR_LANDSCAPE with
            // doc_header_menu.
            if (preference.getDependency() != null
                    && preference.getDependency().compareToIgnoreCase(getString(R.string.pref_key_custom_bars_portrait)) == 0) {
                if (key.compareToIgnoreCase(getString(R.string.pref_key_config_top_bar)) == 0) {
                    showDialog(R.menu.doc_header_menu, MdxEngineSetting.PREF_KEY_TOP_BAR_PORTRAIT);
                } else if (key.compareToIgnoreCase(getString(R.string.pref_key_config_bottom_bar)) == 0) {
                    showDialog(R.menu.doc_bottom_bar_menu, MdxEngineSetting.PREF_KEY_BOTTOM_BAR_PORTRAIT);
                }
            } else if (preference.getDependency() != null
                    && preference.getDependency().compareToIgnoreCase(getString(R.string.pref_key_custom_bars_landscape)) == 0) {
                if (key.compareToIgnoreCase(getString(R.string.pref_key_config_top_bar)) == 0) {
                    showDialog(R.menu.doc_header_menu, MdxEngineSetting.PREF_KEY_TOP_BAR_LANDSCAPE);
                } else if (key.compareToIgnoreCase(getString(R.string.pref_key_config_bottom_bar)) == 0) {
                    showDialog(R.menu.doc_bottom_bar_menu, MdxEngineSetting.PREF_KEY_BOTTOM_BAR_LANDSCAPE);
                }
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button does anything, popping this page; true is returned for every item,
        // so all items are reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackPress();
                break;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers again what onStop unregistered, so a page brought back keeps following changes.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(MdxEngine.getSettings());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Compares the snapshot taken in onCreatePreferencesFix() with the current settings and sends the listener the keys
     * that changed. The list may be empty.
     */
    @Override
    public void onStop() {
        // 通知设置变化
        ArrayList<String> changedKeys = new ArrayList<>();
        if (savedSpeakEnabled != MdxEngine.getSettings().isSpeakEnabled()) {
            changedKeys.add(MdxEngineSetting.PREF_KEY_USE_TTS);
        }
        // Strings are compared ignoring case, so a change of case only, say from "en_us" to
        // "en_US", is not reported.
        if (savedTtsEngine.compareToIgnoreCase(MdxEngine.getSettings().getTtsEngine()) != 0) {
            changedKeys.add(MdxEngineSetting.PREF_KEY_TTS_ENGINE);
        }
        if (savedLanguage.compareToIgnoreCase(MdxEngine.getSettings().getTtsLanguage()) != 0) {
            changedKeys.add(MdxEngineSetting.PREF_KEY_TTS_LANGUAGE);
        }
        if (savedDictPath.compareToIgnoreCase(MdxEngine.getSettings().getDictRootDir()) != 0) {
            changedKeys.add(MdxEngineSetting.PREF_KEY_DICT_ROOT_DIR);
        }
        if (savedGestureTap != MdxEngine.getSettings().isGestureTapEnabled()) {
            changedKeys.add(MdxEngineSetting.PREF_KEY_GESTURE_TAP);
        }
        if (savedSmartChnLookup != MdxEngine.getSettings().isSmartChnLookup()) {
            changedKeys.add(MdxEngineSetting.PREF_KEY_SMART_CHN_LOOKUP);
        }

        if (changeListener != null) {
            changeListener.onPreferencesChanged(changedKeys);
        }

        // Unregisters both listeners that onCreatePreferencesFix() and onStart() registered.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(MdxEngine.getSettings());
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the engine connection held for the language list.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // Pops the top page of the activity's back stack at once; it returns false when the stack
        // is empty and nothing was popped.
        return getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public boolean supportsActionMode() {
        return false;
    }

    public boolean isSettingsPage() {
        return true;
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        getPreferenceManager().setSharedPreferencesName(MdxEngineSetting.PREF_FILE_NAME);
        // A null rootKey inflates the whole hierarchy; a key from onNavigateToScreen inflates just
        // that sub-screen.
        setPreferencesFromResource(R.xml.pref_settings2, rootKey);

        // The snapshot is taken before the listeners are registered, so it holds the values as
        // they were when the page opened.
        savedTtsEngine = MdxEngine.getSettings().getTtsEngine();
        savedSpeakEnabled = MdxEngine.getSettings().isSpeakEnabled();
        savedLanguage = MdxEngine.getSettings().getTtsLanguage();
        savedDictPath = MdxEngine.getSettings().getDictRootDir();
        savedGestureTap = MdxEngine.getSettings().isGestureTapEnabled();
        savedSmartChnLookup = MdxEngine.getSettings().isSmartChnLookup();

        // Registering the settings object lets it follow each value as it is written; registering
        // this page lets a new TTS engine refresh the language list.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(MdxEngine.getSettings());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        loadTtsEngines();

        final PreferenceScreen dictScrn = findPreference(getResources().getString(R.string.pref_header_options));
        dictPreference = findPreference(MdxEngineSetting.PREF_KEY_DICT_ROOT_DIR);
        // From Android 10 (API 29) the folder entry is disabled, but only when the options screen
        // and the folder entry are both on this page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dictScrn != null && dictPreference != null) {
            dictPreference.setEnabled(false);
        }

        updateTitle();
    }

    /**
     * Shows the base title, two spaces, then the stored folder. For example, "Dictionary folder"
     * and "/sdcard/dict" give "Dictionary folder  /sdcard/dict".
     */
    void updateTitle() {
        if (dictPreference != null) {
            if (baseTitle == null) {
                baseTitle = dictPreference.getTitle().toString();
            }
            dictPreference.setTitle(baseTitle + "  " + MdxEngine.getSettings().getDictRootDir());
        }
    }

    /**
     * Without a chosen engine the language list is disabled; otherwise a TextToSpeech is started,
     * and its onInit fills and enables the list through initTtsLangs.
     */
    private void refreshTtsPreference() {
        // The list under PREF_KEY_TTS_LANGUAGE holds TTS languages.
        ListPreference ttsLang = findPreference(MdxEngineSetting.PREF_KEY_TTS_LANGUAGE);
        if (ttsLang != null) {
            if (MdxEngine.getSettings().getTtsEngine().isEmpty()) {
                ttsLang.setEnabled(false);
            } else {
                initTts(getContext(), 1);
            }
        }
    }

    /**
     * Lists each activity that answers ACTION_CHECK_TTS_DATA. Entries are the visible labels and
     * values are the package names at the same index, so the stored engine is a package name,
     * which onInit passes to setEngineByPackageName. With no engines both arrays are empty, and
     * any exception is printed and not rethrown.
     */
    private void loadTtsEngines() {
        try {
            ListPreference ttsEngines = findPreference(MdxEngineSetting.PREF_KEY_TTS_ENGINE);
            if (ttsEngines != null) {
                Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                PackageManager pkManager = getActivity().getPackageManager();
                List<ResolveInfo> activities = pkManager.queryIntentActivities(checkIntent, 0);
                String[] engines = new String[activities.size()];
                String[] ttsNames = new String[activities.size()];
                for (int i = 0; i < activities.size(); i++) {
                    String label = activities.get(i).loadLabel(pkManager).toString();
                    engines[i] = activities.get(i).activityInfo.packageName;
                    ttsNames[i] = label;
                }
                ttsEngines.setEntries(ttsNames);
                ttsEngines.setEntryValues(engines);

                refreshTtsPreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change of the engine key rebuilds the language list; every other key is ignored
        // here.
        if (key.equals(MdxEngineSetting.PREF_KEY_TTS_ENGINE)) {
            refreshTtsPreference();
        }
    }

    public void setChangeListener(OptionsListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Any existing engine is shut down first, so at most one lives. Action 1 starts a new one and
     * any other action only releases; the new engine is bound to the application context, not the
     * activity.
     */
    public void initTts(@NonNull Context context, int action) {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (action == 1) {
            this.tts = new TextToSpeech(context.getApplicationContext(), this);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.ERROR) {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        } else {
            tts.setEngineByPackageName(MdxEngine.getSettings().getTtsEngine());
            initTtsLangs();
        }
    }

    private void initTtsLangs() {
        ListPreference ttsLang = findPreference(MdxEngineSetting.PREF_KEY_TTS_LANGUAGE);
        if (ttsLang != null) {
            boolean noEngine = MdxEngine.getSettings().getTtsEngine().isEmpty();
            // The list is enabled only when there is both a stored engine and a live TextToSpeech.
            ttsLang.setEnabled(!noEngine && tts != null); // disable for nonexist engine
            if (tts != null) {
                Set<Locale> locales = null;
                int i = 0;
                // From Android 11 (API 30) the engine reports its own languages. Before that,
                // every ISO 639 language code is probed, and only codes that answer exactly
                // LANG_AVAILABLE are kept, each as a language-only Locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    locales = tts.getAvailableLanguages();
                } else {
                    locales = new ArraySet<>();
                    String[] fullLocales = Locale.getISOLanguages();
                    for (String strLocal : fullLocales) {
                        Locale localeIt = new Locale(strLocal);
                        if (tts.isLanguageAvailable(localeIt) == TextToSpeech.LANG_AVAILABLE) {
                            locales.add(localeIt);
                        }
                    }
                }

                // A value and its name share index i in the set's iteration order. The value is
                // Locale.toString(), such as "en_US", and the name is getDisplayName(), such as
                // "English (United States)"; DictService reads the stored value back with
                // AppDialogs.parseLocale.
                String[] ttsLangValues = null, ttsLangStr = null;
                if (locales.size() > 0) {
                    ttsLangValues = new String[locales.size()];
                    ttsLangStr = new String[locales.size()];
                    for (Locale loc : locales) {
                        ttsLangValues[i] = loc.toString();
                        ttsLangStr[i] = loc.getDisplayName();
                        i++;
                    }
                }
                if (ttsLangValues != null && ttsLangStr != null) {
                    ttsLang.setEntryValues(ttsLangValues);
                    ttsLang.setEntries(ttsLangStr);
                } else {
                    PreferenceScreen group = findPreference(getResources().getString(R.string.pref_header_speech));
                    if (group != null) {  // 如果无朗读语言可供选择
                        group.removePreference(ttsLang);
                    }
                }
            }
        }
    }
}
