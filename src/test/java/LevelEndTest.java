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
            LevelTest.finishLevel();
            if (level < 6) {
                assertTrue("intro of level " + (level + 1), Emulator.reach(4));
                assertEquals(level + 1, Emulator.field("levelIndex"));
            }
        }
        // After the last level comes the closing screen.
        assertTrue("closing screen", Emulator.reach(24));
    }
}
