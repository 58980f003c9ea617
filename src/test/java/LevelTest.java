import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game from the main menu: the first level loads and the hero answers the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /** Where the hero stands when the level starts. */
    static int startX;

    @BeforeClass
    public static void startNewGame() throws Exception {
        assertTrue("main menu", Emulator.toMainMenu());
        // Row 0 of the main menu starts a new game.
        Emulator.press(Emulator.SELECT);
        play();
        startX = hero(7);
    }

    /** Puts the hero past the guard, a few steps left of the exit, walks him in and passes the results. */
    static void finishLevel() throws Exception {
        Emulator.call("GameState", "setX", Emulator.get("Board", "currentSave"), 525);
        Emulator.hold(Emulator.RIGHT, 1500);
        assertTrue("results of level " + Emulator.field("levelIndex"), Emulator.reach(29));
        // The first key shows the whole table at once, the next one leaves it.
        for (int i = 0; i < 10 && Emulator.state() == 29; i++) {
            Thread.sleep(500);
            Emulator.press(Emulator.KEY_5);
        }
    }

    /** Passes the level intro, which waits for a key, into play. */
    static void play() throws Exception {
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

    /** The sky above the hero, the hero and the ground at the screen's bottom: three colours, none black. */
    @Test
    public void levelShowsItsMapAndTheHero() throws Exception {
        int[] screen = Emulator.screen();
        int x = hero(7) - Emulator.field("cameraX");
        int[] seen = {screen[40 * 176 + x], screen[(hero(8) - 16 - Emulator.field("cameraY")) * 176 + x],
            screen[219 * 176 + x]};
        for (int i = 0; i < 3; i++) {
            assertNotEquals("pixel " + i + " is black", 0xFF000000, seen[i]);
            assertNotEquals("pixels " + i + " and " + (i + 1) % 3 + " alike", seen[i], seen[(i + 1) % 3]);
        }
    }

    @Test
    public void restartLevelPutsTheHeroBackAtTheStart() throws Exception {
        Emulator.hold(Emulator.RIGHT, 800);
        assertNotEquals(startX, hero(7));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.reach(14));
        Emulator.choose(66);
        Emulator.answerYes();
        assertTrue("back to play", Emulator.reach(17));
        Thread.sleep(500);
        assertEquals(startX, hero(7));
    }

    /**
     * The host pauses the MIDlet in the middle of a level, then starts it again. Runs before the
     * pause menu is first used: leaving that menu turns the return to it on resume off until the
     * canvas is shown again (Board.fastMode).
     */
    @Test
    public void hostInterruptionStopsPlayAndReturnsToThePauseMenu() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        int x = hero(7);
        Emulator.hold(Emulator.RIGHT, 800);
        assertEquals("moved while paused", x, hero(7));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("pause menu", Emulator.reach(14));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to play", Emulator.reach(17));
    }

    @Test
    public void pauseMenuOpensAndPlayResumes() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.reach(14));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to play", Emulator.reach(17));
    }
}
