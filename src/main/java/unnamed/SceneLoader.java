package unnamed;

/**
 * The world scene: the script session that gets the scene's and the actors' events.
 */
public final class SceneLoader {
    private static final String WORLD = "game_world";
    public Session session;

    /** Makes the loaded script session of that name the game scene's world script. */
    public static SceneLoader load(String name) {
        SceneLoader scene = new SceneLoader();
        scene.session = CommandRunner.findEntry(name);
        // The game scene gets the same session so sendCommand reaches it. It is null when no
        // script of that name is loaded.
        GameMidlet.instance.getScene().session = scene.session;
        return scene;
    }

    /** True once the world script is loaded; with load set a missing one starts loading. */
    public static boolean prepare(boolean load) {
        if (CommandRunner.findEntry(WORLD) != null) {
            return true;
        }
        if (load) {
            // Loading only starts here, so this still returns false and callers ask again later.
            CommandRunner.load(WORLD, (byte) 0);
        }
        return false;
    }
}
