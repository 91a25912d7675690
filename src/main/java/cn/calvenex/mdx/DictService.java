/*
 * Holds the open dictionary and the entry on display, and answers whether that entry can be shown,
 * stepped from or spoken. Speaking a headword tries the dictionary's own audio first and falls
 * back to text-to-speech. The TextToSpeech engine is made by initTts and set up in onInit with the
 * stored engine and language. The short methods in the middle are other names for the methods
 * below them.
 */
package cn.calvenex.mdx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import cn.calvenex.AppDialogs;
import cn.calvenex.utils.MdxAudioHelper;

public class DictService implements TextToSpeech.OnInitListener{
    /**
     * Never null: it starts as an empty MdxDictBase, and setDictBase replaces a null argument with
     * a new one.
     */
    private MdxDictBase dictBase = new MdxDictBase();
    private DictEntry currentEntry = new DictEntry();
    private TextToSpeech tts = null;

    public DictEntry getCurrentEntry() {
        return currentEntry;
    }

    public MdxDictBase getDictBase(){
        return dictBase;
    }

    /**
     * True for a valid entry in a dictionary that cannot be accessed at random.
     */
    public boolean isSequentialBrowse() {
        return isDictLoaded() && (!dictBase.canRandomAccess()) && currentEntry.isValid();
    }

    /**
     * The entry must sit before the last index; with 100 entries, entry number 99 has no next.
     * Union-dictionary entries never step.
     */
    public boolean hasNextEntry() {
        return isDictLoaded() && (currentEntry.isValid())
                && (currentEntry.getEntryNo() < (dictBase.getEntryCount() - 1))
                && !currentEntry.isUnionDictEntry();
    }

    public boolean hasPrevEntry() {
        return isDictLoaded() && (currentEntry.isValid()) && currentEntry.getEntryNo() > 0
                && !currentEntry.isUnionDictEntry();
    }

    public boolean shouldSpeakCurrent() {
        // Audio or TTS is considered only with a loaded dictionary and a valid entry with a
        // non-empty headword.
        boolean result = (dictBase != null) && (dictBase.isValid()) && (currentEntry != null)
                && (currentEntry.isValid()) && (currentEntry.getHeadword().length() > 0);
        // 已开启朗读，或当前词条本身为声音文件
        return result ? ((tts != null && MdxEngine.getSettings().isSpeakEnabled())
                || MdxAudioHelper.hasAudio(dictBase, currentEntry.getHeadword())) :
                result;
    }

    public boolean isTtsReady() {
        return tts != null;
    }

    public boolean hasDict() { return isDictLoaded(); }
    public MdxDictBase getDict() { return getDictBase(); }
    public void setDict(MdxDictBase dict) { setDictBase(dict); }
    public boolean isDictReady() { return isDictLoaded(); }
    public boolean isDictReady(boolean allowSysCmd) { return isEntryDisplayable(allowSysCmd); }
    public boolean canSpeak() { return shouldSpeakCurrent(); }
    public void speak(DictEntry entry) { speakEntry(entry); }
    public void shutdownTts() { releaseTts(); }
    /**
     * True only for a union-dictionary entry in a loaded dictionary.
     */
    public boolean hasSiblings() { return isDictLoaded() && currentEntry.isUnionDictEntry(); }
    /**
     * The request id is passed on as the dictionary id.
     */
    public void handleScriptRequest(int reqId, String reqText) { playAudio(reqId, reqText); }

    public boolean isDictLoaded() {
        return dictBase != null && dictBase.isValid();
    }

    public boolean isEntryDisplayable(boolean allowSysCmd) {
        // A system-command entry counts only when allowSysCmd is true.
        return isDictLoaded() && (currentEntry.isValid() || (allowSysCmd && currentEntry.isSysCmd()));
    }

    public void playAudio(int dictId, String audioKey) {
        MdxAudioHelper.playAudio(dictBase, dictId, audioKey);
    }

    public void speakEntry(DictEntry entry) {
        if (entry != null && entry.isValid() && entry.getHeadword().length() != 0) {
            // Dictionary audio for the headword, tried with extensions, comes first; TTS runs only
            // when none played, an engine exists and speaking is enabled.
            if(!MdxAudioHelper.playAudioWithExtensions(dictBase, entry.getDictId(), entry.getHeadword())) {
                if (tts != null && MdxEngine.getSettings().isSpeakEnabled()) {
                    String s = entry.getHeadword().trim();
                    StringBuilder sb = new StringBuilder(entry.getHeadword().length());
                    for (int i = 0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        // Keeps spaces and characters from '0' upward and drops the rest. For
                        // example, "re-do" is spoken as "redo". If nothing remains, the trimmed
                        // headword is spoken unchanged.
                        if (c == ' ' || c >= '0') {
                            sb.append(c);
                        }
                    }

                    if (sb.length() > 0) {
                        // QUEUE_FLUSH drops anything still queued, so a new word cuts off the
                        // previous one.
                        tts.speak(sb.toString(), TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
        }
    }

    public void setCurrentEntry(DictEntry entry) {
        // A new DictEntry is built from the argument, and init is called on it.
        currentEntry = new DictEntry(entry);
        currentEntry.init();
    }

    public void setDictBase(MdxDictBase dictBase) {
        if (dictBase != null) {
            this.dictBase = dictBase;
        } else {
            this.dictBase = new MdxDictBase();
        }
        // The current entry is reset whenever the dictionary is replaced, including with null.
        currentEntry = new DictEntry();
    }

    /**
     * A result other than a voice data pass only releases the current engine.
     */
    public void initTts(Context context, int resultCode) {
        releaseTts();
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            // onInit finishes the setup after the engine connects, so until then tts is set but
            // not yet configured.
            this.tts = new TextToSpeech(context.getApplicationContext(), this);
        }
    }

    public void releaseTts() {
        if (tts != null) {
            // stop ends any current speech before shutdown releases the engine.
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        // On ERROR the engine is dropped, so isTtsReady turns false.
        if(status == TextToSpeech.ERROR){
            if(tts != null){
                tts.shutdown();
                tts=null;
            }
        }else{
            // An empty stored engine keeps the default engine. Language values are Locale strings
            // such as "en_US", as the settings page stores them, and AppDialogs.parseLocale turns
            // them back into a Locale.
            if (MdxEngine.getSettings().getTtsEngine().length() != 0) {
                tts.setEngineByPackageName(MdxEngine.getSettings().getTtsEngine());
            }
            String language = MdxEngine.getSettings().getTtsLanguage();
            if (language.length() != 0) {
                tts.setLanguage(AppDialogs.parseLocale(language));
            }   // else tts语言保持默认语言
        }
    }
}
