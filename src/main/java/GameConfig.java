/**
 * Build switches. Settings reads debug once, when it loads.
 */
interface GameConfig {

	static final boolean debug = false;

}
