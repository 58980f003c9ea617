import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the more-games screen of a promotion service. It decides whether the main menu
 * shows its entries 45 (news, shown by NoticeBoard) and 46 (more games). It opens no connection
 * and offers nothing: open re-enters the main menu, paint says that no games are on offer, and the menu
 * carries on.
 */
final class ExtraMenu {

	static boolean isFirstEntryEnabled() {
		return true;
	}

	static boolean isSecondEntryEnabled() {
		return true;
	}

	// Nothing to open: the main menu is simply entered again, which frees its cursor.
	static void open() {
		Board.setScreenMode(6);
	}

	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString("No games on offer", g.getClipX() + g.getClipWidth() / 2,
				g.getClipY() + g.getClipHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

}
