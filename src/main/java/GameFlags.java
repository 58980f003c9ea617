/**
 * Process-wide game settings and state held as mutable static fields with no methods, so every
 * reader sees the latest assignment from any class and nothing here resets them between games.
 * Most fields are public; musicOn, levelCount, startLevel, retryCount, playerCount and networkBusy
 * are package-private, so only classes in the same package can assign them.
 */
final class GameFlags {

	public static boolean soundOn = false;

	public static boolean vibrateOn = false;

	static boolean musicOn = true;

	static int levelCount = 2;

	/**
	 * Starts equal to levelCount (both 2); nothing here keeps the two in step if one changes.
	 */
	static int startLevel = 2;

	public static boolean adsEnabled = false;

	static int retryCount = 0;

	public static boolean netEnabled = true;

	public static boolean tutorialShown = true;

	public static boolean fullscreen = false;

	public static int score = 0;

	public static int lives = 0;

	public static int difficulty = 1;

	public static int speed = 1;

	public static boolean paused = false;

	public static boolean gameOver = false;

	public static boolean levelComplete = false;

	public static boolean hintsEnabled = true;

	public static boolean cheatMode = false;

	public static boolean bonusActive = false;

	static int playerCount = 2;

	public static boolean debugOverlay = false;

	static boolean networkBusy = false;

	public static boolean rankingShown = false;

	public static boolean purchased = false;

	public static boolean inShop = false;

	public static boolean musicPlaying = false;

	public static boolean touchControls = true;

	public static boolean keyboardControls = true;

	public static boolean showFps = false;

	public static boolean logging = false;

	/**
	 * The URL strings are plain mutable statics, so a value assigned at runtime replaces the
	 * initial text for every later reader.
	 */
	public static String urlTemplateGame = "URL-TEMPLATE-GAME-XXX";

	public static String urlOperator = "URL-OPERATOR-XXX";

	public static String urlPt = "URL-PT-XXX";

	public static String igpPromosUrl = "IGP-PROMOS-XXX";

	public static String igpWnUrl = "IGP-WN-XXX";

	public static String igpBsUrl = "IGP-BS-XXX";

	public static String igpCategoriesUrl = "IGP-CATEGORIES-XXX";

	public static String igpVersionUrl = "IGP-VERSION-XXX";

	public static String urlOrange = "URL-ORANGE-XXX";

	/**
	 * Starts false, and nothing sets it.
	 */
	public static boolean initialized = false;

}
