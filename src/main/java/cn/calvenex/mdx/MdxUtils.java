/*
 * Static helpers that ask a dictionary for a lookup's final entry, decode Ogg Speex audio into WAV
 * bytes, and recognise built-in commands. The decoder walks Ogg pages, checks each page checksum,
 * joins lacing segments into packets, and sets itself up from the first packet. It skips the
 * second packet and decodes the rest into 16-bit PCM.
 */
package cn.calvenex.mdx;

import org.xiph.speex.OggCrc;
import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

public class MdxUtils {

	public static DictEntry CalcFinalEntryInDict(MdxDictBase dict, boolean bUrlDecoded, DictEntry entry) { return dict.calcFinalEntry(entry); }

    /**
     * Decodes an Ogg Speex file into RIFF WAV bytes (PCM 16-bit); null when the data can't be decoded.
     */
    public static byte[] decodeSpeex(byte[] speex_data, boolean enhanced) {
        try {
            SpeexDecoder decoder = new SpeexDecoder();
            ByteArrayOutputStream packet = new ByteArrayOutputStream(), pcm = new ByteArrayOutputStream();
            int pos = 0, packetNo = 0, frames = 1;
            // Each Ogg page has a 27-byte header ending in a segment count, followed by one lacing
            // byte per segment, and the body length is the sum of those bytes; reading stops at
            // the first position that is not a page start.
            while (pos + 27 <= speex_data.length && new String(speex_data, pos, 4, "ISO-8859-1").equals("OggS")) {
                int segments = speex_data[pos + 26] & 0xff, end = pos + 27 + segments;
                for (int i = 0; i < segments; i++) {
                    end += speex_data[pos + 27 + i] & 0xff;
                }
                byte[] page = Arrays.copyOfRange(speex_data, pos, end);
                int crc = ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                Arrays.fill(page, 22, 26, (byte) 0);
                // The Ogg checksum is computed with its own field zeroed, so that field is cleared
                // in the copied page; any mismatch rejects the whole file.
                if (OggCrc.checksum(0, page, 0, page.length) != crc) {
                    return null;
                }
                for (int i = 0, p = 27 + segments; i < segments; i++) {
                    int lace = page[27 + i] & 0xff;
                    packet.write(page, p, lace);
                    p += lace;
                    // A lacing value below 255 ends a packet; the buffer outlives the page, so a
                    // packet split across pages is joined.
                    if (lace == 255) {
                        continue;   // the packet goes on
                    }
                    byte[] data = packet.toByteArray();
                    packet.reset();
                    if (packetNo == 0) {
                        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                        if (!new String(data, 0, 8, "ISO-8859-1").equals("Speex   ")
                                || !decoder.init(header.getInt(40), header.getInt(36), header.getInt(48), enhanced)) {
                            return null;
                        }
                        frames = Math.max(1, header.getInt(64));
                    } else if (packetNo > 1) {  // packet 1 is the comment
                        decoder.processData(data, 0, data.length);
                        // The first frame is decoded when the packet is read, and each further
                        // call decodes the next frame of that packet.
                        for (int f = 1; f < frames; f++) {
                            decoder.processData(false);
                        }
                        byte[] out = new byte[decoder.getProcessedDataByteSize()];
                        pcm.write(out, 0, decoder.getProcessedData(out, 0));
                    }
                    packetNo++;
                }
                pos = end;
            }
            if (pcm.size() == 0) {
                return null;
            }
            int channels = decoder.getChannels(), rate = decoder.getSampleRate();
            ByteBuffer wav = ByteBuffer.allocate(44 + pcm.size()).order(ByteOrder.LITTLE_ENDIAN);
            // This is the standard 44-byte RIFF header for 16-bit PCM, where byte rate is rate ×
            // channels × 2; for example, 8000 Hz mono gives 16000.
            wav.put("RIFF".getBytes("ISO-8859-1")).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes("ISO-8859-1"))
                    .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                    .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                    .put("data".getBytes("ISO-8859-1")).putInt(pcm.size()).put(pcm.toByteArray());
            return wav.array();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
    
    // commands starting with '@' match by prefix, the others match exactly
    private static final String[] SPECIAL_COMMANDS = {
    	":aboutapp", ":help", "@:loglevel="
    };
    
    public static boolean isSpecialCommand(String str) {    	
    	// Lowercasing with Locale.US keeps prefix matches the same under other locales;
    	// ":LogLevel=3" becomes ":loglevel=3" and matches the '@' entry, while ":help me" matches
    	// nothing.
    	String lower = str.toLowerCase(Locale.US);

		for (String cmd : SPECIAL_COMMANDS) {
			if (cmd.charAt(0) == '@') {
				if (lower.startsWith(cmd.substring(1))) { 
					return true;
				}
			}else if (cmd.equalsIgnoreCase(str)) {
				return true;
			}
		}

		return false;

    }
}
