/**
 * Fixes the layout for a 176 by 220 screen: the nested Sizes methods return base sizes, and every
 * other constant is derived from them while the interface initialises. Fields initialise top to
 * bottom, so a derived constant has to be declared after every value it reads.
 */
public interface ScreenLayout {

	static final int cellSize = Sizes.initCellSize();

	static final int unitSize = Sizes.initUnitSize();

	/**
	 * 1000 / 9 = 111 at unitSize 9; integer division drops the remainder.
	 */
	static final int frameDelay = 1000 / unitSize;

	static final int panelHeight = Sizes.initPanelHeight();

	static final int screenWidth = Sizes.initScreenWidth();

	static final int screenHeight = Sizes.initScreenHeight();

	static final int halfWidth = screenWidth >> 1;

	static final int halfHeight = screenHeight >> 1;

	/**
	 * Top-left corner of the 24-pixel loading ring, centred on the screen.
	 */
	static final int SPINNER_X = halfWidth - 12;

	/**
	 * 110 - 12 = 98 on a 220-pixel screen.
	 */
	static final int SPINNER_Y = halfHeight - 12;

	/**
	 * 5120 / 9 = 568 at unitSize 9.
	 */
	static final int tickBudget = 5120 / unitSize;

	/**
	 * Four, twelve and sixteen units, giving 36, 108 and 144 pixels at unitSize 9.
	 */
	static final int[] laneOffsets = {
		unitSize << 2, unitSize * 12, unitSize << 4
	};

	/**
	 * 640 / 54 = 11 at unitSize 9, rounded down.
	 */
	static final int tileCount = 640 / (unitSize * 6);

	static final int padding = Sizes.initPadding();

	static final int margin = Sizes.initMargin();

	static final int rightEdge = screenWidth - 12;

	static final int bottomRowY = Sizes.initBottomRowY();

	static final int innerRight = screenWidth - 12 - 20;

	static final int innerBottom = screenHeight - 12 - 15;

	static final int rightMargin = screenWidth - 20;

	/**
	 * (176 - 156) / 2 = 10, half the 20-pixel gap that rightMargin leaves.
	 */
	static final int centerX = (screenWidth - rightMargin) / 2;

	static final int footerY = screenHeight - 16 - 7;

	static final int fullWidth = screenWidth;

	static final int fullHeight = screenHeight;

	static final int canvasWidth = fullWidth;

	static final int canvasHeight = fullHeight;

	static final int canvasHalfWidth = canvasWidth >> 1;

	static final int canvasHalfHeight = canvasHeight >> 1;

	static final int rightPanelX = screenWidth / 2 + 72;

	static final int labelX = screenWidth / 2 + 14;

	static final int[] scoreTable = {19, 3, 35, 7, 12, 22, 25, 13, 40, 46, 27, 10, 5, 9, 34, 23, 4};

	static final int hudRightX = screenWidth - 25;

	static final int hudTopY = screenHeight - 28;

	static final int hudBottomY = screenHeight - 4 + 2;

	/**
	 * The life bar is drawn centred under the 24-pixel HUD strip.
	 */
	static final int HUD_LIFE_BAR_WIDTH = 50;

	/**
	 * 88 - 25 - 1 = 62 at width 176, so the bar sits one pixel left of exact centring.
	 */
	static final int HUD_LIFE_BAR_X = halfWidth - (HUD_LIFE_BAR_WIDTH >> 1) - 1;

	static final int HUD_LIFE_BAR_Y = 26;

	static final int menuEdgeX = screenWidth - 10;

	/**
	 * Rounds the height left after 60 pixels down to a multiple of 14: (160 / 14) * 14 = 154.
	 */
	static final int listRowHeight = ((screenHeight - 60) / 14) * 14;

	static final int scrollEdgeX = screenWidth - 11;

	static final int rightLimit = screenWidth;

	static final int buttonInsetX = screenWidth - 20;

	static final int buttonInsetY = screenHeight - 20;

	static final int leftPanelX = screenWidth / 2 - 20;

	static final int rightPanelCenterX = screenWidth / 2 + 20;

	static final int bottomInsetY = screenHeight - 40;

	/**
	 * Holds the size methods in a class: MicroEmulator rewrites the MIDlet's calls with an ASM that
	 * cannot call a static method of an interface.
	 */
	final class Sizes {

	static int initCellSize() {
		return 9;
	}

	static int initUnitSize() {
		return 9;
	}

	static int initPanelHeight() {
		return 111;
	}

	static int initScreenWidth() {
		return 176;
	}

	static int initScreenHeight() {
		return 220;
	}

	static int initPadding() {
		return 4;
	}

	static int initMargin() {
		return 8;
	}

	/**
	 * Returns 180 at height 220; it reads ScreenLayout.screenHeight mid-initialisation, so
	 * bottomRowY must stay declared after screenHeight or it would read 0.
	 */
	static int initBottomRowY() {
		int[] is = {
			140, 130, 140, 90, 30, 90, 30, 280, 140, 280, 140, 180
		};
		return screenHeight - 40;
	}

	}

}
