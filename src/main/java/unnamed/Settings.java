package unnamed;

public final class Settings extends GameConfig {

	public static int targetRange = 140;
	public static int targetDropRange = 160;
	public static int sendDistance = 20;

	public static int sendInterval = 2000;
	public static boolean soundOn = true;
	public static int labelRange = 80;
	public static int menuLayer = 90;
	public static boolean vibrate = true;
	public static boolean debugMode = false;
	public static boolean fullscreen = false;
	// frames per second of the game loop; the frame timer wraps at it
	public static int frameRate = 30;
	public static int score2 = 0;
	
	/**
	 * Indices 4 and 11 are not read. Booleans are true only when the value is exactly 1, and the
	 * array must hold at least 17 entries.
	 */
	public static void apply(int args[]) {
    glyphFrame = args[0];
    digitBase = args[1];
    digitStripSize = args[2];
    effectDelay = args[3];
    gravity = args[5];
    leadDistance = args[6];
    targetRange = args[7];
    targetDropRange = args[8];
    sendDistance = args[9];
    sendInterval = args[10];
    soundOn = args[12] == 1;
    labelRange = args[13];
    menuLayer = args[14];
    debugMode = args[15] == 1;
    fullscreen = args[16] == 1;
	}
	
	public static void set(boolean paused, int bonus) {
		GameConfig.paused = paused;
		GameConfig.bonus = bonus;
		// The player re-enters the room before the bonus is added to the total, and the bonus is
		// added only when pausing.
		GameMidlet.instance.getScene().enterRoom();
		if (GameConfig.paused) {
			GameConfig.score += GameConfig.bonus;
		}
	}
	

}
