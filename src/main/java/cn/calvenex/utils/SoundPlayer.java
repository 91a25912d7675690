/*
 * Plays dictionary sound data. WAV and spx bytes are parsed as a WAV header and streamed to an
 * AudioTrack; other formats are written to a file under the engine storage directory and played
 * with MediaPlayer. One MediaPlayer and one AudioTrack are kept in static fields and reused or
 * replaced by each playback, and playSound is synchronized on the class. parseWavHeader walks the
 * RIFF chunks to find where the sample data begins, and returns null when it cannot.
 */
package cn.calvenex.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import cn.calvenex.AppDialogs;
import cn.calvenex.mdx.MdxEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundPlayer {
    /**
     * Only the fields that playPcm needs are kept; dataOffset is the byte index of the first
     * sample in the original array.
     */
    public static class WavHeader {
        public int channelCount;
        public int sampleRate;
        public int bitsPerSample;
        public int dataOffset;

        WavHeader(int format, int channelCount, int sampleRate, int bitsPerSample, int dataLength, int dataOffset) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.bitsPerSample = bitsPerSample;
            this.dataOffset = dataOffset;
        }
    }

    public static WavHeader parseWavHeader(byte[] data) {
        // 48 bytes covers the RIFF header and a 16-byte fmt body. Shorter input leaves the rest of
        // the buffer zero, so those fields read as 0.
        ByteBuffer buffer = ByteBuffer.allocate(48);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data, 0, Math.min(data.length, buffer.capacity()));
        ((Buffer) buffer).rewind();

        // RIFF chunk id
        buffer.getInt();
        // RIFF chunk size
        buffer.getInt();
        // WAVE format id
        buffer.getInt();
        // fmt chunk id
        buffer.getInt();
        int fmtSize = buffer.getInt();
        // The chunk walk starts after the fmt body as sized by fmtSize, so a longer fmt chunk is
        // skipped whole.
        int fmtStart = buffer.position();

        short fmtCode = buffer.getShort();
        short channelCount = buffer.getShort();
        int sampleRate = buffer.getInt();
        int bytePerSec = buffer.getInt();
        short blockSize = buffer.getShort();
        short bitsPerSample = buffer.getShort();

        // For a plain 44-byte header, fmtSize is 16 and the walk starts at 20 + 16 = 36.
        int currentPos = fmtStart + fmtSize;
        int len = 0;
        // Truncated data, or data with no data chunk, gives null.
        while (currentPos + 8 <= data.length) {
            ((Buffer) buffer).rewind();
            // The 48-byte buffer is reused as scratch space for each 8-byte chunk header.
            buffer.put(data, currentPos, 8);
            ((Buffer) buffer).rewind();

            int type = buffer.getInt();
            len = buffer.getInt();
            // Advances past the header and the body. In the 44-byte example with len 1000,
            // currentPos becomes 1044 and the data offset is 1044 - 1000 = 44.
            currentPos += len + 8;

            // "data" chunk id, little endian
            boolean isData = type == 0x61746164;
            if (isData) {
                return new WavHeader(fmtCode, channelCount, sampleRate, bitsPerSample, len, currentPos - len);
            }
        }
        return null;
    }

    static MediaPlayer mediaPlayer;
    static AudioTrack audioTrack;

    public static synchronized void playSound(final String path, byte[] buffer) {
        String extension = AppDialogs.getFileExtension(path);
        // spx data is also sent down the PCM path, so it plays only if it parses as a WAV.
        if (extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("spx")) {
            playPcm(buffer);
            return;
        } else {
            try {
                // The sound is staged as a file named by its path under the storage directory; the
                // canonical-path check below refuses any path that ends up outside that directory.
                final File tmpFile = new File(MdxEngine.getStorageDir() + path);
                if (!isInsideDir(new File(MdxEngine.getStorageDir()), tmpFile)) {
                    throw new IOException("Sound path outside storage dir: " + path);
                }
                FileInputStream fis;

                // One player is reused: stop and reset return it to idle so that a new data source
                // can be set.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } else {
                    mediaPlayer = new MediaPlayer();
                }

                tmpFile.createNewFile();
                FileUtils.writeBytesToFile(tmpFile.getAbsolutePath(), buffer);
                fis = new FileInputStream(tmpFile);
                mediaPlayer.setDataSource(fis.getFD());
                // The player keeps its own copy of the descriptor.
                fis.close();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.stop();
                        // The staged file is deleted when playback completes.
                        tmpFile.delete();
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A trailing separator is added so that a sibling such as "/data/storeX" does not pass as
     * inside "/data/store".
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public static void playPcm(byte[] buffer) {
        WavHeader header = parseWavHeader(buffer);
        if (header == null) {
            return;
        }
        // A channel count other than 1 or 2 leaves CHANNEL_INVALID in place.
        int config = AudioFormat.CHANNEL_INVALID;
        int encoding = AudioFormat.ENCODING_INVALID;

        int sampleRate = header.sampleRate;
        switch (header.channelCount) {
            case 1:
                config = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                config = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }

        switch (header.bitsPerSample) {
            case 16:
                encoding = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 8:
                encoding = AudioFormat.ENCODING_PCM_8BIT;
                break;
            default:
                return;
        }
        int bufSize = AudioTrack.getMinBufferSize(sampleRate, config, encoding);
        // Each write is at least 8 KiB, whatever the device minimum is.
        bufSize = Math.max(bufSize, 8 * 1024);
        // Only a track that is still playing is paused, flushed and released here.
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, encoding, bufSize, AudioTrack.MODE_STREAM);
        audioTrack.play();

        int pos = header.dataOffset;
        int writeSize = 0;
        // Writes in bufSize chunks, the last one shorter: 20000 bytes of samples with bufSize 8192
        // go out as 8192, 8192 and 3616.
        for (int nWrite = bufSize; (writeSize = buffer.length - pos) > 0; pos += nWrite) {
            if (writeSize < bufSize) {
                nWrite = writeSize;
            }
            // In stream mode this write blocks until the track accepts the bytes, so playPcm
            // returns only once the tail is queued.
            int n = audioTrack.write(buffer, pos, nWrite);
            // An error code or a zero-length write stops feeding the track early.
            if (n <= 0) {
                break;
            }
        }
    }

    public static void stopPcm() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
