/*
 * Tests MdxFile directly on files written by MdxWriter, without the engine. Covered are header
 * attributes, key order, nearest and exact lookup, record text and bytes, version and compression
 * pairings, encryption flags, mdd resource paths, Speex decoding and failure on damaged files.
 * words() builds the shared ten-entry dictionary, and assertWords checks what any correctly read
 * copy of it must show.
 */
package cn.calvenex.mdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MdxFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MdxWriter words() {
        // The angle brackets in the title check that header escaping round-trips.
        MdxWriter w = new MdxWriter().title("Test <Dict>").description("A test").styleSheet("1\n<b>\n</b>");
        for (String word : new String[]{"banana", "Apple", "cherry", "date", "fig", "grape", "kiwi", "lemon"}) {
            w.add(word, "<i>" + word + "</i>");
        }
        // Sorted with the hyphen stripped and case ignored, the keys are Apple, apple, banana,
        // cherry, date, fig, grape, ice-cream, kiwi, lemon. Apple was added first, so it keeps
        // index 0 and "second apple" is record 1.
        return w.add("ice-cream", "cold").add("apple", "second apple");
    }

    private void assertWords(MdxFile mdx) throws IOException {
        assertEquals(10, mdx.getEntryCount());
        assertFalse(mdx.isMdd());
        assertEquals("Test <Dict>", mdx.getHeader("Title"));
        assertEquals("1\n<b>\n</b>", mdx.getHeader("StyleSheet"));
        assertEquals("Apple", mdx.getKey(0));
        assertEquals("apple", mdx.getKey(1));
        int i = mdx.find("lemon");
        assertEquals("lemon", mdx.getKey(i));
        assertEquals("<i>lemon</i>", mdx.getRecordText(i));
        assertEquals("second apple", mdx.getRecordText(1));
    }

    @Test
    public void openAndCountV2Zlib() throws IOException {
        MdxFile mdx = MdxFile.open(words().writeMdx(tmp.newFile("a.mdx")));
        assertWords(mdx);
        assertEquals("2.0", mdx.getHeader("GeneratedByEngineVersion"));
        mdx.close();
    }

    @Test
    public void versionsAndCompressions() throws IOException {
        // Version 2.0 with zlib is already covered by openAndCountV2Zlib.
        String[][] cases = {{"1.2", "0"}, {"1.2", "1"}, {"1.2", "2"}, {"2.0", "0"}, {"2.0", "1"}};
        for (String[] c : cases) {
            File f = words().version(c[0]).compression(Integer.parseInt(c[1])).writeMdx(tmp.newFile());
            MdxFile mdx = MdxFile.open(f);
            assertWords(mdx);
            assertEquals(c[0], mdx.getHeader("GeneratedByEngineVersion"));
            mdx.close();
        }
    }

    @Test
    public void encryptedKeyIndexOpensRegistrationKeyRefused() throws IOException {
        // Flag 2 encrypts only the key block info, which the reader undoes without any
        // registration key.
        File f = words().encrypted(2).writeMdx(tmp.newFile("e2.mdx"));
        assertWords(MdxFile.open(f));

        File e1 = words().encrypted(1).writeMdx(tmp.newFile("e1.mdx"));
        try {
            MdxFile.open(e1);
            fail("Encrypted=\"1\" needs a registration key");
        } catch (IOException expected) {
        }
    }

    @Test
    public void locateNearestAndFindExact() throws IOException {
        MdxFile mdx = MdxFile.open(words().writeMdx(tmp.newFile("a.mdx")));
        // Case is ignored, so Apple is the first key not below "APP". "ca" falls between banana
        // and cherry, so locate gives cherry while find gives -1.
        assertEquals(0, mdx.locate("APP"));
        assertEquals("cherry", mdx.getKey(mdx.locate("ca")));
        assertEquals("lemon", mdx.getKey(mdx.locate("zzz")));          // clamped to the last
        assertEquals("ice-cream", mdx.getKey(mdx.find("Ice Cream")));  // punctuation, spaces, case ignored
        assertEquals(0, mdx.find("APPLE"));                            // the first of equal keys
        assertEquals(-1, mdx.find("ca"));

        // With case kept and nothing stripped, "a" does not match "A", and "a b" matches neither
        // "a-b" nor "ab".
        MdxFile cs = MdxFile.open(new MdxWriter().attr("KeyCaseSensitive", "Yes").attr("StripKey", "No")
                .add("a-b", "1").add("A", "2").add("ab", "3").writeMdx(tmp.newFile("cs.mdx")));
        assertEquals(-1, cs.find("a"));
        assertEquals(-1, cs.find("a b"));
        assertEquals("A", cs.getKey(cs.find("A")));
        assertEquals("a-b", cs.getKey(cs.find("a-b")));
        // A dictionary with no entries: locate still returns 0 and find returns -1.
        MdxFile empty = MdxFile.open(new MdxWriter().writeMdx(tmp.newFile("empty.mdx")));
        assertEquals(0, empty.locate("x"));
        assertEquals(-1, empty.find("x"));
    }

    @Test
    public void mddResourceByPath() throws IOException {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        File f = new MdxWriter().add("\\images\\a.png", png).add("\\style.css", "b{}".getBytes())
                .add("\\snd\\hello.spx", new byte[]{1, 2}).writeMdd(tmp.newFile("a.mdd"));
        MdxFile mdd = MdxFile.open(f);
        assertTrue(mdd.isMdd());
        // Lookup ignores case and treats / as \, while getKey returns the key as it was stored.
        int i = mdd.find("/Images/A.PNG");
        assertEquals("\\images\\a.png", mdd.getKey(i));
        assertArrayEquals(png, mdd.getRecordBytes(i));
        assertEquals(-1, mdd.find("\\images\\b.png"));
    }

    @Test
    public void speexDecodesToWav() throws IOException {
        // 0.2 s at 8000 Hz in 160-sample frames gives 10 frames, or 3200 bytes of 16-bit PCM.
        byte[] spx = MdxWriter.speexTone(0.2);
        // Offsets are those of the 44-byte canonical WAV header, which is why the data size equals
        // capacity minus 44.
        ByteBuffer wav = ByteBuffer.wrap(MdxUtils.decodeSpeex(spx, true)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "ISO-8859-1"));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "ISO-8859-1"));
        assertEquals(1, wav.getShort(20));        // PCM
        assertEquals(1, wav.getShort(22));        // mono
        assertEquals(8000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "ISO-8859-1"));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertEquals(10 * 160 * 2, wav.getInt(40)); // 10 frames of 20 ms
        // Flipping one bit near the end of the Ogg data, or passing non-Ogg bytes, makes
        // decodeSpeex return null when the flag is false.
        spx[spx.length - 10] ^= 0x40;
        assertNull(MdxUtils.decodeSpeex(spx, false));
        assertNull(MdxUtils.decodeSpeex("garbage".getBytes(), false));
    }

    @Test
    public void invalidFilesThrowIOException() throws IOException {
        byte[] good = Files.readAllBytes(words().writeMdx(tmp.newFile("a.mdx")).toPath());
        File missing = new File(tmp.getRoot(), "missing.mdx");
        File truncated = tmp.newFile("t.mdx");
        Files.write(truncated.toPath(), Arrays.copyOf(good, good.length - 5));
        File garbage = tmp.newFile("g.mdx");
        Files.write(garbage.toPath(), "not a dictionary at all".getBytes());
        byte[] bad = good.clone();
        // Damaged, truncated (5 bytes cut), unreadable, missing and zero-length files are each
        // tried.
        bad[bad.length - 3] ^= 0x55;     // inside the last record block
        File corrupt = tmp.newFile("c.mdx");
        Files.write(corrupt.toPath(), bad);
        for (File f : new File[]{missing, truncated, garbage, tmp.newFile("zero.mdx")}) {
            try {
                MdxFile.open(f);
                fail(f.getName());
            } catch (IOException expected) {
            }
        }
        // Opening must succeed; the damage only surfaces when the last record's block is read.
        MdxFile mdx = MdxFile.open(corrupt);
        try {
            mdx.getRecordBytes(mdx.getEntryCount() - 1);
            fail("corrupt record block");
        } catch (IOException expected) {
        }
    }
}
