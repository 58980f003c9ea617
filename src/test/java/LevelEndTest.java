import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit of the first level: the results screen, then the next level's intro. */
public class LevelEndTest {

    @Test
    public void reachingTheExitEndsTheLevelAndTheNextOneFollows() throws Exception {
        LevelTest.startNewGame();
        // The hero is put past the guard, a few steps left of the exit trigger, and walks in.
        Emulator.call("GameState", "setX", Emulator.get("Board", "currentSave"), 525);
        Emulator.hold(Emulator.RIGHT, 1500);
        assertTrue("results screen", Emulator.reach(29));
        // The first key shows the whole table at once, the next one leaves it.
        for (int i = 0; i < 10 && Emulator.state() == 29; i++) {
            Thread.sleep(500);
            Emulator.press(Emulator.KEY_5);
        }
        assertTrue("next level intro", Emulator.reach(4));
        assertEquals(1, Emulator.field("Board", "keyFireCode").getInt(null));
    }
}
