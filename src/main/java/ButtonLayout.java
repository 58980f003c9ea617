/**
 * Calls Board's size methods once, when this interface first loads, so these values do not follow
 * later size changes.
 */
interface ButtonLayout {

	static final int menuTop = Board.getHeight() - 60;

	static final int menuBottom = Board.getHeight() - 20;

	static final int menuCenterX = Board.getWidth() >> 1;

	static final int menuSpan = menuBottom - menuTop;

	static final int menuRightX = Board.getWidth() - 30;

	static final int menuCenterY = Board.getHeight() >> 1;

	static final int menuMidX = Board.getWidth() >> 1;

	static final int menuMidY = Board.getHeight() >> 1;

}
