/*
 * Finds and plays pronunciation audio stored as data entries, looking in the given dictionary
 * first and then through MdxEngine. Keys are built from a headword plus an extension, and both the
 * existence check and playback try .spx, .wav and .mp3 in that order. Loaded bytes that begin with
 * Ogg are passed through MdxUtils.decodeSpeex before SoundPlayer gets them.
 */
package cn.calvenex.utils;

import cn.calvenex.AppDialogs;
import cn.calvenex.mdx.MdxDictBase;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxUtils;

public class MdxAudioHelper {
    static boolean hasAudioEntry(MdxDictBase dict, String key, String ext) {
        String audioKey = buildAudioKey(key, ext);
        boolean hasAudio = dict != null && dict.isValid() &&
            dict.hasDataEntry(audioKey, true);
        return hasAudio || MdxEngine.hasDataEntry(audioKey, true);
    }

    /**
     * Example: key " a.b " with ".wav" gives \ab.wav after trimming and removing dots. An empty
     * key gives a lone backslash, while an all-space key gives a backslash followed by the
     * extension, because the length check runs before the trim.
     */
    public static String buildAudioKey(String key, String ext) {
        StringBuilder sb = new StringBuilder("\\");
        if (key.length() == 0) return sb.toString();
        return sb.append(key.trim().replace(".", "")).append(ext).toString();
    }

    private static byte[] loadAudioBytes(MdxDictBase dict, int dictId,
                                         String audioKey) {
        byte[] audio = null;
        if (dict != null && dict.isValid())
            audio = dict.getDataEntry(dictId, audioKey, true);
        if (audio == null)
            audio = MdxEngine.getDataEntry(audioKey, true);

        // At least four bytes are required, which also keeps the three-byte Ogg check within the
        // array.
        if (audio == null || audio.length <= 0 || audio.length <= 3) {
            return null;
        }
        if (audio[0] == 'O' && audio[1] == 'g' && audio[2] == 'g') {
            audio = MdxUtils.decodeSpeex(audio, true);
        }
        return audio;
    }

    public static boolean hasAudio(MdxDictBase dict, String key) {
        if (key.length() == 0) return false;
        return hasAudioEntry(dict, key, ".spx")
            || hasAudioEntry(dict, key, ".wav")
            || hasAudioEntry(dict, key, ".mp3");
    }

    public static boolean playAudio(MdxDictBase dict, int dictId,
                                    String audioKey) {
        final byte[] audioBytes = loadAudioBytes(dict, dictId, audioKey);
        if (audioBytes == null || audioBytes.length <= 0)
            return false;

        final String audioKeyName = AppDialogs.getFileName(audioKey);
        try {
            // In background mode the method returns true as soon as the thread starts, so playback
            // errors on that thread do not change the result.
            if (MdxEngine.getSettings().isPlayAudioInBackground()) {
                new Thread("PlayWaveThread") {
                    @Override
                    public void run() {
                        SoundPlayer.playSound(
                            audioKeyName, audioBytes);
                    }
                }.start();
            } else {
                SoundPlayer.playSound(audioKeyName, audioBytes);
            }
            return true; 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    public static boolean playAudioWithExtensions(MdxDictBase dict, int dictId,
                                                  String entryName) {
        if (entryName.length() <= 0) return false;
        // Each later extension is tried only if the previous one failed to load or play.
        String fullKey = buildAudioKey(entryName, ".spx");
        boolean played = playAudio(dict, dictId, fullKey);
        if (!played) {
            fullKey = buildAudioKey(entryName, ".wav");
            played =  playAudio(dict, dictId, fullKey);
        }
        if (!played) {
            fullKey = buildAudioKey(entryName, ".mp3");
            played =  playAudio(dict, dictId, fullKey);
        }
        return played;
    }
}
