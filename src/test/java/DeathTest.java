import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hits from the guard take the hero's health; with none left the game asks to continue from the
 * last checkpoint, and yes puts the hero back in play.
 */
public class DeathTest {

    @Test
    public void deadHeroIsOfferedToContinueAndYesPlaysOn() throws Exception {
        LevelTest.startNewGame();
        Object hero = Emulator.get("Board", "currentSave");
        Object guard = Emulator.call("GameState", "findById", 5);
        // The guard's contact hit, as it deals it; each hit is followed by a moment unhurt.
        for (int i = 0; i < 30 && Emulator.state() == 17; i++) {
            Emulator.call("GameState", "dispatchCommand", hero, 1006, 125, 768, -3584, guard);
            Thread.sleep(700);
        }
        assertEquals("continue prompt", 24, Emulator.state());
        assertEquals(69, Emulator.field("dialogMessageId"));
        Emulator.press(Emulator.SELECT);
        assertTrue("back in play", Emulator.reach(17));
        Thread.sleep(1000);
        // State group 7 is the dead hero's.
        assertTrue(LevelTest.hero(18) != 7 << 16);
    }
}
