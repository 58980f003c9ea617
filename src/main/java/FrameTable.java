/**
 * Two constant int tables, 25 and 10 entries long, with no accessors.
 */
interface FrameTable {

	static final int[] frameCounts = {
		1, 1, 1, 1, 1, 1, 1, 3, 4, 3, 2, 2, 2, 3, 15, 2, 15, 2, 2, 2, 3, 3, 3, 2, 15
	};

	static final int[] shortFrameCounts = {
		4, 5, 6, 4, 5, 6, 4, 5, 6, 4
	};

}
