import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * What the menus need to know about the device: the screen size handed over by Board's script op
 * 34. A screen at least as tall as the 176 by 220 one this build is laid out for has room for
 * both bottom buttons of the main menu.
 */
final class DeviceInfo {

	private static int height;

	static void loadSystemInfo(MIDlet midlet, Canvas canvas, int screenWidth, int screenHeight) {
		height = screenHeight;
	}

	static boolean isLargeScreen() {
		return height >= 220;
	}

	/**
	 * The main menu always draws entries 45 and 46 as its bottom buttons.
	 */
	static boolean supportsExtendedMenu() {
		return true;
	}

}
