/*
 * Parses the whole index of an MDX dictionary or MDD resource file once at open, then serves keys
 * and record bytes from the still-open file. open runs read, which fills the header map, the key
 * list with its parallel offsets, and two prefix-sum arrays that describe the record blocks. After
 * that the object only reads. getRecordBytes maps a record's uncompressed range onto blocks and
 * decompresses them through a small LRU cache, with the file pointer and cache guarded by
 * synchronization. locate and find binary-search keys by their sortKey form, so they rely on the
 * file storing keys in that order.
 */
package cn.calvenex.mdx;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoConstraint;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a dictionary (.mdx) or resource (.mdd) file in the MDX format, versions 1.2 and 2.0:
 * header (UTF-16LE XML, Adler-32), key block info and key blocks, record block info and record blocks.
 * Blocks start with a little-endian compression type (0 none, 1 LZO, 2 zlib) and a big-endian Adler-32
 * of the uncompressed data. Keys are all read at open; record blocks are read on demand.
 */
public class MdxFile {
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern STRIP = Pattern.compile("[\\p{Punct}\\p{P}\\p{Z}\\s]");
    /**
     * Most decompressed record blocks kept at once.
     */
    private static final int CACHE_BLOCKS = 4;

    private final RandomAccessFile raf;
    private final Map<String, String> header = new HashMap<>();
    private boolean mdd, v2, strip, caseSensitive;
    private Charset charset;
    private final ArrayList<String> keys = new ArrayList<>();
    /**
     * Grows by doubling as keys are added; only the first keys.size() slots are meaningful.
     */
    private long[] offsets = new long[16];  // record offset of each key in the uncompressed record data
    /**
     * Both arrays have one slot more than there are blocks, so block i spans slots i and i+1; e.g.
     * blockStart {0, 100, 250} means blocks of 100 and 150 uncompressed bytes.
     */
    private long[] blockPos;                // file position of each record block, then the end
    private long[] blockStart;              // uncompressed offset of each record block, then the total
    /**
     * Access order (true) makes get refresh an entry, so removeEldestEntry drops the least
     * recently used block once a fifth is added.
     */
    private final LinkedHashMap<Integer, byte[]> cache = new LinkedHashMap<Integer, byte[]>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
            return size() > CACHE_BLOCKS;
        }
    };

    private MdxFile(RandomAccessFile raf) {
        this.raf = raf;
    }

    public static MdxFile open(File file) throws IOException {
        // The file stays open after success; failures close it, and runtime errors such as buffer
        // underflow or a bad number are rethrown as IOException.
        MdxFile mdx = new MdxFile(new RandomAccessFile(file, "r"));
        try {
            mdx.read();
            return mdx;
        } catch (IOException e) {
            mdx.close();
            throw e;
        } catch (RuntimeException e) {
            mdx.close();
            throw new IOException("Invalid MDX file: " + file, e);
        }
    }

    private void read() throws IOException {
        // The header length is a big-endian int, but the checksum after the header is
        // little-endian, hence reverseBytes.
        byte[] headerBytes = read(raf.readInt());
        if (Integer.reverseBytes(raf.readInt()) != adler32(headerBytes, 0, headerBytes.length)) {
            throw new IOException("Header checksum mismatch");
        }
        String xml = new String(headerBytes, StandardCharsets.UTF_16LE).trim();
        Matcher m = ATTR.matcher(xml);
        while (m.find()) {
            // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<".
            header.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
        }
        mdd = xml.startsWith("<Library_Data");
        String enc = header.get("Encrypted");
        // Bit 1 of the value rejects the file here; bit 2 is handled at the key block info.
        int encrypted = enc == null || enc.isEmpty() || enc.equalsIgnoreCase("No") ? 0
                : enc.equalsIgnoreCase("Yes") ? 1 : Integer.parseInt(enc.trim());
        if ((encrypted & 1) != 0) {
            throw new IOException("Dictionary needs a registration key");
        }
        String ver = header.get("GeneratedByEngineVersion");
        // A missing version is read as 2.0.
        v2 = ver == null || Float.parseFloat(ver.trim()) >= 2.0f;
        strip = !mdd && !"No".equalsIgnoreCase(header.get("StripKey"));
        caseSensitive = !mdd && "Yes".equalsIgnoreCase(header.get("KeyCaseSensitive"));
        charset = mdd ? StandardCharsets.UTF_16LE : charset(header.get("Encoding"));
        // Bytes per code unit, used both to skip keys in the block info and to find key
        // terminators.
        int unit = charset == StandardCharsets.UTF_16LE ? 2 : 1;

        // key section
        byte[] keyHeader = read(v2 ? 44 : 16);
        ByteBuffer b = ByteBuffer.wrap(keyHeader);
        long keyBlocks = num(b), entries = num(b), infoDecomp = v2 ? num(b) : 0;
        byte[] info = read(num(b));
        long keyBlocksSize = num(b);
        if (v2 && b.getInt() != adler32(keyHeader, 0, 40)) {
            throw new IOException("Key header checksum mismatch");
        }
        if (v2) {
            if ((encrypted & 2) != 0) {
                decrypt(info);
            }
            // Version 1 key block info is stored uncompressed.
            info = decompress(info, 0, info.length, infoDecomp);
        }
        b = ByteBuffer.wrap(info);
        byte[] blocks = read(keyBlocksSize);
        int pos = 0;
        for (long i = 0; i < keyBlocks; i++) {
            // Each block's entry count is read and discarded; the loop below ends on the data's
            // end instead.
            num(b);
            for (int k = 0; k < 2; k++) {   // first and last key
                int len = v2 ? b.getShort() & 0xffff : b.get() & 0xff;
                // Version 2 lengths exclude a stored terminator; e.g. a UTF-16 key of length 5
                // skips (5 + 1) * 2 = 12 bytes.
                b.position(b.position() + (len + (v2 ? 1 : 0)) * unit);
            }
            int comp = (int) num(b);
            // pos advances through the concatenated key blocks by each compressed size.
            byte[] data = decompress(blocks, pos, comp, num(b));
            pos += comp;
            ByteBuffer d = ByteBuffer.wrap(data);
            while (d.hasRemaining()) {
                long offset = num(d);
                int start = d.position(), end = start;
                // Keys are NUL-terminated; stepping by unit keeps a zero byte inside a UTF-16
                // character from ending the key.
                while (!isNul(data, end, unit)) {
                    end += unit;
                }
                if (keys.size() == offsets.length) {
                    offsets = Arrays.copyOf(offsets, offsets.length * 2);
                }
                offsets[keys.size()] = offset;
                keys.add(new String(data, start, end - start, charset));
                d.position(end + unit);
            }
        }
        // Every key must be present and every key block byte consumed.
        if (keys.size() != entries || pos != blocks.length) {
            throw new IOException("Key blocks do not match their index");
        }

        // record section
        b = ByteBuffer.wrap(read(v2 ? 32 : 16));
        long recBlocks = num(b), recEntries = num(b), recInfoSize = num(b), recSize = num(b);
        // Each block's info is two numbers (compressed and decompressed size); e.g. three version
        // 2 blocks need 48 bytes.
        if (recEntries != entries || recInfoSize != recBlocks * 2 * (v2 ? 8 : 4)) {
            throw new IOException("Record index does not match the keys");
        }
        b = ByteBuffer.wrap(read(recInfoSize));
        int n = (int) recBlocks;
        blockPos = new long[n + 1];
        blockStart = new long[n + 1];
        // Record blocks start right after their info, so positions are running sums from here.
        blockPos[0] = raf.getFilePointer();
        for (int i = 0; i < n; i++) {
            blockPos[i + 1] = blockPos[i] + num(b);
            blockStart[i + 1] = blockStart[i] + num(b);
        }
        // The last key's offset must lie within the total uncompressed size, otherwise
        // getRecordBytes would read past the blocks.
        if (blockPos[n] != blockPos[0] + recSize || blockPos[n] > raf.length()
                || (entries > 0 && offsets[(int) entries - 1] > blockStart[n])) {
            throw new IOException("Record blocks truncated");
        }
    }

    static Charset charset(String encoding) {
        String enc = encoding == null ? "" : encoding.trim().toUpperCase(Locale.ROOT);
        if (enc.isEmpty()) {
            return StandardCharsets.UTF_8;
        } else if (enc.startsWith("UTF-16")) {
            return StandardCharsets.UTF_16LE;
        } else if (enc.equals("GBK") || enc.equals("GB2312")) {
            // GB18030 is a superset of both names.
            return Charset.forName("GB18030");
        }
        return Charset.forName(enc);
    }

    /** The form in which keys are compared: sorted by String.compareTo of this. */
    static String sortKey(String key, boolean mdd, boolean strip, boolean caseSensitive) {
        // E.g. with strip on and case off, "Hello, World" becomes "helloworld"; in an MDD,
        // "/a.spx" becomes "\a.spx".
        if (mdd) {
            key = key.replace('/', '\\');
        } else if (strip) {
            key = STRIP.matcher(key).replaceAll("");
        }
        return caseSensitive ? key : key.toLowerCase(Locale.ROOT);
    }

    /** The key of the Encrypted="2" key block info: RIPEMD-128 of its checksum and 0x3695 (LE). */
    static byte[] infoKey(byte[] block) {
        RIPEMD128Digest md = new RIPEMD128Digest();
        // Bytes 4 to 7 are the block's Adler-32.
        md.update(block, 4, 4);
        md.update(new byte[]{(byte) 0x95, 0x36, 0, 0}, 0, 4);
        byte[] key = new byte[16];
        md.doFinal(key, 0);
        return key;
    }

    private static void decrypt(byte[] block) {
        byte[] key = infoKey(block);
        int previous = 0x36;
        // The first 8 bytes (type and checksum) stay plain; each later byte is nibble-swapped and
        // XORed with the previous encrypted byte, its index from 8, and a key byte.
        for (int i = 8; i < block.length; i++) {
            int c = block[i] & 0xff, j = i - 8;
            block[i] = (byte) (((c >> 4) | (c << 4)) ^ previous ^ j ^ key[j % key.length]);
            previous = c;
        }
    }

    static int adler32(byte[] data, int off, int len) {
        Adler32 a = new Adler32();
        a.update(data, off, len);
        // The cast keeps the low 32 bits so it compares equal to a value read with getInt.
        return (int) a.getValue();
    }

    private static byte[] decompress(byte[] in, int off, int len, long size) throws IOException {
        // Bounds the claimed size before allocating; e.g. len 100 allows at most 110064 bytes.
        if (len < 8 || (long) off + len > in.length || size < 0 || size > len * 1100L + 64) {
            throw new IOException("Invalid block");
        }
        byte[] out = new byte[(int) size];
        int n = -1;
        switch (ByteBuffer.wrap(in, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) {
            case 0:
                // An uncompressed block must carry exactly size bytes after its 8-byte prefix.
                if (len - 8 == size) {
                    System.arraycopy(in, off + 8, out, 0, out.length);
                    n = out.length;
                }
                break;
            case 1:
                LzoDecompressor lzo = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, LzoConstraint.SAFETY);
                lzo_uintp outLen = new lzo_uintp(out.length);
                if (lzo.decompress(in, off + 8, len - 8, out, 0, outLen) == 0) {
                    n = outLen.value;
                }
                break;
            case 2:
                Inflater inflater = new Inflater();
                inflater.setInput(in, off + 8, len - 8);
                try {
                    n = inflater.inflate(out);
                } catch (DataFormatException e) {
                    n = -1;
                } finally {
                    inflater.end();
                }
                break;
        }
        // An unknown type leaves n at -1 and fails here; the checksum is read big-endian,
        // ByteBuffer's default.
        if (n != size || adler32(out, 0, out.length) != ByteBuffer.wrap(in, off + 4, 4).getInt()) {
            throw new IOException("Invalid block");
        }
        return out;
    }

    private byte[] read(long len) throws IOException {
        // Lengths beyond the remaining bytes are refused before any array is allocated.
        if (len < 0 || len > raf.length() - raf.getFilePointer()) {
            throw new IOException("Truncated file");
        }
        byte[] data = new byte[(int) len];
        raf.readFully(data);
        return data;
    }

    private long num(ByteBuffer b) {
        // Version 1 numbers are unsigned, so 0xFFFFFFFF reads as 4294967295.
        return v2 ? b.getLong() : b.getInt() & 0xffffffffL;
    }

    private static boolean isNul(byte[] data, int pos, int unit) {
        return data[pos] == 0 && (unit == 1 || data[pos + 1] == 0);
    }

    public String getHeader(String name) {
        return header.get(name);
    }

    public boolean isMdd() {
        return mdd;
    }

    public int getEntryCount() {
        return keys.size();
    }

    public String getKey(int index) {
        return keys.get(index);
    }

    public synchronized byte[] getRecordBytes(int index) throws IOException {
        long start = offsets[index];
        // A record ends where the next key's record starts; the last one ends at the total
        // uncompressed size.
        long end = index + 1 < keys.size() ? offsets[index + 1] : blockStart[blockStart.length - 1];
        if (end < start || end - start > Integer.MAX_VALUE) {
            throw new IOException("Invalid record " + index);
        }
        byte[] record = new byte[(int) (end - start)];
        for (long pos = start; pos < end; ) {
            int i = Arrays.binarySearch(blockStart, pos);
            // A miss gives the block starting below pos; e.g. blockStart {0, 100, 250} and pos 120
            // yield -3, so i = 1.
            i = i < 0 ? -i - 2 : i;
            // Moves past zero-length blocks whose start equals pos.
            while (blockStart[i + 1] <= pos) {
                i++;
            }
            byte[] data = block(i);
            // A record may cross blocks; this copies the part in block i and the loop takes the
            // rest from the next.
            int from = (int) (pos - blockStart[i]), len = (int) Math.min(end - pos, data.length - from);
            System.arraycopy(data, from, record, (int) (pos - start), len);
            pos += len;
        }
        return record;
    }

    private byte[] block(int i) throws IOException {
        byte[] data = cache.get(i);
        if (data == null) {
            raf.seek(blockPos[i]);
            byte[] comp = read(blockPos[i + 1] - blockPos[i]);
            data = decompress(comp, 0, comp.length, blockStart[i + 1] - blockStart[i]);
            cache.put(i, data);
        }
        return data;
    }

    public String getRecordText(int index) throws IOException {
        String text = new String(getRecordBytes(index), charset);
        int end = text.length();
        // Trailing NUL characters of the record are dropped.
        while (end > 0 && text.charAt(end - 1) == '\0') {
            end--;
        }
        return text.substring(0, end);
    }

    private String sortKey(String key) {
        return sortKey(key, mdd, strip, caseSensitive);
    }

    private int lowerBound(String key) {
        int lo = 0, hi = keys.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Stored keys are converted on each comparison; the argument is already in sortKey
            // form.
            if (sortKey(keys.get(mid)).compareTo(key) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    public int locate(String key) {
        // Clamps to the last key when the key sorts after all of them.
        return Math.max(0, Math.min(lowerBound(sortKey(key)), keys.size() - 1));
    }

    public int find(String key) {
        String k = sortKey(key);
        int i = lowerBound(k);
        // -1 unless a key has exactly the same sortKey form.
        return i < keys.size() && sortKey(keys.get(i)).equals(k) ? i : -1;
    }

    public synchronized void close() {
        // Synchronized so closing cannot interleave with a block read.
        cache.clear();
        try {
            raf.close();
        } catch (IOException ignored) {
        }
    }
}
