/**
 * Derives menu-strip positions from Board's screen size once, when the interface first
 * initialises; the strip runs from 60 to 20 pixels above the bottom, so menuSpan is 40.
 */
interface ButtonLayout {

	static final int menuTop = Board.getScreenHeight() - 60;

	static final int menuBottom = Board.getScreenHeight() - 20;

	static final int menuCenterX = Board.getScreenWidth() >> 1;

	static final int menuSpan = menuBottom - menuTop;

	static final int menuRightX = Board.getScreenWidth() - 30;

	static final int menuCenterY = Board.getScreenHeight() >> 1;

	static final int menuMidX = Board.getScreenWidth() >> 1;

	static final int menuMidY = Board.getScreenHeight() >> 1;

}
