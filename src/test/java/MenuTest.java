import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title and the main menu's entries, pressed as a player does; each test starts and ends on
 * the main menu (state 6).
 */
public class MenuTest {

    /** The main menu as first entered, from the title. */
    static int[] fromTitle;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        assertTrue("main menu", Emulator.toMainMenu());
        fromTitle = Emulator.screen();
    }

    /** Moves the cursor down, wrapping, to the row (the menu keeps its row between visits). */
    static void point(int row) throws Exception {
        for (int i = 0; i < 6 && Emulator.field("cursor") != row; i++) {
            Emulator.press(Emulator.DOWN);
        }
    }

    static void choose(int row) throws Exception {
        point(row);
        Emulator.press(Emulator.SELECT);
    }

    /** Each screen clears what the screen before it drew. */
    @Test
    public void mainMenuLooksTheSameFromTheTitleAndFromTheOptions() throws Exception {
        choose(2);
        assertTrue("options", Emulator.reach(11));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the menu", Emulator.reach(6));
        point(0);
        assertArrayEquals(fromTitle, Emulator.screen());
    }

    @Test
    public void optionsToggleTheMusicAndReturn() throws Exception {
        choose(2);
        assertTrue("options", Emulator.reach(11));
        boolean music = Emulator.field("Board", "musicOn").getBoolean(null);
        // Row 0 of the options is the music.
        Emulator.press(Emulator.SELECT);
        assertEquals(!music, Emulator.field("Board", "musicOn").getBoolean(null));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the menu", Emulator.reach(6));
    }

    /** Help: How to play turns its pages, Controls has its own list, and back returns each time. */
    @Test
    public void helpShowsItsPagesAndBackReturns() throws Exception {
        Emulator.choose(49);
        assertTrue("options", Emulator.reach(11));
        Emulator.choose(50);
        assertTrue("help", Emulator.reach(31));
        Emulator.choose(97);
        assertTrue("how to play", Emulator.reach(30));
        assertEquals("pages", 5, Emulator.field("itemCount"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("page 2", 1, Emulator.field("cursor"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals("back to help", 31, Emulator.state());
        Emulator.choose(51);
        assertTrue("controls", Emulator.reach(30));
        assertEquals("controls", 6, Emulator.field("itemCount"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals("back to help", 31, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to options", Emulator.reach(11));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the menu", Emulator.reach(6));
    }

    /** About scrolls a text that holds the MIDlet-Version of the descriptor. */
    @Test
    public void aboutScrollsTheVersionAndBackReturns() throws Exception {
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream("program.jad")) {
            jad.load(in);
        }
        Emulator.choose(49);
        assertTrue("options", Emulator.reach(11));
        Emulator.choose(52);
        assertTrue("about", Emulator.reach(18));
        String text = (String) Emulator.get("Board", "messageText");
        assertTrue(text, text.contains("Version " + jad.getProperty("MIDlet-Version")));
        int y = Emulator.field("cursorY");
        Thread.sleep(500);
        assertTrue("scrolls", Emulator.field("cursorY") < y);
        Emulator.press(Emulator.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals("back to options", 11, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the menu", Emulator.reach(6));
    }

    @Test
    public void newsOpensAndAnyKeyReturns() throws Exception {
        choose(3);
        assertTrue("news", Emulator.reach(9));
        Emulator.press(Emulator.KEY_5);
        assertTrue("back to the menu", Emulator.reach(6));
    }

    @Test
    public void playMenuOpensAndBackReturns() throws Exception {
        choose(1);
        assertTrue("play menu", Emulator.reach(32));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the menu", Emulator.reach(6));
    }
}
