import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, as the program is run, and follows Board's frame loop
 * through the start-up states.
 */
public class GameStartTest {

    static int boardState() throws Exception {
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Board").getField("state");
        return f.getInt(null);
    }

    @Test
    public void frameLoopAdvancesThroughStartUpStates() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"GloftNV3M"});
        int seen = 0;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && seen < 5; Thread.sleep(20)) {
            seen = Math.max(seen, boardState());
        }
        // 1 start-up, 2 splash with the loading script, 3 the sound prompt, 4 loading, 5 the title.
        assertTrue("state reached " + seen, seen >= 5);
    }
}
