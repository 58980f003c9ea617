/**
 * Scales the width by 212/240, multiplying first so integer division keeps precision: 212 * 176 /
 * 240 = 155.
 */
interface ViewBounds {

	static final int panelWidth = 212 * ScreenLayout.screenWidth / 240;

	static final int panelBottomY = ScreenLayout.screenHeight - 10;

}
