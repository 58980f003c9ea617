import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the game from the main menu: Back, then yes to the quit prompt, ends the frame loop. */
public class ExitTest {

    @Test
    public void yesToTheQuitPromptEndsTheGame() throws Exception {
        assertTrue("main menu", Emulator.toMainMenu());
        Emulator.press(Emulator.SOFT_RIGHT);
        Thread.sleep(1000);
        assertEquals("quit prompt", 21, Emulator.field("dialogMessageId"));
        Emulator.answerYes();
        Thread.sleep(1000);
        assertEquals(-1, Emulator.field("loopState"));
    }
}
