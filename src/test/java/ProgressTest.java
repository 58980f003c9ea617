import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The progress of a game: once the first level is finished, Continue and the level select start
 * the levels it unlocked, and Reset progress forgets them (last, as the names sort).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @BeforeClass
    public static void finishTheFirstLevel() throws Exception {
        LevelTest.startNewGame();
        LevelTest.finishLevel();
        LevelTest.play();
        toMainMenu();
    }

    /** Leaves the level through the pause menu's Main menu. */
    static void toMainMenu() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.reach(14));
        Emulator.choose(35);
        Emulator.answerYes();
        assertTrue("main menu", Emulator.reach(6));
        Thread.sleep(500);
    }

    @Test
    public void continueStartsTheStoredLevel() throws Exception {
        assertEquals("continue", 64, ((int[]) Emulator.get("Board", "menuItems"))[0]);
        Emulator.choose(64);
        LevelTest.play();
        assertEquals("level", 1, Emulator.field("levelIndex"));
        toMainMenu();
    }

    @Test
    public void levelSelectOffersTheUnlockedLevels() throws Exception {
        Emulator.choose(123);
        assertTrue("play menu", Emulator.reach(32));
        Emulator.choose(36);
        assertTrue("difficulty", Emulator.reach(7));
        Emulator.press(Emulator.SELECT);
        assertTrue("level select", Emulator.reach(8));
        assertEquals("levels 1 and 2", 2, Emulator.field("itemCount"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.answerYes();
        LevelTest.play();
        assertEquals("level", 1, Emulator.field("levelIndex"));
        toMainMenu();
    }

    @Test
    public void resetProgressOffersNewGameAgain() throws Exception {
        Emulator.choose(49);
        assertTrue("options", Emulator.reach(11));
        Emulator.choose(55);
        Emulator.answerYes();
        // The notice that the progress is gone, then back.
        Thread.sleep(1000);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("main menu", Emulator.reach(6));
        Thread.sleep(500);
        assertEquals("new game", 88, ((int[]) Emulator.get("Board", "menuItems"))[0]);
    }
}
