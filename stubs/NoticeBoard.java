import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the news screen of a promotion service (Board state 9 and the credits soft key).
 * It fetches nothing and opens no connection: it has no content, shows its title over a line
 * saying there is no news, and any key returns to the menu.
 */
final class NoticeBoard {

	private static String title = "";

	static void show(String text, int page) {
		title = text;
	}

	static boolean hasContent() {
		return false;
	}

	/**
	 * Code 0 means no key this update; any other key leaves the screen.
	 */
	static boolean handleKey(int code) {
		return code != 0;
	}

	static void setActive(boolean active) {
	}

	static void paint(Graphics g) {
		int x = g.getClipX() + g.getClipWidth() / 2;
		int y = g.getClipY() + g.getClipHeight() / 2;
		g.setColor(0);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(title, x, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("No news", x, y + 2, Graphics.HCENTER | Graphics.TOP);
	}

}
