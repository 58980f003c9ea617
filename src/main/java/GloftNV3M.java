/*
 * MIDlet entry point that creates one Board on the first startApp, reuses it on later starts, and
 * forwards pause and destroy lifecycle calls to Board's static controls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNV3M extends MIDlet {
    public static Board game;
    public static GloftNV3M instance;

    public GloftNV3M() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new Board(this, Display.getDisplay(this));
            game.startGame();
        }
        // Runs on the first start too, right after startGame.
        game.resumeGame();
    }

    public final void pauseApp() {
        Board.pauseGame();
        Board.pausedByUser = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Board.stopGame();
        }
    }
}
