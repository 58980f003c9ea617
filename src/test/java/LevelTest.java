import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game from the main menu: the first level loads and the hero answers the keys. */
public class LevelTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        assertTrue("main menu", Emulator.toMainMenu());
        // Row 0 of the main menu starts a new game: the level intro waits for a key.
        Emulator.press(Emulator.SELECT);
        assertTrue("level intro", Emulator.reach(4));
        Thread.sleep(3000);
        Emulator.press(Emulator.KEY_5);
        assertTrue("level", Emulator.reach(17));
        Thread.sleep(1000);
    }

    static int hero(int index) throws Exception {
        Object[] hero = (Object[]) Emulator.get("Board", "currentSave");
        assertNotNull("the hero", hero);
        return ((int[]) hero[0])[index];
    }

    @Test
    public void heroWalksRightAndJumps() throws Exception {
        int x = hero(7);
        Emulator.hold(Emulator.RIGHT, 800);
        assertTrue("walked from " + x + " to " + hero(7), hero(7) > x);
        Thread.sleep(500);
        int y = hero(8);
        int top = y;
        Object board = Emulator.get("Board", "instance");
        Emulator.invoke(board, "keyPressed", Emulator.UP);
        for (int i = 0; i < 20; i++, Thread.sleep(50)) {
            top = Math.min(top, hero(8));
        }
        Emulator.invoke(board, "keyReleased", Emulator.UP);
        assertTrue("jumped from " + y + " to " + top, top < y);
    }

    @Test
    public void pauseMenuOpensAndPlayResumes() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.reach(14));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to play", Emulator.reach(17));
    }
}
