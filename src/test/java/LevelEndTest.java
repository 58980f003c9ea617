import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each level played to its exit: the results screen, then the next level's intro. */
public class LevelEndTest {

    @Test
    public void everyLevelEndsAtItsExitAndTheNextOneFollows() throws Exception {
        LevelTest.startNewGame();
        for (int level = 0; level < 7; level++) {
            if (level > 0) {
                Thread.sleep(3000);
                Emulator.press(Emulator.KEY_5);
                assertTrue("level " + level, Emulator.reach(17));
                Thread.sleep(1000);
            }
            // The hero is put past the guard, a few steps left of the exit trigger, and walks in.
            Emulator.call("GameState", "setX", Emulator.get("Board", "currentSave"), 525);
            Emulator.hold(Emulator.RIGHT, 1500);
            assertTrue("results of level " + level, Emulator.reach(29));
            // The first key shows the whole table at once, the next one leaves it.
            for (int i = 0; i < 10 && Emulator.state() == 29; i++) {
                Thread.sleep(500);
                Emulator.press(Emulator.KEY_5);
            }
            if (level < 6) {
                assertTrue("intro of level " + (level + 1), Emulator.reach(4));
                assertEquals(level + 1, Emulator.field("Board", "keyFireCode").getInt(null));
            }
        }
        // After the last level comes the closing screen.
        assertTrue("closing screen", Emulator.reach(24));
    }
}
