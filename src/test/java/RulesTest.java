/*
 * Tests of the program's rules that build live objects with Emulator.create and drive them with
 * invoke. They cover Sprite's two wrapText forms, Board.formatMessage, a Counter animating a
 * sprite loaded from hand-built bytes, and saving settings to a record. The settings test is the
 * only one that pauses the program, and only while it writes and reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens and the levels rest on: text layout and message patterns, the animation
 * player, and the settings record.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        assertTrue(Emulator.reach(5));
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndAtLineBreaks() throws Exception {
        Object font = Emulator.create("Sprite");
        String wrapped = (String) Emulator.invoke(font, "wrapText", "one two three four five six seven", 60);
        String[] lines = wrapped.split("\n");
        assertTrue(lines.length > 1);
        // Joining the lines with spaces gives back the input, so every break replaced a space and
        // no word was split.
        assertEquals("one two three four five six seven", wrapped.replace('\n', ' '));
        // The three-argument form returns a layout: the line count, then three shorts per line,
        // holding the end, the start and the width of that line.
        short[] layout = (short[]) Emulator.invoke(font, "wrapText", "first\nsecond", 1000, 0);
        assertEquals(2, layout[0]);
        // Line 0 ends at 5 and starts at 0; line 1 ends at 12 and starts at 6.
        assertArrayEquals(new short[] {5, 0, 12, 6}, new short[] {layout[1], layout[2], layout[4], layout[5]});
        short[] lines60 = (short[]) Emulator.invoke(font, "wrapText", "one two three four five six seven", 60, 0);
        for (int i = 0; i < lines60[0]; i++) {
            // Index 3 + 3 * i is the width of line i.
            assertTrue("line " + i, lines60[3 + 3 * i] <= 60);
        }
    }

    @Test
    public void messagePatternsTakeTheirArgumentsByNumber() throws Exception {
        assertEquals("Hit 3 of 5", Emulator.call("Board", "formatMessage", "Hit %s0 of %s1", new String[] {"3", "5"}));
        // A % that is not followed by s and a digit stays as it is, and arguments the pattern does
        // not use are ignored.
        assertEquals("100% done", Emulator.call("Board", "formatMessage", "100% done", new String[] {"3"}));
        assertEquals("5 and 3", Emulator.call("Board", "formatMessage", "%s1 and %s0", new String[] {"3", "5"}));
    }

    /** A sprite of one frame and one animation of two frames, each shown one tick. */
    static Object twoFrameSprite() throws Exception {
        short[] values = {1, 0xFFF, 0, 0, 8, 8, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        byte[] data = new byte[values.length * 2];
        // Each short is stored low byte first, so 0xFFF becomes the bytes 0xFF, 0x0F.
        for (int i = 0; i < values.length; i++) {
            data[2 * i] = (byte) values[i];
            data[2 * i + 1] = (byte) (values[i] >> 8);
        }
        Object sprite = Emulator.create("Sprite");
        Emulator.invoke(sprite, "load", data, 0);
        return sprite;
    }

    @Test
    public void animationPlaysItsLoopsThenStopsOnTheLastFrame() throws Exception {
        Object player = Emulator.create("Counter", twoFrameSprite(), 0, 0);
        Emulator.invoke(player, "setAnimation", 0, 1);
        // 110 units leave frame 0 showing and the 111th moves to frame 1, so a tick lasts 111
        // units of update.
        Emulator.invoke(player, "update", 110);
        assertEquals(0, Emulator.invoke(player, "getFrame"));
        Emulator.invoke(player, "update", 1);
        assertEquals(1, Emulator.invoke(player, "getFrame"));
        assertFalse((Boolean) Emulator.invoke(player, "isFinished"));
        // One more tick ends the single loop that setAnimation asked for, and the animation stays
        // on frame 1 instead of wrapping.
        Emulator.invoke(player, "update", 111);
        assertTrue((Boolean) Emulator.invoke(player, "isFinished"));
        assertEquals(1, Emulator.invoke(player, "getFrame"));
        // Repeating for ever wraps back to frame 0 and never finishes.
        Emulator.invoke(player, "setAnimation", -1, -1);
        Emulator.invoke(player, "setAnimation", 0, -1);
        // Two ticks go from frame 0 to 1 and back to 0.
        for (int i = 0; i < 2; i++) {
            Emulator.invoke(player, "update", 111);
        }
        assertEquals(0, Emulator.invoke(player, "getFrame"));
        assertFalse((Boolean) Emulator.invoke(player, "isFinished"));
    }

    @Test
    public void settingsAreWrittenToTheCommonRecord() throws Exception {
        Emulator.pause();
        try {
            // The receiver is null because difficultyLevel is static.
            Emulator.field("Board", "difficultyLevel").setInt(null, 2);
            Emulator.call("Board", "saveSettings");
            byte[] record = (byte[]) Emulator.call("Board", "readRecord", "NOVA_COMMON");
            // The record is 13 bytes long, and the difficulty that was just set is stored at index
            // 10.
            assertEquals(13, record.length);
            assertEquals(1, record[0]);
            assertEquals(2, record[10]);
        } finally {
            // The program is resumed even when an assertion fails, so it is never left paused
            // after this test.
            Emulator.resume();
        }
    }
}
