/*
 * Tests that read the resource packs through Board's reader by calling into the running program
 * with Emulator. The class waits until reach(5) succeeds, then pauses the program for all its
 * tests and resumes it once after the last. Each test opens a pack or loads a chunk, reads entries
 * by index, checks their sizes or contents, and closes the pack again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the resource packs through Board's own reader (openResource, seekEntry, readByteArray,
 * readObject, loadChunk), as the loading scripts do.
 */
public class PackTest {

    @BeforeClass
    public static void startAndPause() throws Exception {
        Emulator.start();
        assertTrue(Emulator.reach(5));
        Emulator.pause();
    }

    @AfterClass
    public static void resume() throws Exception {
        Emulator.resume();
    }

    @Test
    public void everySpriteEntryLoadsWithFrames() throws Exception {
        String[] packs = {"/2", "/4", "/5", "/7", "/10", "/11", "/12", "/13"};
        // The two arrays pair up by index: counts[p] is how many sprite entries are read from
        // packs[p], so "/7" is read for entries 0 to 66.
        int[] counts = {1, 2, 2, 67, 1, 1, 1, 1};
        for (int p = 0; p < packs.length; p++) {
            Emulator.call("Board", "openResource", packs[p]);
            for (int i = 0; i < counts[p]; i++) {
                Object sprite = Emulator.call("Board", "createSprite", i, 0, false, false);
                // A positive width for frame 0 shows that the entry decoded into at least one
                // frame.
                assertTrue(packs[p] + " entry " + i, (Integer) Emulator.invoke(sprite, "getFrameWidth", 0) > 0);
            }
            Emulator.call("Board", "closeResource");
        }
    }

    @Test
    public void tablePackHoldsTheCosineAndRootTables() throws Exception {
        Emulator.call("Board", "openResource", "/1");
        int[] cos = (int[]) Emulator.call("Board", "readObject", 0);
        int[] root = (int[]) Emulator.call("Board", "readObject", 1);
        Emulator.call("Board", "closeResource");
        // The cosine table holds one entry more than the root table, and its entry for angle 0 is
        // 256.
        assertEquals(257, cos.length);
        assertEquals(256, cos[0]);
        assertEquals(256, root.length);
    }

    @Test
    public void everyLevelPackHoldsAMapOfItsSize() throws Exception {
        String[] labels = (String[]) Emulator.get("Board", "labels");
        // Only the first seven labels are used, each naming one level pack.
        for (int level = 0; level < 7; level++) {
            Emulator.call("Board", "openResource", labels[level]);
            byte[] map = (byte[]) Emulator.call("Board", "readByteArray", 2);
            byte[] flags = (byte[]) Emulator.call("Board", "readByteArray", 3);
            // The map starts with two little-endian 16-bit sizes whose product is the cell count;
            // bytes 20,0,15,0 give 20 * 15 = 300 cells, so the map must be 304 bytes and the flags
            // 300.
            int cells = ((map[0] & 255) | (map[1] & 255) << 8) * ((map[2] & 255) | (map[3] & 255) << 8);
            assertEquals(labels[level], 4 + cells, map.length);
            assertEquals(labels[level], cells, flags.length);
            Emulator.call("Board", "closeResource");
        }
    }

    @Test
    public void stringChunksHoldTheTextsTheScreensShow() throws Exception {
        Emulator.call("Board", "loadChunk", "/EN", 0);
        // The sound prompt, its answers, and the level names.
        int[] ids = {10, 6, 7, 37, 38, 39, 40, 41, 42, 43};
        for (int i = 0; i < ids.length; i++) {
            String text = (String) Emulator.call("Board", "getString", ids[i]);
            assertNotNull("string " + ids[i], text);
            assertTrue("string " + ids[i], text.length() > 0);
        }
        for (int level = 1; level <= 7; level++) {
            Emulator.call("Board", "loadChunk", "/EN", level);
            // A level's strings are looked up from id level << 10, so level 3 is checked at id
            // 3072.
            assertNotNull("level " + level, Emulator.call("Board", "getString", level << 10));
        }
        // Chunk 0 is loaded again so that the strings the screens use afterwards are the common
        // ones.
        Emulator.call("Board", "loadChunk", "/EN", 0);
    }
}
