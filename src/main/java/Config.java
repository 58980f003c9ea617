/**
 * Type tables shared by Board and GameState. Types run from -14 to rowCount - 1; Board turns the
 * zone tables into the per-type offset tables that Sprites.childSlotOffset (slots of entity[8]) and
 * intSlotOffset (ints of entity[6]) read. Column 16 of a row is its trailing byte, the total
 * size, so there are 15 zones. Zone 0 keeps the slots the code indexes directly (entity[8][0..2],
 * entity[6][0..40]); zones 1 to 14 give each type one child slot and two ints each.
 */
interface Config {

	/**
	 * Types 0 to 77 are the ones the code dispatches on; 500 and 501 lie past the tables.
	 */
	static final int rowCount = 78;

	static final int ROW_COUNT = rowCount;

	static final int TYPE_COUNT = rowCount;

	/**
	 * Triples of type, child base and int base; no type has its own base.
	 */
	static final int[] zoneOrigins = {};

	/**
	 * Pairs of child slots and ints per zone.
	 */
	static final int[] zoneExtents = {
		3, 41, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2
	};

	static final int[] COLUMNS = zoneExtents;

	/**
	 * Entry zone + 1 lists the types in that zone: every type is in every zone.
	 */
	static final int[][] zoneMembers = Tables.allTypes(16);

	/**
	 * Type groups, one bit each in GameState's blockFlags; group 2 lists the types a shot or an
	 * attack can hit (the enemies and the breakable block), the others are empty.
	 */
	static final int[][] TYPE_GROUPS = {
		{}, {}, {7, 11, 27, 29, 30, 35, 54, 56, 59, 63}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
	};

	/**
	 * Entry 15 lists the types moved with the camera; none are.
	 */
	static final int[][] idTable = new int[16][0];

	/**
	 * Sprite slot of each object type 0 to 499, -1 for none: type t uses slot t % 67 (there are 67
	 * object sprite slots), and types past rowCount have none.
	 */
	static final short[] slotMap = Tables.slots(500);

	/**
	 * One entry per level record type (a byte). The record writer, reader and sizer must agree, so
	 * the three names share one array; 0 saves no fields of a level object.
	 */
	static final short[] opcodeFlags = new short[256];

	static final short[] typeFlags = opcodeFlags;

	static final short[] saveFlags = opcodeFlags;

	/**
	 * A class, not an interface method: MicroEmulator's ASM cannot call a static method of an
	 * interface.
	 */
	final class Tables {

	static short[] slots(int count) {
		short[] slots = new short[count];
		for (int type = 0; type < count; type++) {
			slots[type] = (short) (type < rowCount ? type % 67 : -1);
		}
		return slots;
	}

	static int[][] allTypes(int count) {
		int[][] lists = new int[count][rowCount + 14];
		for (int i = 0; i < count; i++) {
			for (int type = -14; type < rowCount; type++) {
				lists[i][type + 14] = type;
			}
		}
		return lists;
	}

	}

}
