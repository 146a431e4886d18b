package unnamed;

/**
 * The locally controlled actor (kind 1), made by a script, with the statics that point at it.
 * The server's own messages about its id are ignored: this client moves it.
 */
public class Constants extends Npc {
    /** The player; this is the one the targeting and the map view use. */
    public static Constants player;
    public static Constants current;
    /** The actor the minimap and the markers are drawn for: the player. */
    public static Npc focusActor;

    public Widget selectedTarget;
    public Trigger currentRoom;
    public Trigger lastRoom;
    public Camera camera = new Camera();

    public Constants(int id) {
        super(1, id);
    }

    /** Makes the player with this id and name and hands it to the controls. */
    public static Constants create(int id, String name) {
        Constants player = new Constants(id);
        player.setName(name);
        Constants.player = player;
        focusActor = player;
        GameState.instance.setPlayer(player);
        return player;
    }

    /** The room with this id becomes current, the one before it last. */
    public final void enter(int roomId) {
        Trigger room = GameMidlet.instance.getScene().room;
        // This is read before currentRoom is overwritten, so lastRoom gets the room being left.
        lastRoom = currentRoom;
        // The scene's room object is reused only when its id matches. Otherwise a new trigger is
        // made for the id.
        currentRoom = room != null && room.id == roomId ? room : new Trigger(roomId, null);
    }

    /** Puts the player at its entry point, with no path or tween left over. */
    public final void spawnAt(int x, int y) {
        // The path is reset first so that a leftover path cannot move the player away from the new
        // position.
        pathFollower.reset();
        setPosition(x, y);
    }
}
