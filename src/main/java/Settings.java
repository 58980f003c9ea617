/**
 * True exactly when GameConfig.debug is false, fixed when this interface initialises.
 */
interface Settings {

	static final boolean isReleaseBuild = !GameConfig.debug;

}
