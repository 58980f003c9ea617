import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator, as the program is run, and follows Board's frame loop
 * through the start-up states.
 */
public class GameStartTest {

    @Test
    public void frameLoopAdvancesThroughStartUpStates() throws Exception {
        Emulator.start();
        int seen = 0;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && seen < 5; Thread.sleep(20)) {
            seen = Math.max(seen, Emulator.state());
        }
        // 1 start-up, 2 splash with the loading script, 3 the sound prompt, 4 loading, 5 the title.
        assertTrue("state reached " + seen, seen >= 5);
    }
}
