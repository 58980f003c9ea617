/**
 * A constant nine-entry int table in which 6 and 2 each appear twice.
 */
interface IndexTable {

	static final int[] columnOrder = {
		6, 2, 4, 0, 5, 6, 8, 10, 2
	};

}
