/*
 * Builds a dictionary file in memory and writes it in one pass. Entries are sorted with the
 * reader's own MdxFile.sortKey, split into key and record blocks, and each block is compressed and
 * prefixed with its type and an Adler-32 checksum. The file holds the UTF-16LE XML header with its
 * checksum, then the key section (counts, block info, key blocks), then the record section
 * (counts, sizes, record blocks). The builder methods only collect attributes and entries; nothing
 * is written until writeMdx or writeMdd, and one writer can write several files.
 */
package cn.calvenex.mdx;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes small real .mdx/.mdd files for tests, e.g.
 * {@code new MdxWriter().title("T").add("apple", "<b>apple</b>").writeMdx(file)}.
 * Key blocks hold 4 keys and record blocks 3 records, so a few entries already span several blocks.
 */
public class MdxWriter {
    /**
     * Extra header attributes; write puts them after its defaults, so a name that is already there
     * gets its value replaced but keeps its position.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();
    /**
     * Each element is {String key, byte[] record}, kept in add order; write sorts a copy.
     */
    private final List<Object[]> entries = new ArrayList<>();
    /**
     * Selects the 2.0 layout: 8-byte numbers, 16-bit key lengths with terminators, and compressed
     * key info. Otherwise the 1.2 layout is used.
     */
    private boolean v2 = true;
    private int compression = 2, encrypted;

    public MdxWriter attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    public MdxWriter title(String title) { return attr("Title", title); }
    public MdxWriter description(String description) { return attr("Description", description); }
    public MdxWriter styleSheet(String styleSheet) { return attr("StyleSheet", styleSheet); }
    /** "2.0" (default) or "1.2" */
    public MdxWriter version(String version) { v2 = !version.equals("1.2"); return this; }
    /** 0 none, 1 LZO, 2 zlib (default) */
    public MdxWriter compression(int type) { compression = type; return this; }
    /** 0, 1 (only marked: the reader must refuse it), 2 (key block info encrypted, version 2.0) */
    public MdxWriter encrypted(int flags) { encrypted = flags; return this; }

    /** A text record (stored UTF-8, NUL-terminated); a key may be added several times. */
    public MdxWriter add(String key, String text) {
        // The NUL is part of the record bytes, so it counts in every offset and size.
        return add(key, (text + "\0").getBytes(StandardCharsets.UTF_8));
    }

    public MdxWriter add(String key, byte[] data) {
        entries.add(new Object[]{key, data});
        return this;
    }

    public File writeMdx(File file) throws IOException { return write(file, false); }
    public File writeMdd(File file) throws IOException { return write(file, true); }

    private File write(File file, boolean mdd) throws IOException {
        // StripKey defaults to on and case sensitivity to off; mdd keys are always sorted ignoring
        // case.
        boolean strip = !"No".equalsIgnoreCase(attrs.get("StripKey"));
        boolean caseSensitive = "Yes".equalsIgnoreCase(attrs.get("KeyCaseSensitive"));
        List<Object[]> list = new ArrayList<>(entries);
        // List.sort is stable, so equal sort keys keep add order; this is why Apple stays before
        // apple and the first apple record comes first.
        list.sort(Comparator.comparing(e -> MdxFile.sortKey((String) e[0], mdd, strip, !mdd && caseSensitive)));
        Charset cs = mdd ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
        // The terminator width: one NUL byte for UTF-8, two for UTF-16LE. The same unit turns byte
        // lengths into character counts.
        int unit = mdd ? 2 : 1;

        ByteArrayOutputStream keyInfo = new ByteArrayOutputStream(), keyBlocks = new ByteArrayOutputStream();
        ByteArrayOutputStream recInfo = new ByteArrayOutputStream(), recBlocks = new ByteArrayOutputStream();
        // Running position in the concatenation of all records in sorted order; each key stores
        // its own record's offset. Records "a\0" and "bc\0" get 0 and 2.
        long offset = 0;
        int n = list.size(), nKeyBlocks = 0, nRecBlocks = 0;
        for (int i = 0; i < n; i += 4, nKeyBlocks++) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int j = i; j < Math.min(n, i + 4); j++) {
                num(new DataOutputStream(raw), offset);
                raw.write(((String) list.get(j)[0]).getBytes(cs));
                raw.write(new byte[unit]);
                offset += ((byte[]) list.get(j)[1]).length;
            }
            byte[] block = block(raw.toByteArray(), compression);
            DataOutputStream o = new DataOutputStream(keyInfo);
            num(o, Math.min(n, i + 4) - i);
            // Only the block's first and last keys go into the info, each with a length prefix:
            // 16-bit in 2.0 and 8-bit in 1.2, counting characters (bytes / unit). Only 2.0 appends
            // a terminator.
            for (String k : new String[]{(String) list.get(i)[0], (String) list.get(Math.min(n, i + 4) - 1)[0]}) {
                byte[] kb = k.getBytes(cs);
                if (v2) {
                    o.writeShort(kb.length / unit);
                } else {
                    o.writeByte(kb.length / unit);
                }
                o.write(kb);
                o.write(new byte[v2 ? unit : 0]);
            }
            // Stored size, including the 8-byte prefix, followed by uncompressed size.
            num(o, block.length);
            num(o, raw.size());
            keyBlocks.write(block);
        }
        for (int i = 0; i < n; i += 3, nRecBlocks++) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int j = i; j < Math.min(n, i + 3); j++) {
                raw.write((byte[]) list.get(j)[1]);
            }
            byte[] block = block(raw.toByteArray(), compression);
            // One pair per record block: stored size, then raw size.
            num(new DataOutputStream(recInfo), block.length);
            num(new DataOutputStream(recInfo), raw.size());
            recBlocks.write(block);
        }
        byte[] info = keyInfo.toByteArray();
        // In 2.0 the key info itself becomes a zlib block whatever the compression setting.
        // Encryption runs after compression, so the prefix checksum still covers the plain info.
        if (v2) {
            info = block(info, 2);
            if ((encrypted & 2) != 0) {
                encrypt(info);
            }
        }

        StringBuilder xml = new StringBuilder(mdd ? "<Library_Data" : "<Dictionary");
        Map<String, String> all = new LinkedHashMap<>();
        all.put("GeneratedByEngineVersion", v2 ? "2.0" : "1.2");
        all.put("RequiredEngineVersion", v2 ? "2.0" : "1.2");
        all.put("Encrypted", String.valueOf(encrypted));
        all.put("Encoding", mdd ? "" : "UTF-8");
        all.put("Format", mdd ? "" : "Html");
        // A replaced default such as GeneratedByEngineVersion changes only the header text, not
        // the layout v2 selects.
        all.putAll(attrs);
        for (Map.Entry<String, String> a : all.entrySet()) {
            // & is escaped first so the entities produced by the later replacements are not
            // escaped again.
            xml.append(' ').append(a.getKey()).append("=\"").append(a.getValue().replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"');
        }
        byte[] header = (xml + "/>\r\n\0").getBytes(StandardCharsets.UTF_16LE);

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Header length is big-endian, while its checksum is written little-endian through
            // reverseBytes.
            out.writeInt(header.length);
            out.write(header);
            out.writeInt(Integer.reverseBytes(MdxFile.adler32(header, 0, header.length)));
            ByteArrayOutputStream kh = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(kh);
            num(o, nKeyBlocks);
            num(o, n);
            // Only 2.0 adds the uncompressed key info size, plus a big-endian Adler-32 over these
            // header numbers.
            if (v2) {
                num(o, keyInfo.size());
            }
            num(o, info.length);
            num(o, keyBlocks.size());
            out.write(kh.toByteArray());
            if (v2) {
                out.writeInt(MdxFile.adler32(kh.toByteArray(), 0, kh.size()));
            }
            out.write(info);
            keyBlocks.writeTo(out);
            // The record section has counts and sizes but no checksum of its own.
            num(out, nRecBlocks);
            num(out, n);
            num(out, recInfo.size());
            num(out, recBlocks.size());
            recInfo.writeTo(out);
            recBlocks.writeTo(out);
        }
        return file;
    }

    /**
     * 8 bytes in 2.0, 4 bytes in 1.2, big-endian either way.
     */
    private void num(DataOutputStream o, long v) throws IOException {
        if (v2) {
            o.writeLong(v);
        } else {
            o.writeInt((int) v);
        }
    }

    /**
     * The type goes little-endian into the first four bytes and the Adler-32 of the uncompressed
     * data big-endian into the next four; type 0 stores the data as is.
     */
    private static byte[] block(byte[] raw, int type) throws IOException {
        byte[] data = raw;
        if (type == 2) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            data = z.toByteArray();
        } else if (type == 1) {
            LzoCompressor lzo = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
            // The output buffer includes the library's stated worst-case overhead and is trimmed
            // to the length the compressor reports.
            data = new byte[raw.length + lzo.getCompressionOverhead(raw.length)];
            lzo_uintp len = new lzo_uintp(data.length);
            lzo.compress(raw, 0, raw.length, data, 0, len);
            data = java.util.Arrays.copyOf(data, len.value);
        }
        return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(type)
                .order(ByteOrder.BIG_ENDIAN).putInt(MdxFile.adler32(raw, 0, raw.length)).put(data).array();
    }

    /** Inverse of the reader's key block info decryption. */
    private static void encrypt(byte[] block) {
        // The key is taken before the loop, and only bytes from index 8 change, so the type and
        // checksum prefix stays readable.
        byte[] key = MdxFile.infoKey(block);
        int previous = 0x36;
        for (int i = 8; i < block.length; i++) {
            // Each byte is XORed with the previous output byte (starting at 0x36), with its
            // position past the prefix and with the cycling key byte, then its nibbles are
            // swapped. For example, t = 0x1F becomes 0xF1, which then seeds the next byte. The
            // mask keeps t in 0..255 even when j exceeds 255.
            int j = i - 8, t = (block[i] ^ previous ^ j ^ key[j % key.length]) & 0xff;
            block[i] = (byte) ((t >> 4) | (t << 4));
            previous = block[i] & 0xff;
        }
    }

    /** An Ogg Speex file (narrowband, 8 kHz mono) of a tone, as dictionaries ship sounds. */
    public static byte[] speexTone(double seconds) throws IOException {
        SpeexEncoder encoder = new SpeexEncoder();
        // Narrowband mode 0, quality 8, 8000 Hz, one channel.
        encoder.init(0, 8, 8000, 1);
        // OggSpeexWriter writes to a file, so the tone goes through a temporary file that is read
        // back and deleted.
        File tmp = File.createTempFile("tone", ".spx");
        OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 1, false);
        writer.open(tmp);
        writer.writeHeader("tone");
        short[] pcm = new short[encoder.getFrameSize()];
        byte[] packet = new byte[1024];
        // Runs for the ceiling of seconds × 8000 / frame size frames: 0.1 s with 160-sample frames
        // gives 5, and 0.11 s gives 6.
        for (int f = 0, t = 0; f < seconds * 8000 / pcm.length; f++) {
            // t keeps counting across frames, so the 440 Hz sine of amplitude 8000 is continuous.
            for (int i = 0; i < pcm.length; i++, t++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
            }
            encoder.processData(pcm, 0, pcm.length);
            // getProcessedData returns the encoded packet length, so only that many bytes are
            // written.
            writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
        }
        writer.close();
        byte[] data = Files.readAllBytes(tmp.toPath());
        tmp.delete();
        return data;
    }
}
